/*
 * Starts routing from the device position to the shown point. It logs an analytics event, then
 * looks in external storage for road data named after the stored offline map. Without that data it
 * routes by car at once; otherwise it shows a dialog offering foot or car and keeps a reference to
 * it so the choice listener can dismiss it.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.io.File;

class RoutingClickListener implements View.OnClickListener  {
	final InfoWindowHelper owner;
	final MyPreferencesManager manager;

	AlertDialog dialog;
	RoutingClickListener(InfoWindowHelper owner, MyPreferencesManager manager) {
		this.owner = owner;
		this.manager = manager;
	}

	@Override
	public void onClick(View v) {
		owner.analytics.send(
		MapBuilder.createEvent("map", "info window", "routing press", null)
						.build());
		String trueMapFileName = "";

		trueMapFileName = manager.loadStringPreferences(
				"offline_map_name").replace(".zip", "");

		// For example, offline_map_name "city.zip" gives /mobotex/city-gh/city-gh/ under external
		// storage.
		String roadsPath = "/mobotex/"
				+ trueMapFileName
				+ "-gh" + "/" + trueMapFileName + "-gh" + "/";

		File roadsFile = new File(Environment.getExternalStorageDirectory(), roadsPath);

		// without offline road data only car routing is offered
		if (!roadsFile.exists()) {
			owner.routeToMyPosition(manager, "car");
		} else {
			AlertDialog.Builder alertDialog;
			alertDialog = new AlertDialog.Builder(owner.activity);
			final String[] items = {
					owner.activity.getString(R.string.default_by_foot),
					owner.activity.getString(R.string.default_by_car), };

			DialogInterface.OnClickListener listener = new TransportChoiceListener(this);

			// -1 preselects no item; the choice listener gets 0 for foot or 1 for car, by list
			// position.
			alertDialog.setSingleChoiceItems(items, -1, listener);

			dialog = alertDialog.show();
		}
	}
	
}
