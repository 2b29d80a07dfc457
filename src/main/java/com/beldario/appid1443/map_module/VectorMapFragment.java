/*
 * Hosts an offline vector map inside a BaseMapActivity. It builds a tile layer from a downloaded
 * map file, overlays the user's position and the host's point markers, and draws walking routes
 * computed with GraphHopper. On resume, refreshMap creates the layers, restores the saved camera
 * and replays stored route responses; onPause saves the camera and tears the layers down, and
 * onDestroyView releases bitmaps, the tile cache and the view. Routing runs in background tasks:
 * loadGraph starts a GraphLoadTask that fills graphHopper and clears graphLoading on success.
 * startRouting hands coordinates to a RouteCalcTask, replacing any endpoint outside the stored
 * borders with the map center, and results land in routeResponses and routePolylines.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.PointList;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.ProgressManager;
import com.beldario.appid1443.helper.TipRightCornerActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;
import com.beldario.appid1443.menu.DownloadButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.layer.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.osmdroid.util.GeoPoint;

public class VectorMapFragment extends Fragment {

	public DownloadButton downloadButton;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The calculate-route item is offered only inside RouteMapActivity, where
		// onOptionsItemSelected answers it with calcWalkingRoute.
		if (hostActivity instanceof RouteMapActivity)
			inflater.inflate(R.menu.map_guide_calc_route, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Marks the host as showing routing and opens the corner tip while the stored counter for this
	 * tip is still 0; this method never writes that counter.
	 */
	private void showRouteTip() {
		hostActivity.isRoutingShow = true;
		MyPreferencesManager prefs = new MyPreferencesManager(hostActivity);

		int shown = prefs.loadIntPreferences("tip_routes_draw_offline");
		if (shown == 0) {
			Intent intent = new Intent(hostActivity, TipRightCornerActivity.class);
			intent.putExtra("tip_key", 2);
			startActivity(intent);
		}
	}

	private TileCache tileCache;
	private TileRendererLayer tileLayer;
	protected MyLocationOverlay myLocation;
	final String logTag = "MapOsmForgeFragment";
	Bitmap myLocationBitmap;
	Bitmap selectedBitmap;
	MyPreferencesManager prefs;
	MapView mapView;
	ProgressBar progressBar;
	TextView progressValue;
	com.beldario.appid1443.map_module.marker.MarkerIconHelper iconProvider;
	/**
	 * Successful route responses in arrival order; redrawRoute replays them and clearRoute empties
	 * the list.
	 */
	public ArrayList<GHResponse> routeResponses = new ArrayList<GHResponse>();
	ProgressManager progressManager;
	Logger logger = Helper.getMyLog(BaseMapActivity.class.getName());
	/**
	 * Stored in bytes and shown in megabytes, e.g. 5242880 is shown as 5.00 Mb.
	 */
	float offlineFileSize = 0;
	String offlineMapUrl;

	BaseMapActivity hostActivity;
	View rootView;

	Bitmap markerBitmap;
	Context context;
	/**
	 * Data of the currently selected marker, set together with selectedMarker by selectMarker;
	 * PointMarker uses it to rebuild that marker's normal icon.
	 */
	HashMap<String, String> markerData;
	/**
	 * The markers from the last addMarkers call, kept so removeMarkers can take exactly those
	 * layers off the map.
	 */
	Collection<Layer> markerLayers;
	TextView routeDistance;
	RelativeLayout routeLayout;
	ImageView deleteIcon;
	ProgressBar routingLoader;
	Marker selectedMarker;
	boolean stopped = false;
	LinearLayout routingInfo, downloadToolbar;
	GraphHopper graphHopper;
	/**
	 * True from the start of each graph load until one succeeds; a failed load leaves it true, so
	 * isGraphReady keeps reporting not ready.
	 */
	boolean graphLoading;
	int settingType;

	/**
	 * Layer count just before the last batch of markers was added, which is also the index where
	 * that batch starts.
	 */
	int layerCount = 0;
	/**
	 * Running total of the drawn route legs in kilometres; clearRoute and onPause reset it to 0.
	 */
	double routeKilometers = 0;
	double startLongitude;
	double startLatitude;
	double endLongitude;
	double endLatitude;
	/**
	 * Every route polyline put on the map, kept so clearRoute can take them off the layers.
	 */
	ArrayList<Polyline> routePolylines = new ArrayList<Polyline>();

	/**
	 * An empty preference yields 0; any other text goes straight to Double.valueOf, which throws
	 * NumberFormatException if it is not a number.
	 */
	private double readCenterLongitude() {
		String centerLongitudeString = prefs.loadStringPreferences("longitude_center");
		Log.d(logTag, "centerLongitudeString= " + centerLongitudeString);
		double longitude;
		if (!centerLongitudeString.equals(""))
			longitude = Double.valueOf(centerLongitudeString);
		else
			longitude = 0;

		return longitude;
	}
	private double readCenterLatitude() {
		String centerLatitudeString = prefs.loadStringPreferences("latitude_center");
		Log.d(logTag, "centerLatitudeString= " + centerLatitudeString);
		double latitude;
		if (!centerLatitudeString.equals(""))
			latitude = Double.valueOf(centerLatitudeString);
		else
			latitude = 0;

		return latitude;
	}

	/**
	 * Zooms two levels past the host's border zoom, e.g. a border zoom of 12 gives 14, then
	 * centers on the stored map center.
	 */
	private void setDefaultCenter() {
		Log.d(logTag, "setDefaultCenter");
		int zoom = hostActivity.getBorderZoom() + 2;
		mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
		mapView.getModel().mapViewPosition.setCenter(new LatLong(readCenterLatitude(), readCenterLongitude()));
	}

	// Unparsable or missing borders count as 0
	private boolean isInsideBorders(double latitude, double longitude) {
		String leftString = prefs.loadStringPreferences("map_border_left");
		String bottomString = prefs.loadStringPreferences("map_border_bottom");
		String rightString = prefs.loadStringPreferences("map_border_right");
		String topString = prefs.loadStringPreferences("map_border_top");

		double left = 0;
		if (leftString != null && !leftString.equals("")) {
			try {
				left = Double.parseDouble(leftString);
			} catch (NumberFormatException e) {
			}
		}
		double bottom = 0;
		if (bottomString != null && !bottomString.equals("")) {
			try {
				bottom = Double.parseDouble(bottomString);
			} catch (NumberFormatException e) {
			}
		}
		double right = 0;
		if (rightString != null && !rightString.equals("")) {
			try {
				right = Double.parseDouble(rightString);
			} catch (NumberFormatException e) {
			}
		}
		double top = 0;
		if (topString != null && !topString.equals("")) {
			try {
				top = Double.parseDouble(topString);
			} catch (NumberFormatException e) {
			}
		}

		// The comparisons are strict, so a point exactly on a border counts as outside. With left
		// 10, right 20, bottom 40 and top 50, latitude 45 at longitude 15 is inside, but longitude
		// 20 is not. If all four borders are missing, every point is outside.
		return left < longitude && longitude < right && latitude > bottom && latitude < top;
	}

	/**
	 * Centers on the overlay's last fix; with no overlay or no fix yet it only shows a toast.
	 */
	public void moveToMyLocation() {
		if (myLocation != null && myLocation.getLastLocation() != null)
			mapView.getModel().mapViewPosition.setCenter(new LatLong(myLocation.getLastLocation().getLatitude(),
					myLocation.getLastLocation().getLongitude()));
		else
			Toast.makeText(context, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
	}

	/**
	 * An endpoint outside the stored borders is replaced by the stored map center and flagged, so
	 * RouteCalcTask shows a notice. The final endpoints are also kept in fields that
	 * centerOnHostPoint reads.
	 */
	public void startRouting(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		boolean outside_the_map = false;

		if (!isInsideBorders(startLatitude, startLongitude)) {
			startLatitude = readCenterLatitude();
			startLongitude = readCenterLongitude();
			outside_the_map = true;
		}
		if (!isInsideBorders(endLatitude, endLongitude)) {
			endLatitude = readCenterLatitude();
			endLongitude = readCenterLongitude();
			outside_the_map = true;
		}

		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;

		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;
		startRouteCalc(startLatitude, startLongitude, endLatitude, endLongitude, outside_the_map);
	}

	/**
	 * Each call starts a new GraphLoadTask, which replaces graphHopper with a fresh instance;
	 * calcWalkingRoute calls this once per leg.
	 */
	public void loadGraph(String mode) {
		new GraphLoadTask(this, mode).execute();
	}

	/**
	 * GraphLoadTask increments this before each attempt and retries a failure while the value is
	 * below 3, so one sequence makes at most three attempts.
	 */
	int loadRetries = 0;

	/**
	 * Applies only in RouteMapActivity: the distance view is made visible and takes the host's
	 * isOfflineMapMissing string as its text when that string is non-null.
	 */
	public void showRouteDistance() {
		if (hostActivity instanceof RouteMapActivity) {
			TextView distanceLayout = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_route_distance);
			distanceLayout.setVisibility(View.VISIBLE);
			String distance = ((RouteMapActivity) hostActivity).isOfflineMapMissing();
			if (distance != null)
				distanceLayout.setText(distance + " km.");
		}

	}

	/**
	 * clearRoute runs first, so the old legs and total are gone before the new calculation starts.
	 * The view changes go through runOnUiThread so they are applied on the UI thread whichever
	 * thread calls this.
	 */
	public void reroute(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		clearRoute();
		hostActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				deleteIcon.setVisibility(View.GONE);
				routingLoader.setVisibility(View.VISIBLE);
				routingInfo.setVisibility(View.VISIBLE);
			}
		});

		startRouting(startLatitude, startLongitude, endLatitude, endLongitude);
	}
	
	/**
	 * Unlike refreshMap, this jumps to the default center and does not restore the saved position
	 * or redraw routes.
	 */
	public void refreshLayers() {
		createLayers();
		setDefaultCenter();
	}

	/**
	 * Stores a long-pressed location as a user point with a random server_id and a name built from
	 * the coordinates to four decimals, e.g. 52.52001 and 13.40512 give "52.5200, 13.4051". That
	 * id then becomes the host's selected id, and the markers are reloaded.
	 */
	private void addUserPoint(LatLong latLong) {
		DbManager dbManager = new UserTable(context);
		ContentValues cv = new ContentValues();
		int serverID = (new Random()).nextInt();
		cv.put("server_id", serverID);
		cv.put("name", String.format("%.4f", latLong.latitude) + ", " + String.format("%.4f", latLong.longitude));
		cv.put("country", "");
		cv.put("city", "");
		cv.put("address", "");
		cv.put("icon_url", "");
		cv.put("latitude", latLong.latitude);
		cv.put("longitude", latLong.longitude);
		cv.put("more_info_url", "");
		cv.put("favorite", 0);
		cv.put("user_point", 1);
		cv.put("description", "");
		dbManager.insert(cv);
		dbManager.closeDatabase();

		setSelectedPointId(serverID);
	}

	/**
	 * The .map file sits in the same mapName-gh folder under external storage that GraphLoadTask
	 * reads in foot mode.
	 */
	private File getMapFile() {
		return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapName + "-gh/", mapName + ".map");
	}

	private void setSelectedPointId(int serverID) {
		hostActivity.serverId = String.valueOf(serverID);
		reloadLayers();
	}

	/**
	 * Does nothing while the graph is loading or absent; the coordinates come from MapHelper's
	 * parsing of the two marker maps.
	 */
	private void calcRoute(HashMap<String, String> fromMarker, HashMap<String, String> toMarker) {
		if (isGraphReady()) {
			MapHelper mapHelper = new MapHelper();
			Log.d(logTag, "calc start");
			startRouting(mapHelper.parseLatitude(fromMarker), mapHelper.parseLongitude(fromMarker),
					mapHelper.parseLatitude(toMarker), mapHelper.parseLongitude(toMarker));
		}
	}

	String mapName;

	/**
	 * Ready means a graph object exists and graphLoading is false; a load in progress and a failed
	 * load both return false.
	 */
	public boolean isGraphReady() {
		if (graphHopper == null || graphLoading) {
			Log.d(logTag,
					"Prepare finished but hopper not ready. This happens when there was an error while loading the files");
			return false;
		}
		return true;
	}

	protected void removeLayers() {
		if (myLocation != null)
			myLocation.disableMyLocation();

		if (mapView != null) {
			for (Layer layer : mapView.getLayerManager().getLayers()) {
				mapView.getLayerManager().getLayers().remove(layer);
				layer.onDestroy();
			}
		}
	}

	/**
	 * The cache is sized from the display's tile size and the frame buffer's overdraw factor with
	 * a screen ratio of 1. It reads the map view's model, so the view must exist first, and
	 * createLayers needs the cache for the tile layer.
	 */
	protected void createTileCache() {
		tileCache = AndroidUtil.createTileCache(context, "mapcache", mapView.getModel().displayModel.getTileSize(),
				1f, mapView.getModel().frameBufferModel.getOverdrawFactor());
	}

	/**
	 * Layers come first, so restoreMapPosition and redrawRoute work on a map that already holds
	 * the tiles and the location overlay.
	 */
	protected void refreshMap() {
		createLayers();
		if (myLocation != null)
			myLocation.enableMyLocation(false);

		restoreMapPosition();
		redrawRoute();
	}

	/**
	 * Runs only while the fragment is visible; the download button is switched to its cancel
	 * state.
	 */
	public void showProgress() {
		if (isVisible()) {
			progressManager.startProgress(progressBar, progressValue, downloadButton, 0);
			downloadButton.setType("cancel", 0);
		}

	}

	/**
	 * Coordinates are stored as floats, so only about seven significant digits survive the round
	 * trip through restoreMapPosition.
	 */
	protected void saveMapPosition() {
		Log.d(logTag, "last_latitude " + (float) mapView.getModel().mapViewPosition.getCenter().latitude);
		Log.d(logTag, "last_longitude " + (float) mapView.getModel().mapViewPosition.getCenter().longitude);
		Log.d(logTag, "last_zoom " + (int) mapView.getModel().mapViewPosition.getZoomLevel());

		prefs.saveFloatPreferences("last_latitude", (float) mapView.getModel().mapViewPosition.getCenter().latitude);
		prefs.saveFloatPreferences("last_longitude", (float) mapView.getModel().mapViewPosition.getCenter().longitude);
		prefs.saveIntPreferences("last_zoom", mapView.getModel().mapViewPosition.getZoomLevel());
	}

	/**
	 * Resets the progress display to 0%, points the download button at the map's -gh folder, and
	 * hides the map view until a map is present.
	 */
	protected void startDownload() {
		Log.d(logTag, "readyToDownload");
		downloadButton.setType("startDownload", 0);
		progressBar.setProgress(0);
		progressValue.setText("0%");
		File path = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapName + "-gh/");

		downloadButton.setClickAction(hostActivity, this, path, hostActivity.easyTracker, true);
		if (mapView != null)
			mapView.setVisibility(View.GONE);
	}

	/**
	 * Order of choice: a FavoriteRouteMapActivity with a complete saved position uses it.
	 * Otherwise a pending one-time request to center on the host's items wins, then a saved
	 * position, then the items' center, then the default center. A saved latitude, longitude or
	 * zoom of exactly 0 counts as no saved position.
	 */
	protected void restoreMapPosition() {
		double latitude;
		double longitude;
		int zoom;

		latitude = (double) prefs.loadFloatPreferences("last_latitude");
		longitude = (double) prefs.loadFloatPreferences("last_longitude");
		zoom = prefs.loadIntPreferences("last_zoom");

		if (hostActivity instanceof FavoriteRouteMapActivity) {
			Log.d(logTag, "Set map center = " + latitude + ", " + longitude);
			if (!(latitude == 0 || longitude == 0 || zoom == 0)) {
				mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
				mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
				return;
			}
		}
		if (hostActivity.isNeedMapCenter && hostActivity.mapItems != null && hostActivity.mapItems.size() > 0) {
			// Cleared so the items are centered only once; later restores fall back to the saved
			// position.
			hostActivity.isNeedMapCenter = false;
			centerOnRouteStart();
		} else if (!(latitude == 0 || longitude == 0 || zoom == 0)) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
		} else if (hostActivity.mapItems != null && hostActivity.mapItems.size() > 0) {
			centerOnRouteStart();
		} else {
			setDefaultCenter();
		}
	}

	/**
	 * The host computes the center of the bounds of the stored endpoints and returns the zoom
	 * level in the GeoPoint's altitude, which is cast to a byte.
	 */
	public void centerOnHostPoint() {
		GeoPoint center = hostActivity.getBoundsCenter(startLatitude, startLongitude, endLatitude, endLongitude);

		double latitude = center.getLatitude();
		double longitude = center.getLongitude();

		mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
		mapView.getModel().mapViewPosition.setZoomLevel((byte) center.getAltitude());
	}

	/**
	 * getPointsCenter is called even when there are no items; its result is then ignored in favour
	 * of the default center.
	 */
	public void centerOnRouteStart() {
		GeoPoint center = hostActivity.getPointsCenter();

		if (hostActivity.mapItems != null && hostActivity.mapItems.size() > 0 && mapView != null) {
			double latitude = center.getLatitude();
			double longitude = center.getLongitude();

			mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte) center.getAltitude());
		} else {
			setDefaultCenter();
		}
	}

	/**
	 * The vertical offset of minus half the bitmap height moves the icon up, so its bottom edge
	 * rather than its middle sits on the point; a 48-pixel icon is shifted up by 24.
	 */
	private Marker createMarker(Context context, Drawable drawable, LatLong latLong, HashMap<String, String> markerData) {
		markerBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		return new PointMarker(this, latLong, markerBitmap, 0, -markerBitmap.getHeight() / 2, context, markerData);

	}

	/**
	 * Resets the host's info layout, then swaps the current markers for a fresh set built from the
	 * host's reloaded items.
	 */
	public void reloadLayers() {
		resetMapState();
		removeMarkers();
		addMarkers();
	}

	/**
	 * A new tile layer is built only when a map name is set and its .map file exists and opens; a
	 * file that fails to open returns before anything is added. When the file is missing, a
	 * tileLayer kept from an earlier call is used instead.
	 */
	void createLayers() {
		Log.d(logTag, "createLayers");
		mapView.setClickable(true);

		File mapFile = getMapFile();
		if (!mapName.equals("") && mapFile.exists()) {
			Log.d(logTag, "Файл создан");
			mapView.setVisibility(View.VISIBLE);
			downloadToolbar.setVisibility(View.GONE);

			tileLayer = new TileRendererLayer(tileCache, mapView.getModel().mapViewPosition, false, true,
					AndroidGraphicFactory.INSTANCE) {

				@Override
				public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
					if (hostActivity instanceof EasyMapActivity || hostActivity instanceof MapActivity)
						addUserPoint(tapLatLong);

					return false;
				}

			};

			// The file is opened here only to check that it is readable and is closed right away;
			// the tile layer receives the file separately.
			MapDatabase db = new MapDatabase();
			FileOpenResult result = db.openFile(mapFile);
			db.closeFile();
			if (!result.isSuccess())
				return;
			tileLayer.setMapFile(mapFile);
		}
		if (tileLayer != null) {
			tileLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			mapView.getLayerManager().getLayers().add(tileLayer);

			Drawable myItemDrawable = getResources().getDrawable(R.drawable.ic_current_position);

			try {
				if (myLocationBitmap != null)
					myLocationBitmap.decrementRefCount();
				myLocationBitmap = AndroidGraphicFactory.convertToBitmap(myItemDrawable);
				// The extra reference keeps the bitmap alive until it is replaced or onDestroyView
				// releases it.
				myLocationBitmap.incrementRefCount();
				
				// Added after the tile layer, so the position overlay is drawn above the tiles.
				myLocation = new MyLocationOverlay(context, mapView.getModel().mapViewPosition, myLocationBitmap);

				myLocation.setSnapToLocationEnabled(false);
				mapView.getLayerManager().getLayers().add(myLocation);

				if (myLocation != null) {
					myLocation.enableMyLocation(false);
				}
			} catch (IllegalArgumentException e) {
				logger.log(Level.SEVERE, "IllegalArgumentException", e);
			}

			addMarkers();
		}
	}

	/**
	 * Asks the host to reload its items, then builds one PointMarker per item. Items whose
	 * latitude or longitude is missing or not a number are skipped.
	 */
	void addMarkers() {
		if (mapView != null && hostActivity != null) {
			hostActivity.loadPoints();
			if (hostActivity.mapItems != null) {
				markerLayers = new ArrayList<Layer>();
				double latitude, longitude;
				String latitudeString, longitudeString;
				for (int i = 0; i < hostActivity.mapItems.size(); i++) {
					HashMap<String, String> point = hostActivity.mapItems.get(i);
					latitudeString = point.get("latitude");
					if (latitudeString == null)
						continue;
					try {
						latitude = Double.valueOf(latitudeString);
					} catch (NumberFormatException e) {
						continue;
					}
					longitudeString = point.get("longitude");
					if (longitudeString == null)
						continue;
					try {
						longitude = Double.valueOf(longitudeString);
					} catch (NumberFormatException e) {
						continue;
					}

					LatLong pointCoordinates = new LatLong(latitude, longitude);
					Drawable drawable = iconProvider.getMarkerIcon(point);

					Marker marker = createMarker(context, drawable, pointCoordinates, point);

					markerLayers.add(marker);
				}

				// A single item is selected automatically, unless it was skipped for bad
				// coordinates.
				if (hostActivity.mapItems.size() == 1 && !markerLayers.isEmpty())
					selectMarker(hostActivity, (Marker) markerLayers.iterator().next(), hostActivity.mapItems.get(0));

				Layers layers = mapView.getLayerManager().getLayers();
				// The markers go after every layer already present, so they draw above the tiles,
				// the location overlay and any route lines.
				layerCount = layers.size();
				layers.addAll(layerCount, markerLayers);
			}
		}
	}

	/**
	 * Shows the point's info in the host and, on API 11 and above, swaps the marker's icon for the
	 * selected icon. It then remembers the marker and its data, so a tap elsewhere can restore the
	 * normal icon.
	 */
	final void selectMarker(Context context, Marker marker, HashMap<String, String> markerData) {

		showPointInfo(context, markerData);

		Drawable drawable = (context).getResources().getDrawable(R.drawable.ic_point_selected);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (selectedBitmap != null)
				selectedBitmap.decrementRefCount();
			selectedBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
			selectedBitmap.incrementRefCount();
			// Each selection creates a new bitmap and adds a reference. The previous one's extra
			// reference is released first, and the most recent one in onDestroyView.
			marker.setBitmap(selectedBitmap);
		}

		((BaseMapActivity) context).offlineMapFragment.mapView.getLayerManager().redrawLayers();
		this.selectedMarker = marker;
		this.markerData = markerData;
	}

	/**
	 * context must be a BaseMapActivity; the layout and map view passed along are those of the
	 * host's offlineMapFragment.
	 */
	private void showPointInfo(Context context, HashMap<String, String> markerData) {
		((BaseMapActivity) context).initMapView(markerData, ((BaseMapActivity) context).offlineMapFragment.routeLayout,
				((BaseMapActivity) context).offlineMapFragment.mapView, null);
	}

	/**
	 * Removes only the layers from the last addMarkers batch.
	 */
	void removeMarkers() {
		if (markerLayers != null && mapView != null)
			for (Layer layer : markerLayers)
				mapView.getLayerManager().getLayers().remove(layer);
	}

	private void drawRoute(GHResponse resp) {
		Log.d(logTag, "draw calc");
		Polyline polyline = createRoutePolyline(resp);
		routePolylines.add(routePolylines.size(), polyline);
		mapView.getLayerManager().getLayers().add(polyline);
	}

	/**
	 * getDistance is in metres, so dividing by 100 and then by 10 gives kilometres. For example,
	 * 1500 m added to a total of 0 shows 1.50 km.
	 */
	final void onRouteResult(GHResponse resp) {
		if (!resp.hasErrors()) {
			drawRoute(resp);
			routeKilometers = resp.getDistance() / 100.0 / 10.0 + routeKilometers;
			routeDistance.setText(String.format("%.2f", routeKilometers) + " km");
		} else {
			Log.d(logTag, "calc error:" + resp.getErrors());
		}
	}

	/**
	 * Draws a semi-transparent blue stroke 8 pixels wide, with one vertex per point in the
	 * response.
	 */
	private Polyline createRoutePolyline(GHResponse resp) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.argb(200, 0, 0, 255));
		paint.setStrokeWidth(8f);
		Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> latLongs = polyline.getLatLongs();
		PointList points = resp.getPoints();
		for (int i = 0; i < resp.getPoints().getSize(); i++)
			latLongs.add(new LatLong(points.getLatitude(i), points.getLongitude(i)));

		return polyline;
	}

	/**
	 * onRouteResult does not store the response again, so replaying does not grow routeResponses.
	 * The total is rebuilt on top of the 0 that onPause leaves in routeKilometers.
	 */
	public void redrawRoute() {
		for (int i = 0; i < routeResponses.size(); i++) {
			routingInfo.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			routingLoader.setVisibility(View.GONE);
			onRouteResult(routeResponses.get(i));
		}
	}

	/**
	 * For each consecutive pair of host items (items A, B and C give legs A to B and B to C), this
	 * starts a foot-mode graph load and a thread. Each thread polls isGraphReady once a second for
	 * up to 7 seconds and then calculates its leg. If the graph is still not ready by then,
	 * calcRoute does nothing for that leg. Legs run independently, so their results can arrive in
	 * any order.
	 */
	private void calcWalkingRoute() {
		if (hostActivity instanceof RouteMapActivity && hostActivity.mapItems != null) {
			clearRoute();

			deleteIcon.setVisibility(View.GONE);
			routingLoader.setVisibility(View.VISIBLE);
			routingInfo.setVisibility(View.VISIBLE);

			for (int i = 0; i < hostActivity.mapItems.size(); i++) {

				HashMap<String, String> fromMarker = hostActivity.mapItems.get(i), toMarker = null;

				if (i + 1 < hostActivity.mapItems.size()) {
					toMarker = hostActivity.mapItems.get(i + 1);
				}

				if (fromMarker != null && toMarker != null) {
					loadGraph("foot");
					final HashMap<String, String> finalToMarker = toMarker, finalFromMarker = fromMarker;
					(new Thread() {
						int waitSeconds = 0;

						@Override
						public void run() {
							// wait up to 7 seconds for the graph to finish loading
							while (!isGraphReady() && waitSeconds < 7) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
								waitSeconds++;
							}

							calcRoute(finalFromMarker, finalToMarker);
						}
					}).start();
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseMapActivity; the cast throws ClassCastException otherwise.
		hostActivity = (BaseMapActivity) activity;
		iconProvider = new com.beldario.appid1443.map_module.marker.MarkerIconHelper(activity);
	}

	/**
	 * Runs after onCreateView, so rootView is already inflated and its views can be looked up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(logTag, "onActivityCreated");
		this.context = getActivity();
		prefs = new MyPreferencesManager(context);

		offlineMapUrl = prefs.loadStringPreferences("offline_map_url");
		// Every ".zip" in the stored URL becomes "-v2.zip", e.g. city.zip becomes city-v2.zip.
		offlineMapUrl = offlineMapUrl.replace(".zip", "-v2.zip");

		String fileSizeString = prefs.loadStringPreferences("offline_map_file_size_v2");
		if (fileSizeString != null && !fileSizeString.equals("")) {
			try {
				offlineFileSize = Float.parseFloat(fileSizeString);
			} catch (NumberFormatException e) {
				offlineFileSize = 0;
			}
		}

		deleteIcon = (ImageView) rootView.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon);
		routingLoader = (ProgressBar) rootView.findViewById(R.id.map_osm_fragment_vector_routing_loader);
		((TextView) rootView.findViewById(R.id.map_osm_fragment_vector_size)).setText(String.format("%.2f",
				offlineFileSize / (1024f * 1024f)) + " Mb");

		String url = prefs.loadStringPreferences("offline_map_name");
		// The literal ".zip" text is removed from the stored name.
		mapName = url.replace(".zip", "");

		((TextView) rootView.findViewById(R.id.license_text)).setMovementMethod(LinkMovementMethod.getInstance());

		downloadToolbar = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_vector_download_toolbar);

		// A user setting of 0 falls back to the server setting: a server value of 0 gives type 1,
		// and any other value gives type 2.
		settingType = prefs.loadIntPreferences("map_setting_type_user");
		if (settingType == 0)
			if (prefs.loadIntPreferences("map_setting_type_server") == 0)
				settingType = 1;
			else
				settingType = 2;

		progressBar = (ProgressBar) rootView.findViewById(R.id.map_osm_fragment_vector_progressbar);
		progressValue = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_progress_value);

		downloadButton = (DownloadButton) rootView.findViewById(R.id.map_osm_fragment_vector_download);
		ColorsManager cManager = new ColorsManager(context);
		downloadButton.setBackGround(cManager.getTitleColor());

		routingInfo = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_vector_routing_info);
		routingInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hostActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "delete route", null).build());
				clearRoute();
			}

		});

		routeDistance = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_routing_size);

		// initMapView uses context, which is set above; the map view it creates is needed later by
		// refreshMap in onResume.
		initMapView();

		resetHostState();

		progressManager = new ProgressManager(hostActivity, prefs);
	}

	/**
	 * The graphic factory is created before the MapView that draws with it. Zoom is limited to
	 * levels 7 through 20, and the tile cache comes last because it reads the view's model.
	 */
	private void initMapView() {
		AndroidGraphicFactory.createInstance(hostActivity.getApplication());

		routeLayout = (RelativeLayout) rootView.findViewById(R.id.map_osm_fragment_vector_maplayout);
		mapView = new MapView(context);
		routeLayout.addView(mapView);

		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(false);
		mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

		createTileCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(logTag, "onCreateView");
		hostActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "loads", null).build());

		this.setHasOptionsMenu(true);

		// A rootView kept from an earlier pass is detached from its old parent before a new one is
		// inflated.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		// An InflateException keeps any previous rootView; only when there is none does the host
		// restart the app.
		try {
			rootView = inflater.inflate(R.layout.map_osm_fragment_vector, container, false);
		} catch (InflateException e) {
		}

		if (rootView == null)
			hostActivity.restartApp();

		if (hostActivity instanceof RouteMapActivity) {
			showRouteTip();
		}

		hostActivity.showBuyDialog();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(logTag, "onDestroyView");
		clearRoute();

		if (myLocationBitmap != null) {
			myLocationBitmap.decrementRefCount();
			myLocationBitmap = null;
		}
		if (markerBitmap != null) {
			markerBitmap.decrementRefCount();
		}
		if (selectedBitmap != null) {
			selectedBitmap.decrementRefCount();
			selectedBitmap = null;
		}

		destroyTileCache();

		mapView.destroy();
		AndroidResourceBitmap.clearResourceBitmaps();
		mapView = null;
		myLocation = null;
		routeResponses.clear();
	}

	private void destroyTileCache() {
		tileCache.destroy();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "onDestroy");

	}

	/**
	 * Does nothing before onAttach has set hostActivity.
	 */
	final void resetMapState() {
		if (hostActivity == null)
			return;

		hostActivity.initLayout();
		resetHostState();
	}

	private void resetHostState() {
		hostActivity.hideButtons();
		hostActivity.showSortButton(View.VISIBLE);
		hostActivity.showLocationButton(View.VISIBLE);
		if (hostActivity instanceof EasyMapActivity) {
			((EasyMapActivity) hostActivity).showExtraButton(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.map_guide_calc_route:
			calcWalkingRoute();
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(logTag, "onPause");

		routingInfo.setVisibility(View.GONE);

		if (myLocation != null)
			myLocation.disableMyLocation();

		saveMapPosition();
		removeLayers();
		resetMapState();
		routeKilometers = 0;

		progressManager.stopProgress();
	}

	/**
	 * The visibility change is posted with runOnUiThread. Emptying routeResponses leaves
	 * redrawRoute nothing to replay.
	 */
	final void clearRoute() {
		routeKilometers = 0;
		for (int i = 0; i < routePolylines.size(); i++) {
			Polyline polyline = routePolylines.get(i);
			if (polyline != null && mapView != null)
				mapView.getLayerManager().getLayers().remove(polyline);
		}
		if (routingInfo != null)
			hostActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					routingInfo.setVisibility(View.GONE);
				}

			});
		routeResponses.clear();
	}

	/**
	 * Read in onResume to decide whether to show the buy dialog.
	 */
	boolean rerouting = false;

	/**
	 * refreshMap relies on the map view and tile cache created in onActivityCreated, which runs
	 * before onResume.
	 */
	@Override
	public void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();
		hostActivity.updateOfflineStatus();
		refreshMap();

		progressManager.startProgress(progressBar, progressValue, downloadButton, 0);

		if (rerouting)
			hostActivity.showBuyDialog();
		
		hostActivity.unzipOfflineMap();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(logTag, "onStart");

		// stopped is true between onStop and the next onStart.
		stopped = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(logTag, "onStop");

		stopped = true;
	}

	/**
	 * On API 11 and above the task goes to the thread pool, so several legs can be calculated at
	 * once; plain execute runs tasks one at a time on those versions.
	 */
	private void startRouteCalc(final double startLatitude, final double startLongitude, final double endLatitude,
			final double endLongitude, final boolean outside_the_map) {
		Log.d(logTag, "calculating path ..." + startLatitude + ", " + startLongitude + "," + endLatitude + ","
				+ endLongitude);
		hostActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "start calc route", null).build());
		AsyncTask<Void, Void, GHResponse> calcWayAsync = new RouteCalcTask(this, startLatitude, startLongitude,
				endLatitude, endLongitude, outside_the_map);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			calcWayAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			calcWayAsync.execute();
		}
	}
}
