/*
 * Click handler for the star icon in the map's list of places. It sends analytics when an activity
 * is present, reads the favorite state, and then opens the delete confirmation, inserts the place,
 * or marks the existing row as a favorite. After an insert or update it redraws the star and
 * refreshes the favorites counter and delete button; after a confirmed delete,
 * DeleteConfirmListener does the same.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

class FavoriteListClickListener implements View.OnClickListener {

	final ImageView favorites;
	final HashMap<String, String> data;
	final FavoriteHelper owner;
	final String server_id;
	final CircleView favoriteButton;
	final CircleSmallView deleteButton;
	final boolean useAnimate;
	FavoriteListClickListener(FavoriteHelper owner,String server_id,HashMap<String, String> data,ImageView favorites,CircleView favoriteButton,CircleSmallView deleteButton, boolean useAnimate){
		this.owner=owner;
		this.server_id=server_id;
		this.data=data;
		this.favorites=favorites;
		this.favoriteButton=favoriteButton;
		this.deleteButton=deleteButton;
		this.useAnimate=useAnimate;
	}
	@Override
	public void onClick(View v) {
		if (owner.activity != null)
			owner.activity.easyTracker.send(MapBuilder.createEvent(
					"favorites", "map list", "loads", null)
					.build());

		int state = owner.getFavoriteState(server_id);
        if (state == 0) {
			if (owner.activity != null)
				owner.activity.easyTracker.send(MapBuilder.createEvent(
						"favorites",
						"map list", "delete press",
						null).build());
			// Deletion waits for the dialog; the buttons and useAnimate are passed along so the
			// counter can update after OK.
			owner.showDeleteConfirm(data, favorites,favoriteButton,deleteButton, useAnimate);
		} else if (state == 2) {
			if (owner.activity != null)
				owner.activity.easyTracker.send(MapBuilder.createEvent(
						"favorites",
						"map list", "insert press",
						null).build());
			owner.insertFavorite(data);
			// Null edFavorites and map skip any map redraw; only the star image changes.
			owner.refreshFavoriteIcon(server_id, favorites,
					null, null);
			owner.updateFavoriteButton(favoriteButton, deleteButton, useAnimate);
		} else {
			if (owner.activity != null)
				owner.activity.easyTracker.send(MapBuilder.createEvent(
						"favorites",
						"map list", "update press",
						null).build());
			owner.updateFavorite(data);
			owner.refreshFavoriteIcon(server_id, favorites,null, null);
			owner.updateFavoriteButton(favoriteButton, deleteButton, useAnimate);
		}
	}
	
}
