/*
 * Opens the route contact page for the info window's current point, passing its local id as an
 * integer extra and its map_id as a string extra.
 */
package com.beldario.appid1443.map_module;

import android.content.Intent;
import android.view.View;

import com.beldario.appid1443.map_module.contact_page.RouteContactActivity;

class ContactClickListener implements View.OnClickListener {
	final InfoWindowHelper owner;
	
	ContactClickListener(InfoWindowHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(owner.activity, RouteContactActivity.class);
		// Integer.valueOf throws NumberFormatException when the stored id is missing or not
		// numeric.
		intent.putExtra("id", Integer.valueOf(owner.pointData.get("id")));
		intent.putExtra("map_id", owner.pointData.get("map_id"));

		owner.activity.startActivity(intent);
	}
}
