/*
 * Negative-button handler for the contact-page delete dialog; its click does nothing, and the
 * favorite stays in place.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class DeleteNoListener implements DialogInterface.OnClickListener {
	final FavoriteContactClickListener owner;
	DeleteNoListener(FavoriteContactClickListener owner){
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		
	}
}
