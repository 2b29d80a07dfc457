/*
 * An osmdroid marker that carries the place's key–value data and a reference to the osmdroid map
 * fragment. A tap replaces this marker with a fresh one built by the fragment, records that one as
 * the fragment's current marker overlay, and asks the map activity to fill the map layout with the
 * place's details.
 */
package com.beldario.appid1443.map_module;

import android.util.Log;

import java.util.HashMap;

public class DroidMarker extends org.osmdroid.bonuspack.overlays.Marker {

	HashMap<String, String> data;
	MapOsmDroidFragment controller;
	final String tag = "DroidMarker";

	public DroidMarker(org.osmdroid.views.MapView mapView,
			HashMap<String, String> data, MapOsmDroidFragment controller) {
		super(mapView);
		this.data = data;
		this.controller = controller;
	}

	/**
	 * Add marker to center marker
	 * 
	 * @param marker
	 *            - added marker
	 * @param mapView
	 *            - map
	 */
	protected void addMarkerToMap(DroidMarker marker, org.osmdroid.views.MapView mapView) {
		// This marker is removed before its replacement is added, so the place is not drawn twice;
		// true is passed to createMarker for the new marker.
		this.remove(mapView);
		DroidMarker marker_new = controller.createMarker(marker.data, true);
		mapView.getOverlays().add(marker_new);
		controller.markerOverlay = marker_new;
		mapView.setBuiltInZoomControls(false);
		mapView.invalidate();
		controller.mapActivity.initMapView(marker.data,
				controller.mapLayout, mapView, null);
	}

	@Override
	public boolean onMarkerClickDefault(org.osmdroid.bonuspack.overlays.Marker overlay, org.osmdroid.views.MapView mapView) {
		Log.d(tag, "on marker click!");
		DroidMarker marker = (DroidMarker) overlay;
		addMarkerToMap(marker, mapView);
		return false;
	}

}
