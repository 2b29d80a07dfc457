/*
 * Shows a form where latitude and longitude are each typed into two number fields, one for the
 * integer part and one for the fractional part. When the search button is pressed, it joins each
 * pair into a decimal value and stores the point as a user point in UserTable under a random
 * server id. It then resets the saved map latitude, longitude and zoom to 0, returns the
 * coordinates and id to the owning SearchActivity, and finishes that activity. The attached
 * activity must be a SearchActivity, since onAttach casts it, and onPause hides its keyboard.
 * Analytics events are sent when the view is created and when search is pressed.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment {

	/**
	 * Kept across onCreateView calls so that an earlier inflation can still be returned if a new
	 * inflation fails.
	 */
	View view = null;
	SearchActivity activity;
	final String logTag = "SearchCoordinates";
	com.google.analytics.tracking.android.EasyTracker tracker;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(logTag, "onAttach");
		this.activity = (SearchActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		Log.d(logTag, "onCreateView");
		
		// A view still attached to an old parent is detached first, because a view can have only
		// one parent.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		try {
			view = inflater.inflate(R.layout.search_coordinates, viewGroup, false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}
		
		tracker = com.google.analytics.tracking.android.EasyTracker.getInstance(activity);
		// This event is sent on every onCreateView, so each return to the fragment counts as
		// another load.
		tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "coordinates search", "loads", null).build());	

		if (view != null) {
			
 			final EditText latitudeStart1 = (EditText) view.findViewById(R.id.search_coordinates_latitude_start1);
			final EditText latitudeEnd1 = (EditText) view.findViewById(R.id.search_coordinates_latitude_end1);
			final EditText longitudeStart1 = (EditText) view.findViewById(R.id.search_coordinates_longitude_start1);
			final EditText longitudeEnd1 = (EditText) view.findViewById(R.id.search_coordinates_longitude_end1);
			
			Button searchButton = (Button) view.findViewById(R.id.search_coordinates_search);
			ColorsManager colorManager = new ColorsManager(activity);
			// The button's background takes the title colour from ColorsManager.
			searchButton.setBackgroundColor(colorManager.getTitleColor());
						
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
				
					tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "coordinates search", "search press", null).build());
	
					// each coordinate is typed as integer and fractional parts
					double latitudeValue;
					double longitudeValue;
					try {
						// An empty part still parses: "12" with an empty fractional field gives
						// "12." and 12.0, and an empty integer field with "5" gives ".5" and 0.5.
						latitudeValue = Float.valueOf(latitudeStart1.getText().toString() + "." + latitudeEnd1.getText().toString());
						// The joined text goes through Float, so precision is limited to about seven
						// digits, e.g. "12" and "345678" become roughly 12.345678.
						longitudeValue = Float.valueOf(longitudeStart1.getText().toString() + "." + longitudeEnd1.getText().toString());
					} catch (NumberFormatException e) {
						// Both parts of a coordinate empty, a lone sign or a sign in the fractional part give
						// no number, so the form stays as typed.
						return;
					}
					
					UserTable userTableDb = new UserTable(activity);
					ContentValues values = new ContentValues();
					
					Random rand = new Random();
					// This can be any int, including negative values; it is passed back as a
					// string in search_server_id so the caller can identify the inserted row.
					int randomSID = rand.nextInt();
					
					values.put("server_id", randomSID);
					// The name is the two values joined by a comma and a space, each printed as a
					// double widened from a float, so it may show more digits than were typed.
					values.put("name", latitudeValue + ", "  + longitudeValue);
					values.put("country", "");
					values.put("city", "");
					values.put("address", "");
					values.put("icon_url", "");
					values.put("latitude", latitudeValue);
					values.put("longitude", longitudeValue);
					values.put("more_info_url", "");
					values.put("favorite", 0);
					values.put("user_point", 1);
					values.put("description", "");

					userTableDb.insert(values);
					// The database is closed right after the single insert.
					userTableDb.closeDatabase();
					
					MyPreferencesManager prefManager = new MyPreferencesManager(activity);
					prefManager.saveFloatPreferences("last_latitude", 0);
					prefManager.saveFloatPreferences("last_longitude", 0);
					// The stored last map position and zoom are reset to 0 before the result is
					// returned.
					prefManager.saveIntPreferences("last_zoom", 0);
					
					Intent resultIntent = new Intent();
					
					resultIntent.putExtra("latitude", latitudeValue); // set the lat
					resultIntent.putExtra("longitude", longitudeValue); // and lng results
					// Unlike the list adapters, this result carries no name extra, only the
					// coordinates and the id.
					resultIntent.putExtra("search_server_id", String.valueOf(randomSID));
					
					activity.setResult(Activity.RESULT_OK, resultIntent);

					activity.finish();
				}
			});
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard, which the EditText fields may have opened, whenever the
		// fragment pauses.
		activity.hideKeyboard();
	}
}
