/*
 * Lists map categories by name. A tap reloads the map in place when the host is an
 * EasyMapActivity; from any other host, it logs an analytics event and opens the map through
 * IntentChooser. easyMapMode is fixed at construction and decides how EasyMapActivity reloads.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter {

	final String logTag = "SearchPoiCategories";
	
	SparseArray<HashMap<String, String>> items;
	Context context;
	/**
	 * Chooses, in onMapSelected, between loading the category's points into the current map and
	 * switching the activity's mapId and refreshing its data.
	 */
	boolean easyMapMode;
	
	TextView titleView;
	
	public SearchPoiCategoriesAdapter(Context context, SparseArray<HashMap<String, String>> items, boolean easyMapMode) {

		this.items = items;
		
		this.context = context;
		
		this.easyMapMode = easyMapMode;
       
	}
	
	public int getCount() {
		
		return items.size();
	}

	public Object getItem(int index) {
		
		return null;
	}

	public long getItemId(int index) {
		
		return 0;
	}

	public View getView(int index, View view, ViewGroup viewGroup) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = inflater.inflate(R.layout.search_poi_categories_item, viewGroup, false);
		}
    
		// This field is overwritten on each call and refers to the row drawn last.
		titleView = (TextView) view.findViewById(R.id.search_poi_categories_item_title);
		
		final HashMap<String, String> item = items.get(index);

		Object objectName = item.get("map_name");

		// A row without "map_name" gets an empty title and does nothing on tap outside
		// EasyMapActivity.
		titleView.setText(objectName != null ? objectName.toString() : "");
		
		// open the tapped category
		final Object objectNameItem = objectName;
											
		view.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View view) {
		
				// Read at tap time from the captured row map; it is null if the row has no map_id.
				String mapId = item.get("map_id");
				
				// The host type is checked on every tap, so the same adapter works both in
				// EasyMapActivity and elsewhere.
				if (context instanceof EasyMapActivity) {
					onMapSelected(mapId);
				} else {
					com.google.analytics.tracking.android.EasyTracker tracker = com.google.analytics.tracking.android.EasyTracker.getInstance(context);
					// The event label is the category's map_name, which may be null.
					tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search_category", "button_press", (String)item.get("map_name"), null).build());
		
					if (objectNameItem != null) {
						new IntentChooser(context, "map", mapId, objectNameItem.toString());
					}
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Only called when the context is an EasyMapActivity; easyMapMode chooses between loadPoints
	 * with updateMap, or setting mapId and refreshMapData.
	 */
	final void onMapSelected(String mapId) {
		Log.d(logTag, "mapId = " + mapId);
		EasyMapActivity easyMapActivity = (EasyMapActivity) this.context;
		if (easyMapActivity != null) {
			// The search bar is closed before the map is reloaded.
			easyMapActivity.closeSearchBar();
			if (easyMapMode) {
				easyMapActivity.loadPoints(mapId);
				easyMapActivity.updateMap();
			} else {
				// The new id is stored on the activity first, and only then does refreshMapData
				// run.
				easyMapActivity.mapId = mapId;
				easyMapActivity.refreshMapData();
			}
		}
	}
}
