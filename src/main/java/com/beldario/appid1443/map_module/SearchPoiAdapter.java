/*
 * Renders search results of two kinds, each held as a string map: a row with a map_name is a
 * category, and any other row is a point of interest. A POI row shows its bold name, the title of
 * the map it belongs to, its distance in kilometres (or in miles for US and GB locales) and a
 * favourite icon. Tapping a POI row returns its coordinates, name and server_id to SearchActivity,
 * resets the saved map position and zoom to 0, and finishes the activity. A category row shows
 * only its name, and tapping it opens that map through IntentChooser. The map title is looked up
 * in the database while each POI row is drawn, and analytics events record which kind of row was
 * tapped.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter {
	
	final String logTag = "SearchPoiAdapter";
	
	SparseArray<HashMap<String, String>> items;
	/**
	 * Used only for the POI map-title lookup; it is opened and closed within a single getView
	 * call.
	 */
	DbManager mapDb;
	DbManager mainMenuDb;
	Context context;
	/**
	 * The database file name comes from Settings and is shared by both lookup tables.
	 */
	String dbFileName = "";
	com.google.analytics.tracking.android.EasyTracker tracker;
	
	TextView titleView;
	TextView citeView;
	TextView typeView;
	ImageView favoriteIcon;
	
	StateListDrawable stateBackground;
	ShapeDrawable normalShape;
	ShapeDrawable pressedShape;
	ShapeDrawable focusedShape;
	
	public SearchPoiAdapter(Context context, SparseArray<HashMap<String, String>> items) {

		this.items = items;
		
		this.context = context;
		
		// One tracker instance is fetched at construction and used by every click listener.
		tracker = com.google.analytics.tracking.android.EasyTracker.getInstance(this.context);
		
		Settings appSettings = new Settings();
		dbFileName = appSettings.getDbFileName(context);
       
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
			// Inflated with no parent, so layout_ attributes on the root element of the row layout
			// are ignored.
			view = inflater.inflate(R.layout.search_poi_item, null);
		}
		
		// Rebuilt for each row; the empty state set is added last because the first matching state
		// wins, which makes white the default.
		stateBackground = new StateListDrawable();
	    pressedShape = new ShapeDrawable(new RectShape());
	    pressedShape.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
	    stateBackground.addState(new int[] { android.R.attr.state_pressed }, pressedShape);
	    focusedShape = new ShapeDrawable(new RectShape());
	    focusedShape.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
	    stateBackground.addState(new int[] { android.R.attr.state_focused }, focusedShape);
	    normalShape = new ShapeDrawable(new RectShape());
	    normalShape.getPaint().setColor(Color.WHITE);
	    stateBackground.addState(new int[] { }, normalShape);
	    
	    view.setBackgroundDrawable(stateBackground);
	    
		// get the views of the row
		titleView = (TextView) view.findViewById(R.id.search_poi_title);
		citeView = (TextView) view.findViewById(R.id.search_poi_cite);
		typeView = (TextView) view.findViewById(R.id.search_poi_type);
		// These view fields are overwritten on every call and refer only to the row drawn last.
		favoriteIcon = (ImageView) view.findViewById(R.id.search_poi_favorite);
		
		HashMap<String, String> item = items.get(index);
		
		// A position with no entry returns the view without filling it or setting a listener.
		if (item != null) {
		
			String objectMapName = item.get("map_name");
			
			if (objectMapName == null) { // search by poi
				
				mapDb = new MapList(context, dbFileName);
				
				ColorsManager colorManager = new ColorsManager(context);
				
				// When the MapList table exists, the map name comes from it by map_id; otherwise,
				// the same map_id is matched against button_id in MainMenu and that row's title is
				// used.
				if (mapDb.isTableExists()) {
				
					Log.d(logTag, "mapId= " + item.get("map_id"));
					
					SparseArray<HashMap<String, String>> mapsInfo = null;
					
					String[] tableFieldsMap = {"map_name"};
					mapsInfo = mapDb.select(tableFieldsMap, "map_id=?", new String[]{item.get("map_id")}, null, null, null, null);
					
					mapDb.closeDatabase();
					
					// Only the first matching row is used; when nothing matches, the type label is
					// hidden.
					if (mapsInfo != null && mapsInfo.size() > 0) {
						
						String mapName = mapsInfo.get(0).get("map_name");
						
						typeView.setText(mapName);
						typeView.setTextColor(colorManager.getTitleColor());
						typeView.setVisibility(View.VISIBLE);
					} else {
						typeView.setVisibility(View.GONE);
					}
				
				} else {
					mainMenuDb = new MainMenu(context, dbFileName);
					
					SparseArray<HashMap<String, String>> mapsInfo = null;
					
					String[] tableFieldsMap = {"title"};
					mapsInfo = mainMenuDb.select(tableFieldsMap, "button_id=?", new String[]{item.get("map_id")}, null, null, null, null);
					
					mainMenuDb.closeDatabase();
					
					if (mapsInfo != null && mapsInfo.size() > 0) {
						
						String mapName = mapsInfo.get(0).get("title");
						
						typeView.setText(mapName);
						typeView.setTextColor(colorManager.getTitleColor());
						typeView.setVisibility(View.VISIBLE);
					} else {
						typeView.setVisibility(View.GONE);
					}
				}
	
				Object objectName = item.get("name");
	
				if (objectName != null) {
					titleView.setText(objectName.toString());
					// The size and typeface are set on every call because category rows change
					// them to 20 and the plain typeface.
					titleView.setTextSize(16);
					titleView.setTypeface(Typeface.DEFAULT_BOLD);
				}
				
				Object objectDistance = item.get("distance");
	
				// The distance is a numeric string treated as kilometres; an absent or empty value
				// blanks the text, while any other non-numeric text makes parseFloat throw.
				if (objectDistance != null && !objectDistance.toString().equals("")) {
					
					float distance = Float.parseFloat(objectDistance.toString());
					
					citeView.setVisibility(View.VISIBLE);
	
					if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
						// For example, 3.2 becomes about 1.99 and is shown with the miles label.
						distance = (float) (distance / 1.609344);
						citeView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_mills));
					} else {
						citeView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
					}
				
				} else {
					citeView.setText("");
				}
				
				String userPoint = item.get("favorite");
				
				// Only the value 1 shows the icon; a non-numeric string makes Integer.valueOf
				// throw.
				if (userPoint != null && !userPoint.equals("") && Integer.valueOf(userPoint) == 1) {
					favoriteIcon.setVisibility(View.VISIBLE);
				} else {
					favoriteIcon.setVisibility(View.GONE);
				}
				
				// get the values of the latitude & longitude of the given POI
	
				double latitude = Double.valueOf(item.get("latitude"));
	
				// Both coordinates must be present and numeric, because Double.valueOf throws
				// otherwise.
				double longitude = Double.valueOf(item.get("longitude"));
	
				// return the tapped object to the search activity
	
				final double latitudeItem = latitude;
				final double longitudeItem = longitude;
				// These final copies let the anonymous listener capture this row's values.
				final Object objectNameItem = objectName;
				final HashMap<String, String> itemItem = item;
			
				view.setOnClickListener(new View.OnClickListener() {
								
					public void onClick(View view) {
						
						tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", "finish search object", null).build());	
		
						Intent returnIntent = new Intent();
						
						returnIntent.putExtra("latitude", latitudeItem); // set the lat
						returnIntent.putExtra("longitude", longitudeItem); // and lng results
						// objectName may be null when "name" is absent; then the name extra is null.
						returnIntent.putExtra("name", objectNameItem != null ? objectNameItem.toString() : null);
						returnIntent.putExtra("search_server_id", itemItem.get("server_id"));
						
						SearchActivity parentActivity = (SearchActivity) context;
						parentActivity.setResult(Activity.RESULT_OK, returnIntent);
						
						MyPreferencesManager prefManager = new MyPreferencesManager(context);
						prefManager.saveFloatPreferences("last_latitude", 0);
						prefManager.saveFloatPreferences("last_longitude", 0);
						// The stored last map position and zoom are reset to 0 before the activity
						// finishes.
						prefManager.saveIntPreferences("last_zoom", 0);
						
						parentActivity.finish();
					}
				});
			} else {
				
				// Category rows reuse the same views, with a larger plain title, and hide the
				// distance, map-title and favourite views.
				titleView.setText(objectMapName);
				titleView.setTextSize(20);
				titleView.setTypeface(Typeface.DEFAULT);
				
				citeView.setVisibility(View.GONE);
				typeView.setVisibility(View.GONE);
				favoriteIcon.setVisibility(View.GONE);
				
				final HashMap<String, String> itemItem = item;
				final String mapName = objectMapName;
				
				// the item is a category: open its map
				view.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						
						tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", "finish search category", null).build());	

						// IntentChooser is given the "map" type, the category's map_id and its
						// name.
						new IntentChooser(context, "map", itemItem.get("map_id"), mapName);
					}
				});

			}
		}
	
		return view;
	}
}
