/*
 * Stores each location update from the map in the fragment's myLocation, which
 * moveToCurrentLocation reads to centre the camera.
 */
package com.beldario.appid1443.map_module;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;

class MyLocationChangeListener implements
		OnMyLocationChangeListener {
	final MapFragment mapFragment;

	MyLocationChangeListener(MapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}

	
	@Override
	public void onMyLocationChange(Location location) {
		mapFragment.myLocation = location;
	}

}
