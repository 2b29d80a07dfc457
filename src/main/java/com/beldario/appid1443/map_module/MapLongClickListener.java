/*
 * A long press on the map saves the pressed position as a new user point, which also reloads the
 * host's points and all markers.
 */
package com.beldario.appid1443.map_module;

import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.model.LatLng;

class MapLongClickListener implements OnMapLongClickListener {
	final MapFragment mapFragment;
	
	MapLongClickListener(MapFragment mapFragment){
		this.mapFragment = mapFragment;
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		mapFragment.saveUserPoint(latLng);
	}

}
