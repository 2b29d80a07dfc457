/*
 * Dialog button listener that dismisses the helper's stored dialog and then calls the helper's
 * initDatabase, in that order.
 */
package com.beldario.appid1443.start;

import android.content.DialogInterface;

class MainJsonHelper$4 implements DialogInterface.OnClickListener {

	final MainJsonHelper helper;

	
	MainJsonHelper$4(MainJsonHelper mainjsonhelper) {
		super();
		helper = mainjsonhelper;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		helper.dialog.dismiss();
		helper.initDatabase();
	}

}
