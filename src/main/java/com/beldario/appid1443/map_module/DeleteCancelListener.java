/*
 * Cancel handler for the favorite delete dialog; its click does nothing, so the dialog simply
 * closes.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
	final FavoriteHelper owner;
	DeleteCancelListener(FavoriteHelper owner){
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog,
			int which) {

	}
	
}
