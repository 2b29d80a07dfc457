/*
 * Dialog button listener that first dismisses the helper's stored dialog, then passes the text
 * captured at construction and the activity's current textTarget to handleText.
 */
package com.beldario.appid1443.start;

import android.content.DialogInterface;

class MainJsonHelper$3 implements DialogInterface.OnClickListener {

	final String text;
	final MainJsonHelper helper;
	
	
	MainJsonHelper$3(MainJsonHelper mainjsonhelper, String s) {
		super();
		helper = mainjsonhelper;
		text = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.dialog.dismiss();
		helper.activity.handleText(helper.activity.textTarget, text);
	}
}
