/*
 * Leaves the route unchanged when removal is cancelled; the dialog closes on its own after the
 * button press.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class RemoveCancelListener implements DialogInterface.OnClickListener {

	final RemoveLongClickListener owner;
	RemoveCancelListener(RemoveLongClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
