/*
 * List-mode map activity that loads a map's points from the local databases and shows them in a
 * list sorted by distance from the user. loadPoints fills mapItems for one server id, a name
 * search or the whole map. onLocationResult sorts those items by the reported location and
 * installs a new MarkersAdapter, and onResume re-sorts the same items against the last stored
 * location. mapItems, lastLocation and adapter are the state these callbacks share.
 */
package com.beldario.appid1443.map_module;

import android.location.Location;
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
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;

import java.util.HashMap;

public class MapActivity extends BaseMapActivity {
	final String tag = "MapActivity";
	final public String sortMode = "Normal";

	protected MarkersAdapter adapter;

	/**
	 * Last user location. We use in refresh list after resume activity
	 */
	private Location lastLocation;

	public String searchText = null;

	/**
	 * Sets the mode field inherited from BaseMapActivity.
	 */
	public MapActivity() {
		mapType = "Normal";
	}

	@Override
	protected BaseAdapter getListAdapter() {
		// Stays null until the first location result that arrives while points are loaded.
		return adapter;
	}

	@Override
	protected void onLocationResult(Location location,
			CircleView circleAccuracy, CircleSmallView circleRadiusMeters) {
		// Stored before the emptiness check, so onResume always sorts against the newest fix.
		this.lastLocation = location;
		Log.d(tag, "data.size()= "+mapItems.size());
		// With no points, any previous adapter and the button state are left unchanged.
		if(mapItems != null && mapItems.size() > 0) {
			hideButtons();
			showRouteButton(1);
			adapter = new MarkersAdapter(MapActivity.this, pointSorter.sortItems(location, mapItems), circleAccuracy, circleRadiusMeters);
			if(listView != null) {
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void setActionBarTitle() {
	}

	@Override
	protected void initMapView(HashMap<String, String> mapData, RelativeLayout clickableLayer, View snippetView, GoogleMap googleMap) {
		if(mapController != null) {
			mapController.showMapListInfo(mapData, clickableLayer, snippetView, googleMap);
		}
	}
	
	@Override
	protected void initLayout() {
		if(mapController != null) {
			mapController.hideInfoWindow();
		}
	}

	/**
	 * Load map points from the local database. Points are filtered by server id
	 * or by search text when one of them is set
	 * @return SparseArray<HashMap<String, String>> - loaded points
	 */
	@Override
	protected SparseArray<HashMap<String, String>> loadPoints() {
		// Non-empty searchText turns on search mode and shows the query bar filled with it; null
		// or "" hides the bar.
		boolean isSearchMode = false;
		if(this.searchText != null && !this.searchText.equals("")) {
			isSearchMode = true;
			if(queryText != null && queryLayout != null) {
				queryText.setText(this.searchText);
				queryLayout.setVisibility(View.VISIBLE);
				queryLayout.bringToFront();
			}
		} else {
			if(queryLayout != null) {
				queryLayout.setVisibility(View.GONE);
			}
		}

		// A version above 1 makes the server-id fallback also read descriptionAuthor, website, the
		// ratings and author; the other queries always use columns.
		DbManager versionTable = new VersionTable(this, mainDbFileName);
		int databaseVersion = 0;
		if(versionTable.isTableExists()) {
			SparseArray<HashMap<String, String>> versionSelectList = versionTable.select(new String[] {"sqlite"});
			if(versionSelectList != null && versionSelectList.size() != 0) {
				databaseVersion = Integer.valueOf(versionSelectList.get(0).get("sqlite"));
			}
		}
		versionTable.closeDatabase();

		String[] cursorRow;
		if(databaseVersion > 1) {
			cursorRow = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "descriptionAuthor", "website", "ratingPlus", "ratingMinus", "author"};
		} else {
			cursorRow = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name"};
		}
		DbManager dbManager = new MarkersTable(this, mainDbFileName);
		DbManager dbManager2 = new UserTable(this);

		String[] columns = {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "recommended"};
		// A server id takes precedence over search text: the user table is tried first, the
		// markers table only when it has no row with that id, and this path ignores mapId.
		if(serverId != null) {
			mapItems = dbManager2.select(columns, "server_id=?", new String[]{serverId}, null, null, "id", null);

			if(mapItems.size() == 0) {
				mapItems = dbManager.select(cursorRow, "server_id=?", new String[]{serverId}, null, null, "id", null);
			}
		} else if(isSearchMode) {
			// For "cafe" the patterns are "%cafe%" and "%Cafe%", so either case of the first
			// letter matches; a one-letter text gives substring(1) as "".
			String searchTextUp = this.searchText.substring(0, 1).toUpperCase() + this.searchText.substring(1);
			mapItems = dbManager.select(columns, "map_id=? AND (name LIKE ? OR name LIKE ?)", new String[] {mapId, "%"+this.searchText+"%", "%"+searchTextUp+"%"}, null, null, "id", null);
		} else {
			mapItems = dbManager.select(columns, "map_id=?", new String[]{mapId}, null, null, "id", null);
		}

		// Both tables are closed before returning; mapItems also stays in the field for onResume.
		dbManager.closeDatabase();
		dbManager2.closeDatabase();

		return mapItems;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_listview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rez;

		switch (item.getItemId()) {
			// The search action opens the input dialog; every other item goes to the base class.
			case R.id.map_favorite_list_action_bar_search:
				super.showInputDialog();
				rez = true;
				break;

			default:
				rez = super.onOptionsItemSelected(item);
		}

		return rez;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		// The adapter is created only after lastLocation is set, so here the list is re-sorted
		// against a real fix without reloading the database.
		if (adapter != null) {
			logger.info("Refresh ListView");
			adapter.setMarkers(pointSorter.sortItems(lastLocation, mapItems));
		}
	}

}
