/*
 * Reacts to a tap on the main area of the map-list info window. In the favorite-route picker the
 * tap selects the point: its coordinates and server id go back to the caller as a successful
 * result, and the activity finishes. Elsewhere the tap logs an analytics event and opens the
 * point's contact page.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;

class InfoWindowClickListener implements View.OnClickListener {
	final InfoWindowHelper owner;
	
	InfoWindowClickListener(InfoWindowHelper owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		if (owner.activity instanceof FavoriteRouteMapActivity) {
			Intent intent = new Intent();

			intent.putExtra("latitude",
					Float.valueOf(owner.pointData.get("latitude")));
			intent.putExtra("longitude",
					Float.valueOf(owner.pointData.get("longitude")));
			intent.putExtra("search_server_id",
					owner.pointData.get("server_id"));

			owner.activity.setResult(Activity.RESULT_OK, intent);
			owner.activity.finish();
		} else {
			owner.analytics.send(
			MapBuilder.createEvent("map", "info window", "open details press",
							null).build());
			owner.activity.openContactPage(owner.pointData);
		}
	}
}
