/*
 * Builds one info-window panel pinned to the bottom of a map activity, picks its layout by the
 * activity type, and shows or hides it. Each show method stores the tapped point in pointData and
 * fills the panel, and the listener classes keep this helper to read its activity, pointData,
 * analytics and orderedIds. For route-day points, routeDays is turned into orderedIds, which the
 * move and remove listeners rearrange and persist through saveRouteOrder, which then reloads the
 * maps. routeToMyPosition switches to the offline map, loads a routing graph and starts a thread
 * that reroutes from the device position to the point.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.EasyTracker;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.mapsforge.map.android.view.MapView;

public class InfoWindowHelper {
	/**
	 * Host activity; the listeners use it for dialogs, results, database access and navigation.
	 */
	BaseMapActivity activity;
	public View mInfoWindow;
	EasyTracker analytics;
	/**
	 * The point currently shown; each show method replaces it and the listeners read it when
	 * clicked.
	 */
	HashMap<String, String> pointData;
	final String logTag = "InfoWindowHelper";
	/**
	 * Route points of the current day as passed to showRouteDayInfo; buildOrderIds reads them by
	 * keys 0 to size-1.
	 */
	private SparseArray<HashMap<String, String>> routeDays;
	/**
	 * Point ids in display order; when saved, the id at index i gets my_order i.
	 */
	String[] orderedIds;
	LocationTracker locationManager;
	/**
	 * Last known device position; it persists between calls, and routeToMyPosition treats 0 as no
	 * position.
	 */
	double myLatitude = 0;
	double myLongitude = 0;
	/**
	 * Inflates the layout matching the activity type, adds it to my_main at full width aligned to
	 * the bottom, and leaves it hidden, so the show methods only need to toggle visibility.
	 */
	public InfoWindowHelper(BaseMapActivity activity, RelativeLayout my_main, LocationTracker locationManager) {
		this.activity = activity;
		this.locationManager = locationManager;
		LayoutInflater inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (this.activity instanceof RouteMapActivity) {
			mInfoWindow = inflater.inflate(R.layout.route_day_item_infowindow,
					null);
		} else if (this.activity instanceof FavoriteRouteMapActivity
				|| this.activity instanceof AttractionsRouteMapActivity) {
			mInfoWindow = inflater.inflate(R.layout.favorite_route_infowindow,
					null);
		} else {
			mInfoWindow = inflater.inflate(R.layout.infowindow, null);
		}
		analytics = EasyTracker.getInstance(this.activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// On the easy-map screen, when ads are to be shown and a banner id is stored, a bottom
		// margin of 50 dp, converted to pixels, is added.
		if (this.activity instanceof EasyMapActivity) {
			 String banner_id = this.activity.myPreferencesManager.loadStringPreferences("admob_number_banner");
			 if(this.activity.shouldShowAds()) {
				  if(!banner_id.equals("")) {
					  Helper helper = new Helper(this.activity);
					  float dp = helper.dipToPixel(50f);
					  params.setMargins(0, 0, 0, (int) dp);
				  }
			 }
		} 
		
		my_main.addView(mInfoWindow, params);
		mInfoWindow.setVisibility(View.GONE);
	}

	/**
	 * Writes each id's array index into its my_order column, so the array order becomes the stored
	 * order, then reloads the maps; for example, ids {7, 3, 9} get my_order 0, 1 and 2.
	 */
	void saveRouteOrder(final View view, final GoogleMap map) {

		RoutePointsTable table = new RoutePointsTable(activity);

		for (int i = 0; i < orderedIds.length; i++) {
			ContentValues values = new ContentValues();
			values.put("my_order", i);
			Log.d(logTag,
					"new stack= "
							+ orderedIds[i]);
			table.update(values, "id=?", new String[] { orderedIds[i] });
		}

		table.closeDatabase();

		refreshMap(view, map);
	}

	/**
	 * Routes from the device position to pointData by the given mode, which the callers pass as
	 * "foot" or "car"; with no nonzero position stored, a toast reports that the position was not
	 * found.
	 */
	void routeToMyPosition(final MyPreferencesManager myPreferencesManager,
			final String by) {
		Log.d(logTag, "myLocationManager= "
				+ this.locationManager);
		Log.d(logTag, "myLocationManager.getLocation()= "
				+ this.locationManager
						.getCurrentLocation());
		// Without a current fix the fields keep their earlier values, so a position from a
		// previous call may be used.
		if (this.locationManager != null
				&& this.locationManager
						.getCurrentLocation() != null) {
			Log.d(logTag,
					"Получим текущие координаты");
			myLatitude = this.locationManager
					.getCurrentLocation().getLatitude();
			myLongitude = this.locationManager
					.getCurrentLocation().getLongitude();
		}

		if (myLatitude != 0 && myLongitude != 0) {

			// Routing runs on the offline map: if the online map is shown, the trigger switches to
			// offline, map_setting_type_user is stored as 2 and the selected fragment is shown
			// again; map type 1 gets the same setting.
			if (this.activity.mapTrigger.equals("online_map")) {
				this.activity.applyOfflineTabStyle();
				this.activity.mapTrigger = "offline_map";
				myPreferencesManager.saveIntPreferences(
						"map_setting_type_user", 2);
				this.activity.showSelectedFragment();
			} else if (this.activity.getMapType() == 1) {
				myPreferencesManager.saveIntPreferences(
						"map_setting_type_user", 2);
				this.activity.showSelectedFragment();
			}

			// Without an offline fragment nothing is routed and no message appears.
			if (this.activity.offlineMapFragment != null) {
				this.activity.offlineMapFragment.loadGraph(
						by);

				// The thread polls isGraphReady before rerouting rather than rerouting right after
				// loadGraph.
				new LocationWaitThread(this).start();
			}

		} else {
			Toast.makeText(
					activity,
					activity.getString(R.string.map_my_position_not_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the route point row with this local id; the caller updates orderedIds and the stored
	 * order afterwards.
	 */
	void deleteRoutePoint(String id) {
		RoutePointsTable table = new RoutePointsTable(activity);

		table.delete("id=?", new String[] { id });

		table.closeDatabase();
	}

	/**
	 * Reloads the activity's points, then redraws whichever maps apply: offline layers only when
	 * the view is a mapsforge MapView, and online markers only when a GoogleMap was passed.
	 */
	void refreshMap(View view, GoogleMap map) {
		this.activity.loadPoints();

		if (view != null && view instanceof MapView
				&& this.activity.offlineMapFragment != null) {
			this.activity.offlineMapFragment.reloadLayers();
		}

		if (map != null && this.activity.onlineMapFragment != null) {
			this.activity.onlineMapFragment.reloadMarkers();
		}
	}

	/**
	 * Rebuilds orderedIds in the order of routeDays; SparseArray.get looks up by key, so this
	 * relies on routeDays using keys 0 to size-1.
	 */
	void buildOrderIds() {
		orderedIds = new String[routeDays.size()];

		for (int i = 0; i < routeDays.size(); i++) {
			HashMap<String, String> dataItem = routeDays.get(i);

			Log.d(logTag,
					"stack= " + dataItem.get("id"));
			Log.d(logTag,
					"my_order= "
							+ dataItem.get("my_order"));

			orderedIds[i] = dataItem.get("id");
		}
	}

	/**
	 * Hides the panel with GONE, so it no longer takes layout space.
	 */
	public void hideInfoWindow() {

		Log.d(logTag,
				"Info window status = " + mInfoWindow);

		if (mInfoWindow != null) {

			mInfoWindow.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the favorite-route panel for dataItem with its icon, name and coordinates, plus an add
	 * button whose label and color show whether the point already belongs to a route.
	 */
	public void showFavoriteInfo(HashMap<String, String> dataItem) {
		pointData = dataItem;

		showInfoWindow();
		int titleBackgroundColor = new ColorsManager(activity)
				.getTitleColor();

		
		analytics.send(
		MapBuilder.createEvent("map", "info window", "loads", null).build());
		
		final ImageView mapsItemIcon = (ImageView) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_icon);

		TextView mapsItemTitle = (TextView) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_title);

		TextView mapsItemAddress = (TextView) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_address);

		TextView alredyAdded = (TextView) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_routeinfo);

		Button addToRoute = (Button) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_add);

		addToRoute.setBackgroundColor(titleBackgroundColor);
		RoutePointsTable routePointsTable = new RoutePointsTable(
				this.activity);
		// Checks whether any route point already has this server_id; only the first match's map_id
		// is used.
		SparseArray<HashMap<String, String>> resp = routePointsTable
				.select(new String[] { "map_id" }, "server_id=?",
						new String[] { pointData.get("server_id") });
		routePointsTable.closeDatabase();
		RouteTable routeTable = new RouteTable(this.activity);
		if (resp.size() > 0) {
			SparseArray<HashMap<String, String>> routesList;
			// From table version 2 on, the route lookup is also filtered by the app id.
			if (routeTable.getVersion() > 1) {
				routesList = routeTable.select(
						new String[] { "name" },
						"id=? AND app_id=?",
						new String[] { resp.get(0).get("map_id"),
								new Settings().getAppId(this.activity) });

			} else {
				routesList = routeTable.select(new String[] { "name" },
						"id=?", new String[] { resp.get(0).get("map_id") });
			}

			Log.d(logTag,
					"routesList= " + routesList);
			routeTable.closeDatabase();
			// If the point row exists but its route does not, the button and label show the
			// default values.
			if (routesList.size() > 0) {
				alredyAdded.setText(routesList.get(0).get("name"));
				// A point already in a route gets a light gray button labeled with the route's
				// name; tapping it still reaches AddToRouteClickListener, which shows the
				// already-added notice.
				addToRoute.setBackgroundColor(Color.LTGRAY);
				addToRoute.setText(routesList.get(0).get("name"));
			} else {
				alredyAdded.setText("");
				addToRoute.setText(this.activity.getString(R.string.default_add));
			}
		} else {
			// The route table is closed here as well, because the branch above closes it only
			// after its select.
			routeTable.closeDatabase();
			alredyAdded.setText("");
			addToRoute.setText(this.activity.getString(R.string.default_add));
		}

		addToRoute.setOnClickListener(new AddToRouteClickListener(this));

		Button cancel = (Button) mInfoWindow
				.findViewById(R.id.favorite_route_infowindow_cancel);
		cancel.setBackgroundColor(titleBackgroundColor);
		cancel.setOnClickListener(new CancelClickListener(this));

		String item_image = pointData
				.get("icon_url");

		// Picasso loads the icon URL, or the no-image drawable when the URL is missing or empty.
		if (item_image != null && !item_image.equals("")) {

			com.squareup.picasso.Picasso.with(this.activity).load(pointData.get("icon_url"))
					.into(mapsItemIcon);
		} else {
			com.squareup.picasso.Picasso.with(this.activity)
					.load(R.drawable.ic_noimage_small)
					.into(mapsItemIcon);
		}

		Object tmp = pointData.get("name");
		if (tmp != null) {
			mapsItemTitle.setText(tmp.toString());
		}

		String infoline = "";

		// The address line shows raw coordinates, such as "52.5, 13.4"; a missing key prints as
		// "null".
		infoline = pointData.get("latitude") + ", "
				+ pointData.get("longitude");

		mapsItemAddress.setText(infoline);

	}

	/**
	 * Fills the general map-list panel: it logs an open event with the app id and server id, then
	 * sets the favorite state and button, map name, routing button, icon, name and coordinates.
	 */
	public void showMapListInfo(HashMap<String, String> dataItem,
			RelativeLayout my_main, View view, GoogleMap map) {
		pointData = dataItem;

		showInfoWindow();

		final String mapsServerId = pointData.get("server_id");

		GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X")
				.send(MapBuilder.createEvent("open infowindow",
						new Settings().getAppId(activity), mapsServerId, null).build());

		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
				this.activity);

		final ImageView mapsItemIcon = (ImageView) mInfoWindow
				.findViewById(R.id.map_list_icon);

		LinearLayout listControl = (LinearLayout) mInfoWindow
				.findViewById(R.id.infowindow_control);

		TextView mapsItemTitle = (TextView) mInfoWindow
				.findViewById(R.id.map_list_title);

		TextView mapsItemAddress = (TextView) mInfoWindow
				.findViewById(R.id.map_list_address);

		final LinearLayout addToFavorites = (LinearLayout) mInfoWindow
				.findViewById(R.id.map_list_favorite);

		ImageView favoritesFileIcon = (ImageView) mInfoWindow
				.findViewById(R.id.map_list_favorite_icon);

		LinearLayout addToRoute = (LinearLayout) mInfoWindow
				.findViewById(R.id.map_list_routing);

		final RelativeLayout infowindowMainLayout = (RelativeLayout) mInfoWindow
				.findViewById(R.id.map_list_item_layout);

		// Tapping the panel body selects the point in the favorite-route picker, or opens its
		// contact page elsewhere.
		infowindowMainLayout.setOnClickListener(new InfoWindowClickListener(this));

		LinearLayout top_brd_control = (LinearLayout) mInfoWindow
				.findViewById(R.id.infowindow_separator);

		// The favorite-route picker hides the control row and its separator, leaving only the
		// tappable body.
		if (activity instanceof FavoriteRouteMapActivity) {
			listControl.setVisibility(View.GONE);
			top_brd_control.setVisibility(View.GONE);
		} else {
			listControl.setVisibility(View.VISIBLE);
			top_brd_control.setVisibility(View.VISIBLE);
		}

		// FavoriteHelper sets the favorite icon for this server id and wires the favorite button,
		// with view and map passed on to it.
		FavoriteHelper favoriteHelper = new FavoriteHelper(this.activity);
		favoriteHelper.refreshFavoriteIcon(mapsServerId, favoritesFileIcon,
				null, null);
		favoriteHelper.setContactFavoriteClick(addToFavorites, pointData, view,
				map);

		MapHelper mapHelper = new MapHelper();
		String mapName = mapHelper.getMapName(this.activity, mapsServerId);

		TextView mapType = (TextView) mInfoWindow.findViewById(R.id.map_list_type);

		// The code checks the type label for null before use, since findViewById returns null when
		// the layout lacks it.
		if (mapType != null) {
			mapType.setText(mapName);
		}

		// The routing listener gets the preferences manager so it can read the offline map name
		// and pass the manager on to routeToMyPosition.
		addToRoute.setOnClickListener(new RoutingClickListener(this, myPreferencesManager));

		String item_image = pointData
				.get("icon_url");

		if (item_image != null && !item_image.equals("")) {
			com.squareup.picasso.Picasso.with(this.activity).load(pointData.get("icon_url"))
					.into(mapsItemIcon);
		} else {
			com.squareup.picasso.Picasso.with(this.activity)
					.load(R.drawable.ic_noimage_small)
					.into(mapsItemIcon);
		}

		Object tmp = pointData.get("name");
		if (tmp != null) {
			mapsItemTitle.setText(tmp.toString());
		}

		String infoline = "";

		infoline = pointData.get("latitude") + ", "
				+ pointData.get("longitude");

		mapsItemAddress.setText(infoline);

	}

	/**
	 * Fills the route-day panel for one point with its order number, name, up and down arrows and
	 * the distance to the next point, and wires the reorder, contact and remove handlers.
	 * routeDays must be stored and orderedIds rebuilt before the listeners are created, because
	 * they index orderedIds by position.
	 */
	public void showRouteDayInfo(final HashMap<String, String> dataItem,
			RelativeLayout my_main, final View view, final GoogleMap map,
			SparseArray<HashMap<String, String>> routeDays) {
		pointData = dataItem;

		this.routeDays = routeDays;
		buildOrderIds();

		showInfoWindow();
		// The point's stored my_order serves as its index in orderedIds; parseInt throws if it is
		// missing or not numeric.
		final int position = Integer.parseInt(pointData.get("my_order"));
		LinearLayout distanceToNext = (LinearLayout) mInfoWindow
				.findViewById(R.id.route_day_from_to);

		final ImageView dayIcon = (ImageView) mInfoWindow
				.findViewById(R.id.route_day_icon);
		String item_image = pointData
				.get("icon_url");

		if (item_image != null && !item_image.equals("")) {
			dayIcon.setVisibility(View.VISIBLE);
			com.squareup.picasso.Picasso.with(this.activity).load(item_image)
					.placeholder(R.drawable.ic_noimage_small).into(dayIcon);
		} else {
			dayIcon.setVisibility(View.GONE);
		}

		LinearLayout mainOrder = (LinearLayout) mInfoWindow
				.findViewById(R.id.route_day_order_main);

		ImageView up = (ImageView) mInfoWindow
				.findViewById(R.id.route_day_order_up);

		// The first point cannot move up and the last cannot move down, so those arrows become
		// INVISIBLE, which keeps their space in the layout.
		if (position == 0) {
			up.setVisibility(View.INVISIBLE);
		} else {
			up.setVisibility(View.VISIBLE);
		}
		up.setOnClickListener(new MoveUpClickListener(this, position, view, map));

		ImageView down = (ImageView) mInfoWindow
				.findViewById(R.id.route_day_order_down);
		if (position + 1 == routeDays.size()) {
			down.setVisibility(View.INVISIBLE);
		} else {
			down.setVisibility(View.VISIBLE);
		}

		down.setOnClickListener(new MoveDownClickListener(this, position, view, map));

		// A tap opens the contact page, and a long press asks whether to remove the point.
		mainOrder.setOnClickListener(new ContactClickListener(this));

		mainOrder.setOnLongClickListener(new RemoveLongClickListener(this, position, view, map));

		TextView order = (TextView) mInfoWindow
				.findViewById(R.id.route_day_order);
		// Display numbers are 1-based: my_order 2 shows as 3, and the leg reads from 3 to 4.
		order.setText(Integer.toString(position + 1));

		TextView name = (TextView) mInfoWindow
				.findViewById(R.id.route_day_name);

		name.setText(pointData.get("name"));

		TextView from = (TextView) mInfoWindow
				.findViewById(R.id.route_day_from);

		from.setText(Integer.toString(position + 1));
		TextView to = (TextView) mInfoWindow.findViewById(R.id.route_day_to);

		to.setText(Integer.toString(position + 2));
		TextView distance = (TextView) mInfoWindow
				.findViewById(R.id.route_day_distance);

		// A missing or malformed distance leaves 0; "#.##" keeps at most two decimals, so 1234.567
		// shows as 1234.57 m.
		double dist = 0;
		try {
			dist = Double.parseDouble(pointData.get("distance"));
		} catch (Exception e) {
		}
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		String resultDistance = decimalFormat.format(dist);

		// Only points before the last have a next leg; for the last point the from-to row is
		// hidden and the text is cleared.
		if (position + 1 < routeDays.size()) {
			distanceToNext.setVisibility(View.VISIBLE);
			distance.setText(resultDistance + " m.");
		} else {
			distanceToNext.setVisibility(View.GONE);
			distance.setText("");
		}
	}

	/**
	 * Makes the panel visible; each show method calls it before filling the views.
	 */
	public void showInfoWindow() {

		if (mInfoWindow != null) {
			mInfoWindow.setVisibility(View.VISIBLE);
		}
	}

}
