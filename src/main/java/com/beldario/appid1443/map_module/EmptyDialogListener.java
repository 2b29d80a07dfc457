/*
 * Does nothing on click; it serves as the OK button of the already-added notice, so pressing it
 * just lets the dialog close.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class EmptyDialogListener implements
		DialogInterface.OnClickListener {
	
	final AddToRouteClickListener owner;
	EmptyDialogListener(AddToRouteClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
