/*
 * Lists downloadable routes held in a JSON array and replaces the user's stored route with the one
 * they choose. Each row shows the route's title, description and day count. Its button first
 * checks the route table for existing rows, and asks for confirmation when there are any. Then
 * onDownloadResult logs an event and passes the route's days to saveRoute. saveRoute clears the
 * old route rows and their points and inserts one "Day N" row per day. savePoints reads those ids
 * back, copies each day's marker server ids onto its route row, and closes the host activity. When
 * the route table version is above 1, route rows are scoped by this app's id.
 */
package com.beldario.appid1443.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

public class DownloadRouteAdapter extends BaseAdapter {
	Context context;							// Context variable
	/**
	 * Each element is expected to be a JSON object with optional title, description and points
	 * keys. Points is an array of days, and each day is an array of marker server ids.
	 */
	org.json.simple.JSONArray items;						// Items structure
	EasyTracker tracker;									// Google analytics tracker
	/**
	 * Read once in the constructor. It is used as the app_id filter whenever the route table
	 * version is above 1.
	 */
	String appId = "";

	public DownloadRouteAdapter(Context context, org.json.simple.JSONArray items, EasyTracker tracker) {
		this.context = context;
		this.items = items;
		this.tracker = tracker;

		Settings settings = new Settings();
		appId = settings.getAppId(context);
	}

	/**
	 * Save the route selected from the list of all routes
	 * 
	 * @param item					Selected route from list of all routes
	 */
	private void onDownloadResult(Object item) {
		// The event is sent on every call, even when item is null and nothing is saved.
		tracker.send(
				MapBuilder
				.createEvent("route activity", "download", "download press = " + context.getPackageName(), null)
				.build()
		);

		if (item != null) {
			// The cast assumes the element is a JSON object. Any other type throws
			// ClassCastException.
			org.json.simple.JSONObject address = (org.json.simple.JSONObject) item;

			Object titleJson = address.get("title");
			String title = "";

			if (titleJson != null) {
				title = titleJson.toString();
			}

			Object descriptionJson = address.get("description");
			String description = "";

			if (descriptionJson != null) {
				description = descriptionJson.toString();
			}

			Object pointsJson = address.get("points");
			org.json.simple.JSONArray points = null;

			if (pointsJson != null) {
				points = (org.json.simple.JSONArray) pointsJson;
			}

			// When the route has no points key, saveRoute does nothing and the stored route is
			// kept.
			saveRoute(points);
		}
	}
	
	/**
	 * Save route to tables
	 * 
	 * @param points				Route location from server
	 */
	private void saveRoute(org.json.simple.JSONArray points) {
		// Existing routes are deleted for this app only when the table has app_id, and then the
		// points of no remaining route.
		if (points != null) {		
			RouteTable routeTable = new RouteTable(context);
			
			// A version above 1 means the table has an app_id column, so only this app's rows are
			// removed. Older tables are emptied entirely.
			if (routeTable.getVersion() > 1) {
				routeTable.delete("app_id=?", new String[] {appId});
			} else {
				routeTable.delete();
			}
	
			RoutePointsTable routePointsTable = new RoutePointsTable(context);
	
			if (routePointsTable.isTableExists()) {
				routePointsTable.delete("map_id NOT IN (SELECT id FROM route)", null);
			}
	
			// The points table is closed here because the rest of the method only writes route
			// rows.
			routePointsTable.closeDatabase();
	
			// Rows are inserted in day order, one per element of points. For example, three days
			// give "Day 1", "Day 2" and "Day 3", which savePoints later pairs with days by index.
			for (int i = 0; i < points.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("name", "Day " + (i + 1));
				cv.put("type", "user");

				if (routeTable.getVersion() > 1) {
					cv.put("app_id", appId);
				}

				routeTable.insert(cv);
			}

			routeTable.closeDatabase();
	
			savePoints(points);
		}
	}
	
	/**
	 * Save points to tables
	 * 
	 * @param points				Route points from server
	 */
	private void savePoints(org.json.simple.JSONArray points) {
		RoutePointSaveHelper pointSaveHelper = new RoutePointSaveHelper(context);
		
		RouteTable routeTable = new RouteTable(context);
		// Holds the route rows just written by saveRoute, read back to get their generated ids.
		SparseArray<HashMap<String, String>> items;
    	
    	if (routeTable.getVersion() > 1) {
    		items = routeTable.select(new String[] {"id"}, "app_id=?", new String[] {appId});
    	} else {
    		items = routeTable.select(new String[] {"id"});
    	}

    	routeTable.closeDatabase();
	
		// The i-th selected row is paired with the i-th day, so the select must return rows in the
		// order saveRoute inserted them. If the counts differ, no points are copied and the
		// activity stays open.
		if (items.size() == points.size()) {
			for (int i = 0; i < points.size(); i++) {
				Object dayPointsJson = points.get(i);
				// SparseArray.get looks up by key rather than position, so this expects the select
				// to key its rows 0 to n-1.
				String routeId = items.get(i).get("id");
	
				// A null day is skipped, and its route row is left with no points.
				if (dayPointsJson != null) {
					org.json.simple.JSONArray dayPoints = (org.json.simple.JSONArray) dayPointsJson;
	
					for (int j = 0; j < dayPoints.size(); j++) {
						Object markerServerIdJson = dayPoints.get(j);
	
						if (markerServerIdJson != null) {
							// Each id goes through toString, so numeric ids from the JSON are
							// passed on as strings.
							pointSaveHelper.copyMarkerToRoute(
								markerServerIdJson.toString(),
								routeId
							);
						}
					}
				}
			}
	
			// The download screen closes only when this adapter is hosted by
			// DownloadRouteActivity.
			if (context instanceof DownloadRouteActivity) {
				((DownloadRouteActivity)context).finish();
			}
		}
	}
	
	@Override
	public int getCount() {
		// getItem and getItemId return placeholders. getView reads the JSON array directly by
		// position.
		return items.size();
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
		// The holder is not stored on the view, so the child views are looked up again on every
		// bind.
		DownloadRouteViewHolder viewHolder = new DownloadRouteViewHolder();
		LayoutInflater itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
			convertView = itemInflater.inflate(R.layout.route_download_item, parent, false);

		viewHolder.title = (TextView) convertView.findViewById(R.id.route_download_item_title);
		viewHolder.description = (TextView) convertView.findViewById(R.id.route_download_item_desc);
		viewHolder.count = (TextView) convertView.findViewById(R.id.route_download_item_count);
		viewHolder.openButton = (Button) convertView.findViewById(R.id.route_download_item_open);
		ColorsManager colorsManager = new ColorsManager(context);
		viewHolder.openButton.setBackgroundColor(colorsManager.getTitleColor());

		Object itemJson = items.get(position);
		
		if (itemJson != null) {
			org.json.simple.JSONObject address = (org.json.simple.JSONObject) itemJson;

			Object titleJson = address.get("title");

			if (titleJson != null) {
				viewHolder.title.setText(titleJson.toString());
			}

			Object descriptionJson = address.get("description");

			if (descriptionJson != null) {
				viewHolder.description.setText(descriptionJson.toString());
			}

			Object pointsJson = address.get("points");

			if (pointsJson != null) {
				org.json.simple.JSONArray points = (org.json.simple.JSONArray) pointsJson;
				// Shows the number of days, not the number of points. For example, points
				// [[1,2],[3]] gives "Total days: 2".
				viewHolder.count.setText("Total days: " + points.size());
			}
		}
		
		// A final copy, so the click listeners below can capture this row's route.
		final Object item = itemJson;

		viewHolder.openButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RouteTable routeTable = new RouteTable(context);
				// The table is created first so that the select below works before any route has
				// been saved.
				routeTable.createTableIfNotExists();

				SparseArray<HashMap<String, String>> items;

				if (routeTable.getVersion() > 1) {
					items = routeTable.select(new String[] {"id"}, "app_id=?", new String[] {appId});
				} else {
					items = routeTable.select(new String[] {"id"});
				}

				routeTable.closeDatabase();

				// Confirmation is needed because saving deletes the existing route. Cancel closes
				// the dialog and changes nothing.
				if (items.size() > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setMessage(context.getString(R.string.your_route_will_deleted));
					dialog.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onDownloadResult(item);
						}
					});
					dialog.setNegativeButton (context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					dialog.show();
				} else {
					// With no stored route there is nothing to lose, so the download is saved
					// right away.
					onDownloadResult(item);
				}
			}
		});

		return convertView;
	}
}
