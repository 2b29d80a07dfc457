/*
 * Lists stored search history rows, each a map of column names to string values. Each row shows
 * the stored name and, when the current position is known, the distance to it in kilometres, or in
 * miles for US and GB locales. Each row gets a background that turns Lavender when pressed or
 * focused and stays white otherwise. Tapping a row returns its coordinates, name and stored
 * server_id to the hosting SearchActivity. It then resets the saved map latitude, longitude and
 * zoom to 0 and finishes the activity, without writing anything to the database.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchHistoryAdapter extends BaseAdapter {
	
	SparseArray<HashMap<String, String>> items;
	Context context;
	Location itemLocation;
	Location currentLocation;
	/**
	 * This field is shared across getView calls; it stays 0 when there is no current position,
	 * which leaves the distance text blank.
	 */
	float distanceKm;
	TextView titleView;
	TextView coordinateView;
	LinearLayout itemLayout;
	
	StateListDrawable stateBackground;
	ShapeDrawable normalShape;
	ShapeDrawable pressedShape;
	ShapeDrawable focusedShape;
	
	public SearchHistoryAdapter(Context context, SparseArray<HashMap<String, String>> items, LocationTracker location) {

		this.items = items;
		
		this.context = context;		
		
		// The position is taken once from the tracker passed in; a null result leaves every
		// distance blank.
		currentLocation = location.getCurrentLocation();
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
			// The address-search row layout is reused, so the same view ids serve here.
			view = inflater.inflate(R.layout.search_by_address_adapter, viewGroup, false);
		}
		
		
		// A new StateListDrawable is built for each row; states are matched in the order they are
		// added, so the empty state set must come last as the catch-all white default.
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
	    
		// get reference to the row
		final HashMap<String, String> item = items.get(index);

		// The latitude and longitude columns must be present and numeric, because Double.valueOf
		// throws on a missing or unparsable value.
		final double latitude = Double.valueOf(item.get("latitude"));
		final double longitude = Double.valueOf(item.get("longitude"));
		
		coordinateView = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);
		itemLocation = new Location("location");
		itemLocation.setLatitude(latitude);
	    itemLocation.setLongitude(longitude);
		
		if (currentLocation != null) {

			distanceKm = itemLocation.distanceTo(currentLocation);
			// This converts metres to kilometres; for example, 800 m gives 0.8.
			distanceKm = distanceKm / 1000;
		}
		
		if (distanceKm != 0) {
			if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
				// For example, 0.8 km divided by 1.609344 is about 0.50 miles.
				float distanceMills = (float) (distanceKm / 1.609344);
				coordinateView.setText(String.format("%.2f", distanceMills) + " " + context.getString(R.string.default_mills));
			} else {
				coordinateView.setText(String.format("%.2f", distanceKm) + " " + context.getString(R.string.default_kilometers));
			}
		} else {
			coordinateView.setText("");
		}
		
		titleView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
		titleView.setText(item.get("name"));
		
		itemLayout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);
		// return the tapped point to the search activity
		itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent returnIntent = new Intent();
				
				returnIntent.putExtra("latitude", latitude); // set the lat
				returnIntent.putExtra("longitude", longitude); // and lng results
				returnIntent.putExtra("name", item.get("name"));
				// The stored server_id string is returned unchanged in the same search_server_id
				// extra that the other search screens fill.
				returnIntent.putExtra("search_server_id", item.get("server_id"));
				
				SearchActivity parentActivity = (SearchActivity) context;
				// The result is set before the preferences are reset, and the activity finishes
				// only after both steps.
				parentActivity.setResult(Activity.RESULT_OK, returnIntent);
				
				MyPreferencesManager prefManager = new MyPreferencesManager(context);
				prefManager.saveFloatPreferences("last_latitude", 0);
				prefManager.saveFloatPreferences("last_longitude", 0);
				prefManager.saveIntPreferences("last_zoom", 0);
				
				parentActivity.finish();
			}
		});
		
		return view;
	}
}
