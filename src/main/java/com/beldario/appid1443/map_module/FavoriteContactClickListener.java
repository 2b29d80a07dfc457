/*
 * Click handler for the favorite button on a contact page. It sends a "loads" analytics event and
 * reads the place's favorite state. State 0 asks for confirmation before deleting, state 2 inserts
 * the place into the user table, and any other state marks the existing row as a favorite. After
 * an insert or update the button and map markers are redrawn at once; after a delete,
 * DeleteYesListener does that.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;

import java.util.HashMap;

class FavoriteContactClickListener implements View.OnClickListener {
	final HashMap<String, String> data;
	final FavoriteHelper owner;
	final View edFavorites;
	final GoogleMap mMap;
	final String server_id;
	FavoriteContactClickListener(FavoriteHelper owner,String server_id,HashMap<String, String> data,View edFavorites,GoogleMap mMap){
		this.owner=owner;
		this.server_id=server_id;
		this.data=data;
		this.edFavorites=edFavorites;
		this.mMap=mMap;
	}
	@Override
	public void onClick(View v) {
		// Analytics is sent only when the helper's context is a SubActivity, since activity is
		// null otherwise.
		if (owner.activity != null)
			owner.activity.easyTracker.send(MapBuilder.createEvent(
					"favorites",
					"contact page", "loads", null)
					.build());

		// The state comes from getFavoriteState: 0 means delete, 1 means update and 2 means
		// insert.
		int state = owner.getFavoriteState(server_id);
		if (state == 0) {
			if (owner.activity != null)
				owner.activity.easyTracker
					.send(MapBuilder.createEvent(
							"favorites",
							"contact page",
							"delete press", null).build());
			// тут надо удалить из Базы и альтернативной базы(по избранному)
			AlertDialog.Builder bdr = new AlertDialog.Builder(
					owner.context);
			bdr.setMessage(owner.context
					.getString(R.string.default_are_you_sure));
			bdr.setPositiveButton(
					owner.context
							.getString(R.string.default_ok),
					new DeleteYesListener(this,v));
			bdr.setNegativeButton(
					owner.context
							.getString(R.string.default_cancel),
					new DeleteNoListener(this));
			bdr.show();
		} else if (state == 2) {
			if (owner.activity != null)
				owner.activity.easyTracker.send(MapBuilder.createEvent(
						"favorites",
						"contact page", "insert press", null).build());
			owner.insertFavorite(data);
			// Теперь нам надо обновить иконку
			owner.refreshFavoriteIcon(server_id, v,
					edFavorites, mMap);
		} else {
			if (owner.activity != null)
				owner.activity.easyTracker.send(MapBuilder.createEvent(
						"favorites",
						"contact page", "update press", null).build());
			owner.updateFavorite(data);
			// Теперь нам надо обновить иконку
			owner.refreshFavoriteIcon(server_id, v,	edFavorites, mMap);
		}
	}
	
}
