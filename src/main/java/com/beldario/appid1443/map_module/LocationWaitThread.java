/*
 * Checks once a second until the offline routing graph is ready or six checks have passed, then
 * asks the offline map fragment to reroute from the helper's stored position to the current point.
 */
package com.beldario.appid1443.map_module;

import android.util.Log;

// waits up to six seconds for the offline map before building the route
class LocationWaitThread extends Thread {
	final InfoWindowHelper owner;
	
	int x = 0;
	LocationWaitThread(InfoWindowHelper owner) {
		this.owner = owner;
	}
	public void run() {
		// The reroute runs even if the graph is still not ready after six checks.
		while (!owner.activity.offlineMapFragment
				.isGraphReady()
				&& x < 6) {
			x = x + 1;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Log.d(owner.logTag,
					"x= " + x);
		}

		owner.activity.offlineMapFragment
				.reroute(owner.myLatitude, owner.myLongitude,
						Double.valueOf(owner.pointData.get("latitude")),
						Double.valueOf(owner.pointData.get("longitude")));

	}
}
