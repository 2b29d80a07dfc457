/*
 * Handles the add-to-route button of the favorite-route info window by looking up the shown
 * point's server_id in the route points table. When no row matches, the point's coordinates and
 * server id go back to the calling activity as a successful result and the activity closes. When a
 * row exists, an OK-only notice says the point is already added.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;

import java.util.HashMap;

class AddToRouteClickListener implements View.OnClickListener {
	final InfoWindowHelper owner;
	
	AddToRouteClickListener(InfoWindowHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Runs before the lookup, so it happens in both branches, including the already-added one.
		owner.activity.saveMapTriggerForRoute();

		RoutePointsTable routePointsTable = new RoutePointsTable(
				owner.activity);
		SparseArray<HashMap<String, String>> resp = routePointsTable
				.select(new String[] { "id" }, "server_id=?",
						new String[] { owner.pointData.get("server_id") });
		routePointsTable.closeDatabase();
		// An empty result means no route point has this server_id yet.
		if (resp.size() == 0) {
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
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					owner.activity);
			alertDialog.setMessage(owner.activity
					.getString(R.string.point_already_added_to_route));
			alertDialog.setPositiveButton(
					owner.activity.getString(R.string.default_ok),
					new EmptyDialogListener(this));
			alertDialog.show();
		}
	}
}
