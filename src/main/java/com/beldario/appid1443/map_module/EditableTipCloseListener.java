/*
 * Hides the editable-map tip when its close button is tapped and stores 1 under "editable_map_tip"
 * so the choice persists in preferences.
 */
package com.beldario.appid1443.map_module;

import android.view.View;
import android.widget.LinearLayout;

class EditableTipCloseListener implements View.OnClickListener {
	final MapFragment mapFragment;
	final LinearLayout tipLayout;
	
	EditableTipCloseListener(MapFragment mapFragment, LinearLayout tipLayout){
		this.mapFragment = mapFragment;
		this.tipLayout = tipLayout;
	}
	
	@Override
	public void onClick(View v) {
		mapFragment.preferences.saveIntPreferences("editable_map_tip", 1);
		tipLayout.setVisibility(View.GONE);
	}

}
