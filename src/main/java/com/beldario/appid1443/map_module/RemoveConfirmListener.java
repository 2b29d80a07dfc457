/*
 * Removes the long-pressed route point after confirmation. It deletes the point's row, drops its
 * id from orderedIds, renumbers the remaining points, rebuilds orderedIds and refreshes the route
 * list.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;
import android.util.Log;

import com.beldario.appid1443.map_module.route.RouteMapActivity;

class RemoveConfirmListener implements DialogInterface.OnClickListener {
	final RemoveLongClickListener owner;
	
	RemoveConfirmListener(RemoveLongClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		owner.owner.deleteRoutePoint(owner.owner.orderedIds[owner.index]);

		// Entries equal to the removed id are skipped, so the array shrinks by one; for example,
		// {7, 3, 9} at index 1 becomes {7, 9}, saved as my_order 0 and 1.
		String[] newStack = new String[owner.owner.orderedIds.length - 1];
		int j = 0;
		for (int i = 0; i < owner.owner.orderedIds.length; i++) {

			String value = owner.owner.orderedIds[i];
			Log.d(owner.owner.logTag,
					"i= " + i);
			Log.d(owner.owner.logTag, "value= "
					+ value);

			if (value.equals(owner.owner.orderedIds[owner.index])) {
				// skip this element
			} else {
				Log.d(owner.owner.logTag,
						"new i= " + i);
				Log.d(owner.owner.logTag,
						"new value= "
								+ value);
				newStack[j] = value;

				j = j + 1;
			}

		}

		// The shortened array must be stored before saveRouteOrder, which writes from orderedIds.
		owner.owner.orderedIds = newStack;
		owner.owner.saveRouteOrder(owner.view, owner.map);

		owner.owner.buildOrderIds();
		((RouteMapActivity) owner.owner.activity)
				.refreshRouteList();
	}
}
