/*
 * Dialog button listener that passes the text captured at construction, along with the activity's
 * current textTarget, to the helper's activity handleText.
 */
package com.beldario.appid1443.start;

import android.content.DialogInterface;

class MainJsonHelper$1 implements DialogInterface.OnClickListener {

	
	final String text;
	final MainJsonHelper helper;
	
	MainJsonHelper$1(MainJsonHelper mainjsonhelper, String s) {
		super();
		helper = mainjsonhelper;
		text = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.activity.handleText(helper.activity.textTarget, text);
        
    }
	
}
