/*
 * Map screen for favorite markers that adds a sorted list, routing and a first-run tip on top of
 * BaseMapActivity. loadPoints reads favorite rows into mapItems. onLocationResult keeps the last
 * location and builds a FavoriteMarkersAdapter with the items sorted against it, and both onResume
 * and a successful result for request 5444 re-sort that adapter. A result for request 174 passes
 * routing data to offlineMapFragment, which is asked to build a route once its map is ready.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.TipTabActivity;
import com.beldario.appid1443.map_module.route.RouteActivity;

import java.util.HashMap;

public class FavoriteMapActivity extends BaseMapActivity{  
	
	/**
	 * Request code matched in onActivityResult to re-sort the list after a child screen returns
	 * RESULT_OK.
	 */
	public final int requestCode = 5444;
	final String screenTag = "FavoriteMapActivity";
	public final String editMode = "Editable";
	/**
	 * Last location from onLocationResult. It stays null until the first fix and is reused for
	 * every later re-sort.
	 */
	private Location lastLocation;
	private FavoriteMarkersAdapter markerAdapter;

	public FavoriteMapActivity() {
		// Sets the inherited marker mode before any lifecycle method runs.
		mapType = "Editable";
	}
	
	@Override
	protected SparseArray<HashMap<String, String>> loadPoints() {
		DbManager dbManager = new UserTable(FavoriteMapActivity.this);
		String selection = "favorite=?";
		String[] selectionArgs = new String[] { "1" };
		// The rows are stored in the shared mapItems field as well as returned, so later re-sorts
		// work on them.
		mapItems = dbManager.select(new String[] {
				"latitude", "longitude",
				"name", "icon_url",
				"server_id", "more_info_url",
				"favorite", "id",
				"map_id", "map_name", "description" },
				selection, selectionArgs, null, null, "id", null);
		dbManager.closeDatabase();
		return mapItems;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FavoriteMapActivity", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		if (requestCode == this.requestCode) {
			if (resultCode == RESULT_OK) {
				markerAdapter.setItems(pointSorter.sortItems(lastLocation, mapItems));
			}
		}
		if (requestCode == 174) {
			if (resultCode == RESULT_OK) {
				if (offlineMapFragment != null) {
					// A final copy lets the anonymous thread read the extras.
					final Intent intent = data;
					offlineMapFragment.loadGraph(data
							.getStringExtra("routingType"));
					// Ждём готовности карты не дольше 7 секунд, затем строим маршрут
					new Thread() {
						int count = 0;

						@Override
						public void run() {
							while (true) {
								if (offlineMapFragment.isGraphReady())
									break;
								// After the seventh one-second wait, the loop exits even if the
								// map is not ready, and the route is still requested. An interrupt
								// ends the thread without building a route.
								if (count == 7)
									break;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
								count++;
							}
							// Any missing coordinate extra defaults to 0.
							offlineMapFragment.startRouting(
									intent.getDoubleExtra("startLat", 0),
									intent.getDoubleExtra("startLng", 0),
									intent.getDoubleExtra("endLat", 0),
									intent.getDoubleExtra("endLng", 0));
						}
					}.start();
				}
			}
		}
	}

	@Override
	protected BaseAdapter getListAdapter() {
		// Null until onLocationResult has built an adapter.
		return markerAdapter;
	}
	
	@Override
	protected void onLocationResult(Location location,
			CircleView circleView, CircleSmallView circleSmallView) {
		lastLocation = location;
		Log.d("FavoriteMapActivity", "data.size()= " + (mapItems != null ? mapItems.size() : 0));
		// With no favorites, no adapter is built and the route button is not shown.
		if (mapItems != null && mapItems.size() > 0) {
			hideButtons();
			showRouteButton(1);
			markerAdapter = new FavoriteMarkersAdapter(FavoriteMapActivity.this,
					pointSorter.sortItems(location, mapItems));
			// The adapter is attached only if the list view already exists; otherwise it is just
			// kept for getListAdapter.
			if (listView != null)
				listView.setAdapter(markerAdapter);
		}
	}

	@Override
	protected void initMapView(HashMap<String, String> favoriteMapDetail, RelativeLayout listTabActivityContainer, View buttonsContainer, GoogleMap googleMap) {
		// Both init methods do nothing when mapController is null.
		if(mapController!=null)
			mapController.showMapListInfo(favoriteMapDetail, listTabActivityContainer, buttonsContainer, googleMap);
	}

	@Override
	protected void initLayout() {
		if(mapController!=null)
			mapController.hideInfoWindow();
	}

	@Override
	public void setActionBarTitle() {
		String title = getString(R.string.default_favorite);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// Nothing happens when the activity has no support action bar.
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshVisibleFragments();
		setActionBarTitle();
	}

	private void refreshVisibleFragments() {
		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
				this);
		int tabTip = myPreferencesManager.loadIntPreferences("tip_tab_key_map");
		// A stored value of 0 opens TipTabActivity with tip_key 2 on top of the map.
		if (tabTip == 0) {
			Intent tipActivityIntent = new Intent(this, TipTabActivity.class);
			tipActivityIntent.putExtra("tip_key", 2);
			startActivity(tipActivityIntent);
		}
	}
	
	//========================================= Меню =====================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// On API 11 and up, a delegate gets the item first; if it handles it, the switch is
		// skipped and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && supportDelegate != null) {
			boolean isProcessed = supportDelegate.onOptionsItemSelected(item);
			if (isProcessed)
				return result;
		}
		switch (item.getItemId()) {
		case R.id.favorite_route:
			easyTracker.send(MapBuilder.createEvent("favorites", "routes action bar", "loads", null).build());
			Intent routeIntent = new Intent(FavoriteMapActivity.this, RouteActivity.class);
			startActivity(routeIntent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(screenTag, "onResume");
		// Re-sorts mapItems against lastLocation on every resume once an adapter exists. mapItems
		// itself is not reloaded here.
		if(markerAdapter != null)
			markerAdapter.setItems(pointSorter.sortItems(lastLocation, mapItems));
	}
}
