/*
 * Closes the map activity when the info window's cancel button is pressed, without setting a
 * result.
 */
package com.beldario.appid1443.map_module;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	
	final InfoWindowHelper owner;
	CancelClickListener(InfoWindowHelper owner) {
		this.owner = owner;
	}
	

	@Override
	public void onClick(View v) {
		owner.activity.finish();
	}

}
