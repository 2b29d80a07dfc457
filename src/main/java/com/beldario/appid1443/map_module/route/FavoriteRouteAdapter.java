/*
 * Lists favourite markers, showing each one's name, distance, icon, map name and the route it
 * already belongs to. Tapping a row hands the marker's coordinates and server id back to the
 * calling activity as its result. If the marker is already in a route, only an information dialog
 * is shown. The constructor caches the title colour and app id. It also looks up one map name from
 * MapList using the first marker's map_id, so every row shows that same name. For each row,
 * getView queries the route points table and then the route table to label the row with its route
 * name.
 */
package com.beldario.appid1443.map_module.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.FavoriteHelper;
import com.beldario.appid1443.map_module.SortableMarker;

import java.util.HashMap;
import java.util.Locale;

public class FavoriteRouteAdapter extends BaseAdapter {
	final String logTag = "MarkersAdapter";			// Log tag
	Context context;								// Context
	SortableMarker[] markers;						// Marker list
	EasyTracker tracker;										// Google analytics tracker
	/**
	 * A single value for the whole list, taken from the first marker's map. It stays empty when
	 * the lookup finds nothing.
	 */
	String mapName = "";
	FavoriteHelper markerStore;
	String appId = "";
	/**
	 * Cached once and used for every row's add button and distance text.
	 */
	int titleColor;

	public FavoriteRouteAdapter(Context context, SortableMarker[] markers, EasyTracker tracker) {
		this.context = context;
		this.markers = markers;
		this.tracker = tracker;

		ColorsManager colors = new ColorsManager(this.context);
		titleColor = colors.getTitleColor();

		Settings settings = new Settings();
		appId = settings.getAppId(this.context);

		MapList mapList = new MapList(this.context, settings.getDbFileName(this.context));
		String mapId = "";

		if (this.markers != null && this.markers.length > 0) {
			// Only the first marker is consulted, so all markers are assumed to share one map.
			mapId = this.markers[0].data.get("map_id");
		}

		// The lookup is skipped when the map list table is missing or the first marker has no
		// map_id.
		if (mapList.isTableExists() && mapId != null && !mapId.equals("")) {
			SparseArray<HashMap<String, String>> mapItems = mapList.select(
				new String[] { "map_name" },
				"map_id=?",
				new String[] { mapId },
				null, null, null, null
			);

			mapList.closeDatabase();

			if (mapItems != null && mapItems.size() > 0) {
				mapName = mapItems.get(0).get("map_name");
			}
		}

		markerStore = new FavoriteHelper(this.context);
	}

	/**
	 * Add user point to route from list
	 *
	 * @param item				Item values (marker data)
	 */
	private void addPointFromList(HashMap<String, String> item) {
		// The map is told to save its state before the duplicate check, whatever the outcome.
		if (context instanceof BaseMapActivity) {
			((BaseMapActivity)context).saveMapTriggerForRoute();
		}
		
		RoutePointsTable routePointsTable = new RoutePointsTable(context);
		
		// The check matches server_id across all stored route points, without filtering by app.
		SparseArray<HashMap<String, String>> points = routePointsTable.select(
			new String[] {"id"},
			"server_id=?",
			new String[] {item.get("server_id")}
		);

		if (points.size() == 0) {
			tracker.send(
				MapBuilder
					.createEvent("route activity", "add", "add from list", null)
					.build()
			);
			
			Intent result = new Intent();
			// A missing or non-numeric latitude or longitude makes Float.valueOf throw.
			result.putExtra("latitude", Float.valueOf(item.get("latitude")));
			result.putExtra("longitude", Float.valueOf(item.get("longitude")));
			result.putExtra("search_server_id", item.get("server_id"));

			// The context must be an Activity here, otherwise the cast throws ClassCastException.
			Activity favorite = (Activity) context;
			favorite.setResult(Activity.RESULT_OK, result);
			favorite.finish();
		} else {
			// The point is already in a route, so the dialog only informs the user and the
			// activity stays open.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getString(R.string.point_already_added_to_route));
			dialog.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});
			dialog.show();
		}
	}

	/**
	 * Change item list
	 *
	 * @param markers			Marker list
	 */
	public void setMarkers(SortableMarker[] markers) {
		// The array must be non-null, because getCount reads its length.
		this.markers = markers;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return markers.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteRouteViewHolder viewHolder = new FavoriteRouteViewHolder();
		final LayoutInflater itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
			convertView = itemInflater.inflate(R.layout.favorite_route_adapter, parent, false);

		viewHolder.title = (TextView) convertView.findViewById(R.id.favorite_route_adapter_title);
		viewHolder.distance = (TextView) convertView.findViewById(R.id.favorite_route_adapter_cite);
		viewHolder.type = (TextView) convertView.findViewById(R.id.favorite_route_adapter_type);
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.favorite_route_adapter_icon);
		viewHolder.addButton = (TextView) convertView.findViewById(R.id.favorite_route_adapter_add);
		viewHolder.routeNumber = (TextView) convertView.findViewById(R.id.favorite_route_adapter_route_number);
		// Final so that the row's click listener can pass this marker's data to addPointFromList.
		final HashMap<String, String> data = markers[position].data;

		// The default colour. It is replaced with grey below when the marker is already in a
		// route.
		viewHolder.addButton.setBackgroundColor(titleColor);

		Object title = data.get("name");
		
		if (title != null) {
			viewHolder.title.setText(title.toString());
		}

		// A distance of exactly 0 clears the distance text.
		if (markers[position].distance != 0) {
			String countryCode = Locale.getDefault().getCountry();

			// For US and GB locales the distance is divided by 1.609344, treating it as
			// kilometres. For example, 16.09344 becomes "10.00" followed by the miles label.
			if (countryCode.equals("US") || countryCode.equals("GB")) {
				double distanceFactor = 1.609344;
				float distanceMi = (float) (markers[position].distance / distanceFactor);

				// String.format uses the default locale, so the decimal separator follows the
				// device settings.
				viewHolder.distance.setText(String.format("%.2f", distanceMi) + " " + context.getString(R.string.default_mills));
			} else {
				viewHolder.distance.setText(String.format("%.2f", markers[position].distance) + " " + context.getString(R.string.default_kilometers));
			}
			
			viewHolder.distance.setTextColor(titleColor);
		} else {
			viewHolder.distance.setText("");
		}

		RoutePointsTable routePointsTable = new RoutePointsTable(context);
		// The table is created first so that the select does not fail before any route exists.
		routePointsTable.createTableIfNotExists();
			
		// Only the first matching point decides which route the row shows.
		SparseArray<HashMap<String, String>> points = routePointsTable.select(
			new String[] {"map_id"},
			"server_id=?",
			new String[] { (String) data.get("server_id") }
		);

		if (points.size() > 0) {
			HashMap<String, String> item = points.get(0);

			RouteTable routeTable = new RouteTable(context);
			SparseArray<HashMap<String, String>> items;
	    	
	    	// The points table's version decides whether the route lookup is also filtered by
	    	// app_id.
	    	if (routePointsTable.getVersion() > 1) {
	    		items = routeTable.select(new String[] {"name"}, "id=? AND app_id=?", new String[] {item.get("map_id"), appId});
	    	} else {
	    		items = routeTable.select(new String[] {"name"}, "id=?", new String[] {item.get("map_id")});
	    	}

	    	routeTable.closeDatabase();
	    	
			// An empty result (route row missing for this app) shows the row as not in a route.
			if (items.size() > 0) {
				// The route name is upper-cased. For example, "Day 2" shows as "DAY 2" on both the
				// label and the button, and the button turns grey.
				viewHolder.routeNumber.setText(items.get(0).get("name").toUpperCase());
				
				viewHolder.addButton.setText(items.get(0).get("name").toUpperCase());
				
				viewHolder.addButton.setBackgroundColor(Color.GRAY);
			} else {
				viewHolder.routeNumber.setText(context.getString(R.string.no_route).toUpperCase());
				
				viewHolder.addButton.setText(context.getString(R.string.default_add));
			}
		} else {
			viewHolder.routeNumber.setText(context.getString(R.string.no_route).toUpperCase());
			
			viewHolder.addButton.setText(context.getString(R.string.default_add));
		}

		String marker_icon = (String) data.get("icon_url");
		
		// An icon URL is loaded through Picasso with a placeholder. When there is no URL, the icon
		// is hidden and takes no space.
		if (marker_icon != null && !marker_icon.equals("")) {
			viewHolder.icon.setVisibility(View.VISIBLE);
			com.squareup.picasso.Picasso.with(context).load(marker_icon).placeholder(R.drawable.ic_noimage_small).into(viewHolder.icon);
		} else {
			viewHolder.icon.setVisibility(View.GONE);
		}

		if (mapName != null && !mapName.equals("")) {
			viewHolder.type.setText(mapName);
		} else {
			viewHolder.type.setText("");
		}

		// The whole row is clickable, not just the add button.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addPointFromList(data);
			}
		});

		return convertView;
	}
}
