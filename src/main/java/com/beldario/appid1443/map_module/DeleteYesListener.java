/*
 * Positive-button handler for the contact-page delete dialog. It reads the data, id, view and map
 * from the FavoriteContactClickListener that opened the dialog, then deletes the favorite and
 * refreshes the icon and map markers. It also reloads map data when the context is a
 * BaseMapActivity that has a map controller.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;
import android.view.View;

class DeleteYesListener implements DialogInterface.OnClickListener {
	final FavoriteContactClickListener owner;
	final View v;
	DeleteYesListener(FavoriteContactClickListener owner,View v){
		this.owner=owner;
		this.v=v;
	}
	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		owner.owner.deleteFromUserTable(owner.data);
		// И теперь dataView перерисуем
		owner.owner.refreshFavoriteIcon(owner.server_id, v, owner.edFavorites, owner.mMap);
		// тут надо еще и список перерисовать
		if (owner.owner.context instanceof BaseMapActivity) {
			final BaseMapActivity mapActivity = (BaseMapActivity) owner.owner.context;
			if (mapActivity.mapController != null)
				mapActivity
						.refreshMapData();
		}
	}
}
