/*
 * Shows a Google MapView inside a BaseMapActivity, turns the host's mapItems into markers with
 * rendered icons, and positions the camera from saved state or from the centre of the host's
 * points. onActivityCreated looks up the views, creates the preferences and configures the map.
 * Each onResume rebuilds all markers and restores the camera, and each onPause saves the camera
 * and clears the map. markerData links each marker to its item, so the small listener classes can
 * select markers, restore icons and save long-pressed points through this fragment's package-level
 * members. The MapView lifecycle calls are forwarded from the matching fragment callbacks.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.marker.MarkerIconHelper;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osmdroid.util.GeoPoint;

public class MapFragment extends Fragment implements GoogleMap.OnMarkerDragListener {

	GoogleMap map;
	MapView mapView;
	RelativeLayout mapLayout;
	/**
	 * Marker currently showing the selected drawable; refreshSelectedIcon swaps its rendered icon
	 * back before another marker is selected.
	 */
	Marker selectedMarker;

	/**
	 * Last fix reported by MyLocationChangeListener; stays null until the first update arrives.
	 */
	Location myLocation;

	/**
	 * Set in onAttach; the attaching activity must be a BaseMapActivity, or the cast throws
	 * ClassCastException.
	 */
	BaseMapActivity host;
	View fragmentView;
	Logger logger;

	final String tag = "MyMapFragment";

	SupportMapFragment mapFragment;

	/**
	 * Created in onActivityCreated, so restoreView, saveCameraState and the tip close listener all
	 * depend on that having run first.
	 */
	MyPreferencesManager preferences;

	EasyTracker tracker;

	/**
	 * Maps each marker added by addMarkers to the item it came from; click handling reads the item
	 * back from here.
	 */
	HashMap<Marker, Object> markerData = new HashMap<Marker, Object>();

	MarkerIconHelper iconRenderer;

	public MapFragment() {
		logger = Helper.getMyLog(MapFragment.class.getName());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(tag, "onAttach");

		host = (BaseMapActivity) activity;
		iconRenderer = new MarkerIconHelper(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.info("Start MyMapFragment");

		// report that the online map was loaded
		tracker = EasyTracker.getInstance((Context) host);
		tracker.send(MapBuilder.createEvent("map", "online map", "loads", null).build());

		// With setRetainInstance(true) the fragment and this field outlive activity recreation,
		// and a view can have only one parent. So an earlier view is detached from its old parent
		// before the new one is inflated.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		try {
			fragmentView = inflater.inflate(R.layout.map_fragment, container,
					false);
		} catch (InflateException e) {
			logger.log(Level.SEVERE, "InflateException", e);
		}
		setRetainInstance(true);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");

		mapLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.map_fragment_google_main);
		
		final LinearLayout editableTipLayout = (LinearLayout) fragmentView.findViewById(R.id.editable_map_tip_layout);
		preferences = new MyPreferencesManager(getActivity());
		int editableTip = preferences.loadIntPreferences("editable_map_tip");
		if(editableTip == 0){
			editableTipLayout.setVisibility(View.GONE);
		}else{
			editableTipLayout.setVisibility(View.GONE);
		}
		
		Button cancelTip = (Button)fragmentView.findViewById(R.id.editable_map_tip_close);
		cancelTip.setOnClickListener(new EditableTipCloseListener(MapFragment.this, editableTipLayout));

		mapView = (MapView) this.fragmentView
				.findViewById(R.id.map_fragment_mymap);
		// The MapView needs onCreate with the saved state before getMap. The map is null-checked
		// throughout because getMap can return null.
		mapView.onCreate(savedInstanceState);
		// Gets the GoogleMap from the MapView
		map = mapView.getMap();

		// Map settings and listeners are applied first, then the route label, then the host's
		// buttons.
		initMapSettings();

		redrawRoute();

		resetHost();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Remove supportMapFragment:
		if (mapFragment != null && getFragmentManager() != null
				&& getFragmentManager().beginTransaction() != null) {
			try {
				getFragmentManager().beginTransaction().remove(mapFragment).commit();
				mapFragment = null;
				logger.info("supportMapFragment removed");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unknown exception", e);
			}
		}

		// Remove fragmentView:
		if(fragmentView != null){
			ViewGroup parentViewGroup = (ViewGroup) fragmentView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(fragmentView);
			}
			logger.info("fragmentView removed");
		}
	}

	/**
	 * Renders the item's icon with MarkerIconHelper; used both for new markers and to put back a
	 * marker's normal icon after selection.
	 */
	private BitmapDescriptor createMarkerIcon(HashMap<String, String> details) {
		return BitmapDescriptorFactory.fromBitmap(iconRenderer.getMarkerBitmap(details));
	}

	/**
	 * The online map draws no route line; its route is the distance label of a RouteMapActivity.
	 */
	public void redrawRoute() {
		// Only route hosts show the label; a non-null returned string gets a " km." suffix, e.g.
		// "12.5" is shown as "12.5 km.".
		if (host instanceof RouteMapActivity) {

			TextView routeDistance = (TextView) fragmentView
					.findViewById(R.id.map_fragment_route_distance);
			routeDistance.setVisibility(View.VISIBLE);

			String sDistance = ((RouteMapActivity) host).isOfflineMapMissing();

			if (sDistance != null) {
				routeDistance.setText(sDistance + " km.");
			}

		}
	}

	public void moveCamera(LatLng location, int zoom) {
		if (map != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					location, zoom);
			map.moveCamera(cameraUpdate);
		}
	}

	public void moveToCurrentLocation() {
		if (myLocation != null) {
			double latitude = myLocation.getLatitude();
			double longitude = myLocation.getLongitude();
			// Fixed zoom of 12; the method does nothing until a location fix has arrived.
			int zoom = 12;

			moveCamera(new LatLng(latitude, longitude), zoom);
		}
	}

	public void addMarkers() {

		// Nothing is drawn until the map exists and the host has loaded its items.
		if (map != null && host != null && host.mapItems != null) {

			for (int i = 0; i < host.mapItems.size(); i++) {
				HashMap<String, String> mapItem = host.mapItems.get(i);

				String latitudeString = mapItem.get("latitude");
				Log.d(tag, "latitudeString = " + latitudeString);
				double latitude;
				// An item whose latitude or longitude fails to parse is skipped and gets no
				// marker.
				try {
					latitude = Double.valueOf(latitudeString);
					Log.d(tag, "latitude = " + latitude);
				} catch (NumberFormatException e) {
					Log.d(tag, "latitude NumberFormatException");
					continue;
				}

				String longitudeString = mapItem.get("longitude");

				double longitude;
				try {
					longitude = Double.valueOf(longitudeString);
				} catch (NumberFormatException e) {
					continue;
				}

				BitmapDescriptor icon = createMarkerIcon(mapItem);
				MarkerOptions mapOptions = new MarkerOptions()
						.position(new LatLng(latitude, longitude));
				mapOptions.icon(icon);
				Marker marker = map.addMarker(mapOptions);

				markerData.put(marker, mapItem);

				// With exactly one item it is selected at once, and the camera centres on the
				// items when the host asks for centring.
				if (host.mapItems.size() == 1) {
					selectMarker(mapItem, marker);
					if (host.isNeedMapCenter) {
						moveToHostCenter();
					}
				}

			}

			// Click listeners are set after all markers exist; each call replaces the map's
			// previous listener.
			map.setOnMarkerClickListener(new MarkerClickListener(MapFragment.this));

			map.setOnMapClickListener(new MapClickListener(MapFragment.this));

		}
	}

	void saveUserPoint(LatLng latLng) {

		// Inserts a user-point row named after the pressed coordinates at four decimals, e.g.
		// 52.123456, 13.987654 becomes "52.1235, 13.9877" (formatted in the default locale), then
		// reloads markers so the point appears.
		DbManager dbManager = new UserTable(host);
		ContentValues values = new ContentValues();
		// A random int becomes the point's server_id and is also passed to setLevel, which points
		// the host at it.
		int server_id = new Random().nextInt();
		values.put("server_id", server_id);
		values.put("name", String.format("%.4f", latLng.latitude) + ", "
				+ String.format("%.4f", latLng.longitude));
		values.put("country", "");
		values.put("city", "");
		values.put("address", "");
		values.put("icon_url", "");
		values.put("latitude", latLng.latitude);
		values.put("longitude", latLng.longitude);
		values.put("more_info_url", "");
		values.put("favorite", 0);
		values.put("user_point", 1);
		values.put("description", "");

		// The database is closed right after the single insert.
		dbManager.insert(values);
		dbManager.closeDatabase();

		setLevel(server_id);
	}

	/**
	 * Points the host at the new id, has it reload its points, then rebuilds all markers from
	 * them.
	 */
	private void setLevel(int server_id) {
		host.serverId = String.valueOf(server_id);
		host.loadPoints();
		reloadMarkers();
	}

	void selectMarker(HashMap<String, String> selectedMapItem,
			Marker marker) {
		logger.info("Select marker = " + mapLayout);
		// Selection is ignored until onActivityCreated has found mapLayout; after that the host
		// fills its detail view for the item and the marker gets the selected drawable.
		if (mapLayout != null) {
			host.initMapView(selectedMapItem, mapLayout, null, this.map);
			selectedMarker = marker;
			marker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.ic_point_selected_osm_droid));
		}

	}

	/**
	 * Host data is refreshed before clearing, so addMarkers reads the current items; map.clear
	 * removes every marker first.
	 */
	public void reloadMarkers() {
		refreshMapData();
		if (map != null) {
			map.clear();
		}
		addMarkers();
	}

	void refreshMapData() {
		if (host != null) {
			host.initLayout();
			resetHost();
		}
	}

	/**
	 * hideButtons runs first, so only the sort and location buttons end up shown, plus the route
	 * button on an EasyMapActivity.
	 */
	private void resetHost() {
		host.hideButtons();

		host.showSortButton(View.VISIBLE);

		host.showLocationButton(View.VISIBLE);

		if (host instanceof EasyMapActivity) {
			((EasyMapActivity) host).showRouteButton(View.VISIBLE);
		}
	}

	/**
	 * Picks the camera in priority order: saved state for a FavoriteRouteMapActivity host; the
	 * items' centre once when the host asks for centring (the flag is then cleared); saved state;
	 * the items' centre; the stored centre. A saved latitude, longitude or zoom of exactly 0
	 * counts as no saved state.
	 */
	public void restoreView() {
		double saved_latitude = preferences.loadFloatPreferences("last_latitude");
		double saved_longitude = preferences.loadFloatPreferences("last_longitude");
		int saved_zoom = preferences.loadIntPreferences("last_zoom");

		if (host instanceof FavoriteRouteMapActivity && saved_latitude != 0
				&& saved_longitude != 0 && saved_zoom != 0) {

			moveCamera(new LatLng(saved_latitude, saved_longitude), saved_zoom);

		} else if (host.mapItems != null && host.mapItems.size() > 0
				&& host.isNeedMapCenter) {
			host.isNeedMapCenter = false;
			moveToHostCenter();
		} else if (saved_latitude != 0 && saved_longitude != 0
				&& saved_zoom != 0) {

			moveCamera(new LatLng(saved_latitude, saved_longitude), saved_zoom);

		} else if (host.mapItems != null && host.mapItems.size() > 0
				&& map != null) {
			moveToHostCenter();
		} else {
			
			moveToSavedCenter();

		}
	}

	private void moveToSavedCenter() {
		double centerLatitude = 0;
		double centerLongitude = 0;

		// Zoom is two levels above the host's border zoom, e.g. 10 gives 12; a coordinate whose
		// stored string is empty stays 0.
		int savedZoom = host.getBorderZoom();
		int zoom = savedZoom + 2;

		String centerLatitudeString = preferences
				.loadStringPreferences("latitude_center");
		Log.d(tag, "centerLatitudeString= " + centerLatitudeString);
		if (!centerLatitudeString.equals("")) {
			centerLatitude = Double.valueOf(centerLatitudeString);
		}

		String centerLongitudeString = preferences
				.loadStringPreferences("longitude_center");
		Log.d(tag, "centerLongitudeString= " + centerLongitudeString);
		if (!centerLongitudeString.equals("")) {
			centerLongitude = Double.valueOf(centerLongitudeString);
		}

		if (map != null) {
			Log.d(tag, "set camera position");
			moveCamera(new LatLng(centerLatitude, centerLongitude), zoom);
		}
	}

	/**
	 * Called from onPause before the map is cleared. Latitude and longitude are stored as floats
	 * and the zoom is truncated, e.g. 13.8 is saved as 13.
	 */
	protected void saveCameraState() {
		if (map != null) {
			preferences.saveFloatPreferences("last_latitude",
					(float) map.getCameraPosition().target.latitude);
			preferences.saveFloatPreferences("last_longitude",
					(float) map.getCameraPosition().target.longitude);
			preferences.saveIntPreferences("last_zoom",
					(int) map.getCameraPosition().zoom);
		}
	}

	public void moveToHostCenter() {
		if (host.mapItems != null && host.mapItems.size() > 0 && map != null) {
			// The host's centre point carries the zoom level in its altitude; with no items or no
			// map, the stored centre is used instead.
			GeoPoint center = host.getPointsCenter();
			double latitude = center.getLatitude();
			double longitude = center.getLongitude();
			int zoom = center.getAltitude();
			moveCamera(new LatLng(latitude, longitude), zoom);
		}else{
			moveToSavedCenter();
		}
	}

	/**
	 * Refreshes host data, then gives the previously selected marker its rendered icon back; an
	 * IllegalArgumentException from setIcon is only logged.
	 */
	final void refreshSelectedIcon() {

		refreshMapData();

		if (selectedMarker != null) {
			HashMap<String, String> mapItem = (HashMap<String, String>) markerData
					.get(selectedMarker);
			if (mapItem != null) {
				try {
					selectedMarker.setIcon(createMarkerIcon(mapItem));
				} catch (IllegalArgumentException e) {
					Log.e(tag, "" + e);
				}
			}
		}
	}

	/**
	 * The drag callbacks do nothing.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Markers are rebuilt before restoreView, so its checks see the host's current items;
		// traffic is shown only when the stored flag is 1.
		mapView.onResume();
		super.onResume();
		Log.d(tag, "onResume");
		reloadMarkers();

		restoreView();

		if (map != null) {
			map.setMyLocationEnabled(true);
			int isOn = preferences.loadIntPreferences("map_is_traffic_on");
			if (isOn == 1) {
				map.setTrafficEnabled(true);
			} else {
				map.setTrafficEnabled(false);
			}

			applyMapType();

		}

	}

	/**
	 * Stored values 0 to 3 select normal, hybrid, satellite and terrain; any other value leaves
	 * the type unchanged. It is only called while map is non-null.
	 */
	private void applyMapType() {
		int id = 0;
		if (preferences != null) {
			id = preferences.loadIntPreferences("map_type_online");
		}

		if (id == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (id == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (id == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (id == 3) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
		Log.d(tag, "onPause");

		// The camera is saved before the map is cleared, and the location layer stays off while
		// paused; onResume turns it back on and redraws the markers.
		saveCameraState();

		if (map != null) {
			map.clear();
			Log.d(tag, "map.setMyLocationEnabled(false)");
			map.setMyLocationEnabled(false);
		}

		refreshMapData();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	private void initMapSettings() {
		if (map != null) {
			// MapsInitializer runs before the BitmapDescriptorFactory and CameraUpdateFactory
			// calls used elsewhere in this class.
			MapsInitializer.initialize(host);
			// The built-in zoom controls, indoor level picker, toolbar and my-location button are
			// all hidden.
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setIndoorLevelPickerEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);

			map.setOnMyLocationButtonClickListener(new MyLocationButtonListener(MapFragment.this));

			// A long press saves a new user point through saveUserPoint.
			map.setOnMapLongClickListener(new MapLongClickListener(MapFragment.this));

			map.setOnMyLocationChangeListener(new MyLocationChangeListener(MapFragment.this));

		}
	}
}
