/*
 * A tap on empty map gives the previously selected marker its rendered icon back and refreshes the
 * host's map data.
 */
package com.beldario.appid1443.map_module;

import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements OnMapClickListener {
	final MapFragment mapFragment;
	
	MapClickListener(MapFragment mapFragment){
		this.mapFragment = mapFragment;
	}

	
	@Override
	public void onMapClick(LatLng point) {
		mapFragment.refreshSelectedIcon();
	}

}
