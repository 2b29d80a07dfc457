package com.beldario.appid1443.map_module;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {
	
	MyPreferencesManager preferences;	
	
	public MapHelper(){
		
	}
	
	public MapHelper(MyPreferencesManager preferences){
		this.preferences = preferences;
	}
	
	/**
	 * Parse string latitude value to the double format
	 * @param hashTmp Map item
	 * @return latitude, or 0 if it is missing or not a number
	 */
	protected double parseLatitude(HashMap<String, String> hashTmp){
		double lat = 0;
		if (hashTmp != null){	
			String tmp = hashTmp.get("latitude");
			if (tmp != null){
				try {
					lat = Double.parseDouble(tmp);
				} catch (NumberFormatException e) {
				}
			}
		}
		return lat;
	}
	
	/**
	 * Parse string longitude value to the double format
	 * @param hashTmp Map item
	 * @return longitude, or 0 if it is missing or not a number
	 */
	protected double parseLongitude(HashMap<String, String> hashTmp){
		double lng = 0;
		if (hashTmp != null){	
			String tmp = hashTmp.get("longitude");
			if (tmp != null){
				try {
					lng = Double.parseDouble(tmp);
				} catch (NumberFormatException e) {
				}
			}
		}
		return lng;
	}
	
	/**
	 * Load name of the map(city) by marker server Id
	 * @param context Application Context
	 * @param maId Marker Server Id
	 * @return map name, or an empty string if it is not found
	 */
	public String getMapName(Context context, String maId){
		// Stays empty when the id is null or empty, or when no marker or map row matches.
		String tmp = "";
		Settings settings = new Settings();
		String dbFileName = settings.getDbFileName(context);		

		String mapId;
		MarkersTable markerDb = new MarkersTable(context, dbFileName);

		String where ="server_id=?";
		String params [] = {maId};
		if (maId != null && !maId.equals("")){
			// A marker with several matching rows gives the name of the first one.
			SparseArray<HashMap<String, String>> item = markerDb.select(new String[] {"map_id"}, where, params);
			if (item.size()>0){
				mapId = item.get(0).get("map_id");
				// A null map_id here would throw, since only the empty string is checked.
				if (!mapId.equals("")){
					MapList mapListDb = new MapList(context, dbFileName);
					String columns []  = {"map_name"};
					where ="map_id=?";
					params = new String[1];
					params[0] = mapId;
					// Without a map list table the name stays empty, but the database is still
					// closed.
					if (mapListDb.isTableExists()){
						SparseArray<HashMap<String, String>> mapList = mapListDb.select(columns, where, params, null, null, null, null);
						if (mapList.size()>0){
							tmp = mapList.get(0).get("map_name");
						}
					}
					mapListDb.closeDatabase();
				}
			}
		}
		// Closed on every path, including when no query was run.
		markerDb.closeDatabase();
		return tmp;
	}
	
	/**
	 * Wraps markers with their distance from the user location and sorts them
	 * using the sort type stored in preferences
	 * @param userLocation Location to measure distances from, may be null
	 * @param listMarkers Markers list to sort
	 * @return sorted markers, or null if listMarkers is null
	 */
	public SortableMarker[] sortItems(Location userLocation, SparseArray<HashMap<String, String>> listMarkers){
		SortableMarker[] sortedResult = null;
		// Set from the list size under 300 but not read afterwards.
		int INITIAL_SIZE = 0;
		// With no preferences the sort type stays 0.
		int sortType = 0;

		if (this.preferences != null){
			sortType = this.preferences.loadIntPreferences("maplist_sort_type");
			Log.d("MapHelper", "sortType = " + sortType);
		}

		if (listMarkers == null){
			sortedResult = null;
		}
		else{		
			if (listMarkers.size() < 300){
				INITIAL_SIZE = listMarkers.size();
			}
			sortedResult = new SortableMarker[listMarkers.size()];		
			// Sort mode is a static field, so it applies to every SortableMarker being compared,
			// not just this array.
			SortableMarker.sortMode = sortType;
			for (int i=0; i < listMarkers.size(); i++){
				HashMap<String, String> hashTmp = listMarkers.get(i);
				Location markLocation = new Location("itemLocation");
				// Parsed as double; a missing or non-numeric value gives 0.
				markLocation.setLatitude(parseLatitude(hashTmp));
				markLocation.setLongitude(parseLongitude(hashTmp));
				float distance = 0;
				// Distance is in kilometres: 2500 m gives 2.5. With no user location every marker
				// gets 0.
				if (userLocation != null)
					distance = userLocation.distanceTo(markLocation)/1000;
				
				boolean recommended = false;
				String recommendedStr = hashTmp.get("recommended");
				// Only the exact string "1" counts as recommended.
				if (recommendedStr != null)
					recommended = recommendedStr.equals("1");
				
				sortedResult[i] = new SortableMarker(hashTmp, distance, recommended);			
	        }

	        // Reverse order turns the markers' natural order into descending order.
	        Arrays.sort(sortedResult, Collections.reverseOrder());
		}
		return sortedResult;
	}	

	/**
	 * Whether the screen is in landscape orientation, where gallery pictures are cropped to fill
	 * the wide frame.
	 */
	public static boolean osfLat(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
