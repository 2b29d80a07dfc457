/*
 * Handles marker taps: it first restores the old selection's icon, then records the tapped marker
 * on the host and selects it with the item stored for it in markerData.
 */
package com.beldario.appid1443.map_module;

import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

class MarkerClickListener implements OnMarkerClickListener {
	final MapFragment mapFragment;
	
	MarkerClickListener(MapFragment mapFragment){
		this.mapFragment = mapFragment;
	}

	
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		mapFragment.refreshSelectedIcon();
		
		mapFragment.host.selectedMarker = marker;
		
		HashMap<String, String> details = (HashMap<String, String>) mapFragment.markerData
				.get(marker);

		mapFragment.selectMarker(details, marker);
		// Returning false lets the map also run its default marker-tap handling.
		return false;
	}

}
