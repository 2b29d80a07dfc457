/*
 * Shows a short toast when the my-location button is pressed but the map has no location fix yet;
 * returning false keeps the map's default button behaviour.
 */
package com.beldario.appid1443.map_module;

import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.beldario.appid1443.R;

class MyLocationButtonListener implements OnMyLocationButtonClickListener {
	final MapFragment mapFragment;
	
	MyLocationButtonListener(MapFragment mapFragment){
		this.mapFragment = mapFragment;
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		if (mapFragment.map.getMyLocation() == null) {
			Toast.makeText(mapFragment.host,
					mapFragment.getString(R.string.map_my_position_not_found),
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

}
