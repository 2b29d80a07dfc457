/*
 * Dialog button listener that forwards any click to skipText on the helper's activity, ignoring
 * the dialog and which button was pressed.
 */
package com.beldario.appid1443.start;

import android.content.DialogInterface;

class MainJsonHelper$2 implements DialogInterface.OnClickListener {
	
	final MainJsonHelper helper;

	MainJsonHelper$2(MainJsonHelper mainjsonhelper) {
		super();
		helper = mainjsonhelper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.activity.skipText();
	}
}
