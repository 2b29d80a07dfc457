package com.beldario.appid1443.map_module;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Listener for the periodic updates of a LocationTracker. The updates keep the providers' last
 * known fix fresh for getCurrentLocation, so each fix is only logged here.
 */
class LocationUpdateListener implements LocationListener {
	final LocationTracker tracker;

	LocationUpdateListener(LocationTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(tracker.logTag, "onLocationChanged= " + location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
