/*
 * Fills one list row per GeoAddress with its address and, when a current position is known, its
 * distance from that position in kilometres, or in miles for US and GB locales. Tapping a row
 * stores the address as a user point in UserTable under a random server id. It then resets the
 * saved map latitude, longitude and zoom to 0 and returns the coordinates, address and that id to
 * the hosting SearchActivity, which it finishes. The context must therefore be a SearchActivity.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter {

	ArrayList<GeoAddress> items;
	Context context;
	String searchName;
	Location itemLocation;
	/**
	 * Read once in the constructor and never updated; when it is null, every row's distance text
	 * is blank.
	 */
	Location currentLocation;
	TextView titleView;
	TextView coordinateView;
	LinearLayout itemLayout;
	String query;
	
	public SearchByAddressAdapter(Context context, ArrayList<GeoAddress> items,
			String searchName, String query, LocationTracker location) {

		this.items = items;
		
		this.context = context;		
		
		this.searchName = searchName;
		this.query = query;
		
		// A new LocationTracker built on this context supplies the position, and it is read only
		// once, so distances are measured from where the device was when the adapter was created.
		LocationTracker gpsTracker = new LocationTracker(this.context, null);
		currentLocation = gpsTracker.getCurrentLocation();
	}
	
	public int getCount() {
		
		return items.size();
	}

	public Object getItem(int index) {
		
		// No item object is exposed; getView reads items directly by position.
		return null;
	}

	public long getItemId(int index) {
		
		return 0;
	}

	public View getView(int index, View view, ViewGroup viewGroup) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			// Row views are recycled, so the texts and the click listener below are set again on
			// every call to match the current item.
			view = inflater.inflate(R.layout.search_by_address_adapter, viewGroup, false);
		}

		final GeoAddress item = items.get(index);
		float distance = 0;
		
		itemLocation = new Location("location");
		itemLocation.setLatitude(item.getLatitude());
	    itemLocation.setLongitude(item.getLongitude());
		
		if (currentLocation != null) {
			// distanceTo gives metres, so dividing by 1000 gives kilometres; for example, 2500 m
			// becomes 2.5.
			distance = itemLocation.distanceTo(currentLocation) / 1000;
		}
		
		titleView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
		titleView.setText(item.getAddress());
		
		coordinateView = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);
		
		// The distance text is cleared when this branch is skipped, including for an item exactly
		// at the current position.
		if (distance != 0) {
			
			if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
				// There are 1.609344 km in a mile, so 2.5 km becomes about 1.55 miles;
				// String.format uses the default locale, so the decimal separator follows it.
				distance = (float) (distance / 1.609344);
				coordinateView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_mills));
			} else {
				coordinateView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
			}
		} else {
			coordinateView.setText("");
		}
		
		itemLayout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);
	
		// save the tapped address as a user point and return it to the search activity
		itemLayout.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View view) {
				
				// add user point
				UserTable userTableDb = new UserTable(context);
				ContentValues values = new ContentValues();
				
				Random rand = new Random();
				// nextInt can return any int, including negative values; the same value goes into
				// the result intent so the caller can match the inserted row.
				int randomSID = rand.nextInt();
				
				values.put("server_id", randomSID);
				values.put("name", searchName);
				values.put("country", "");
				values.put("city", "");
				values.put("address", item.getAddress());
				values.put("icon_url", "");
				values.put("latitude", item.getLatitude());
				values.put("longitude", item.getLongitude());
				values.put("more_info_url", "");
				values.put("favorite", 0);
				values.put("user_point", 1);
				values.put("description", "");

				userTableDb.insert(values);
				// The database is closed right after the single insert, so no handle is held past
				// the tap.
				userTableDb.closeDatabase();
				
				MyPreferencesManager prefManager = new MyPreferencesManager(context);
				prefManager.saveFloatPreferences("last_latitude", 0);
				prefManager.saveFloatPreferences("last_longitude", 0);
				// The stored last map position and zoom are reset to 0 before the result is
				// returned.
				prefManager.saveIntPreferences("last_zoom", 0);
				
				Intent resultIntent = new Intent();
				
				resultIntent.putExtra("latitude", item.getLatitude()); // set the lat
				resultIntent.putExtra("longitude", item.getLongitude()); // and lng results
				resultIntent.putExtra("name", item.getAddress()); // and address result
				resultIntent.putExtra("search_server_id", String.valueOf(randomSID));
				// This cast throws ClassCastException if the adapter was built with any context
				// other than a SearchActivity.
				SearchActivity parentActivity = (SearchActivity) context;
				parentActivity.setResult(Activity.RESULT_OK, resultIntent);
				parentActivity.finish();
			}
		});
		
		return view;
	}
}
