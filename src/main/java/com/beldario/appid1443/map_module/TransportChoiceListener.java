/*
 * Routes on foot when the first item is chosen and by car otherwise, then dismisses the dialog
 * stored in the routing listener.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;
import android.util.Log;

class TransportChoiceListener implements DialogInterface.OnClickListener {
	final RoutingClickListener owner;
	TransportChoiceListener(RoutingClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i) {
		Log.d(owner.owner.logTag,
				"i= " + i);
		if (i == 0) {
			owner.owner.routeToMyPosition(owner.manager, "foot");

			owner.dialog.dismiss();
		} else {
			owner.owner.routeToMyPosition(owner.manager, "car");

			owner.dialog.dismiss();
		}
	}
}
