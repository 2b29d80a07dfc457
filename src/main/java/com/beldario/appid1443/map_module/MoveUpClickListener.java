/*
 * Moves a route-day point one place earlier by swapping its id with the previous one in the
 * helper's orderedIds, then saves the new order and refreshes the route list.
 */
package com.beldario.appid1443.map_module;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.map_module.route.RouteMapActivity;

class MoveUpClickListener implements View.OnClickListener {
	final InfoWindowHelper owner;
	final int position;
	final View view;
	final GoogleMap map;

	MoveUpClickListener(InfoWindowHelper owner, int position, View view, GoogleMap map) {
		this.owner = owner;
		this.position = position;
		this.view = view;
		this.map = map;
	}

	@Override
	public void onClick(View v) {
		// Position 0 has no predecessor; position 2, for example, swaps with 1, so its id gets
		// my_order 1 after saving.
		if (position > 0) {
			String tmp = owner.orderedIds[position - 1];
			owner.orderedIds[position - 1] = owner.orderedIds[position];
			owner.orderedIds[position] = tmp;

			owner.saveRouteOrder(view, map);
			((RouteMapActivity) owner.activity).refreshRouteList();
		}

	}
}
