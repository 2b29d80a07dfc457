/*
 * Positive-button handler of the delete dialog opened from the map list. It first removes the
 * place's row from the user table and clears its flag, then redraws the star icon from the new
 * state. Last, it recounts favorites to update the counter badge and the delete button, and that
 * order lets both read the state after deletion.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final FavoriteHelper owner;
	final HashMap<String, String> data;
	final View favoriteIcon;
	final boolean useAnimate;
	final CircleView favoriteButton;
	final CircleSmallView deleteButton;
	
	DeleteConfirmListener(FavoriteHelper owner,final HashMap<String, String> data,final View favoriteIcon, final CircleView favoriteButton,final CircleSmallView deleteButton, final boolean useAnimate){
		this.owner=owner;
		this.data=data;
		this.favoriteIcon=favoriteIcon;
		this.favoriteButton=favoriteButton;
		this.deleteButton=deleteButton;
		this.useAnimate=useAnimate;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// тут надо удалить из Базы и
		// альтернативной базы(по избранному)
		owner.deleteFromUserTable(data);
		// И теперь dataView перерисуем
		String server_id = data
				.get("server_id");
		// Null edFavorites and map mean no map is redrawn here; only the icon changes.
		owner.refreshFavoriteIcon(server_id, favoriteIcon,
				null, null);
		// тут надо еще и список перерисовать
		owner.updateFavoriteButton(favoriteButton, deleteButton, useAnimate);
	}
	
}
