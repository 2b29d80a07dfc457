/*
 * Asks for confirmation with a delete prompt when a route-day point is long-pressed; OK removes
 * the point through RemoveConfirmListener, and Cancel does nothing.
 */
package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;

class RemoveLongClickListener implements View.OnLongClickListener {
	final InfoWindowHelper owner;
	final int index;
	final View view;
	final GoogleMap map;
	
	RemoveLongClickListener(InfoWindowHelper owner, int index, View view, GoogleMap map) {
		this.owner = owner;
		this.index = index;
		this.view = view;
		this.map = map;
	}

	@Override
	public boolean onLongClick(View v) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				owner.activity);
		alertDialog.setMessage(owner.activity
				.getString(R.string.default_delete) + "?");
		alertDialog.setPositiveButton(
				owner.activity.getString(R.string.default_ok),
				new RemoveConfirmListener(this));

		alertDialog.setNegativeButton(
				owner.activity.getString(R.string.default_cancel), new RemoveCancelListener(this));
		alertDialog.show();

		// Returning true consumes the long press, so no ordinary click is also delivered for it.
		return true;
	}
}
