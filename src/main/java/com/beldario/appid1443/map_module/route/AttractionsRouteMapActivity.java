/*
 * Map screen for the attraction points of one map, with optional name search. loadPoints resolves
 * the map from the intent's type_id, queries its markers into mapItems and shows or hides the
 * query banner. When a location arrives, onLocationResult builds a FavoriteRouteAdapter over those
 * points sorted by distance and binds it to the list. onResume re-sorts the same points around the
 * last known location, so the order follows the user back to the screen.
 */
package com.beldario.appid1443.map_module.route;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.CircleSmallView;
import com.beldario.appid1443.map_module.CircleView;

import java.util.HashMap;

public class AttractionsRouteMapActivity extends BaseMapActivity {
    final String logTag2 = "AttractionsRouteMapA";
    public FavoriteRouteAdapter adapter;
    public final String editableType = "Editable";
    private Location lastLocation;
    public final boolean editable = true;
    public String searchQuery = null;

    public AttractionsRouteMapActivity() {
        // Marks the base activity as the editable kind; the value equals editableType.
        mapType = "Editable";
    }

    @Override
    protected BaseAdapter getListAdapter() {
        return adapter;
    }

    @Override
    protected void onLocationResult(Location location, CircleView circle, CircleSmallView circleBorder) {
        lastLocation = location;
        Log.d(logTag2, "data.size()= " + mapItems.size());

        if (mapItems != null && mapItems.size() > 0) {
            hideButtons();
            showRouteButton(1);
            adapter = new FavoriteRouteAdapter(AttractionsRouteMapActivity.this, pointSorter.sortItems(location, mapItems), easyTracker);

            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void initMapView(HashMap<String, String> item, RelativeLayout circleContainer, View circle, GoogleMap map) {
        if (mapController != null) {
            mapController.showFavoriteInfo(item);
        }
    }

    @Override
    protected void initLayout() {
       if (mapController != null) {
            mapController.hideInfoWindow();
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> loadPoints() {
        boolean isSearchVisible = false;

        // A non-empty searchQuery shows the banner with its text and switches the marker query
        // below to name matching.
        if (searchQuery != null && !searchQuery.equals("")) {

            if (queryText != null && queryLayout != null) {
                queryText.setText(searchQuery);
                queryLayout.setVisibility(View.VISIBLE);
                queryLayout.bringToFront();
            }
            isSearchVisible = true;
        } else {
            if (queryLayout != null) {
                queryLayout.setVisibility(View.GONE);
            }
        }

        // The first map row with this type_id supplies map_id. With no row, mapId stays empty.
        String typeIdStr = getIntent().getStringExtra("type_id");
        MapList mapTable = new MapList(AttractionsRouteMapActivity.this, mainDbFileName);
        SparseArray<HashMap<String, String>> mapItem = mapTable.select(new String[]{"map_id"}, "type_id=?",
                new String[]{typeIdStr});
        mapTable.closeDatabase();
        String mapId = "";

        if (mapItem.size() > 0) {
            HashMap<String, String> map = mapItem.get(0);
            mapId = map.get("map_id");
        }

        MarkersTable markersTable = new MarkersTable(AttractionsRouteMapActivity.this, mainDbFileName);
        String[] columnNames = new String[]{
                "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                "favorite", "id", "map_id", "map_name"};

        if (isSearchVisible) {
            // The two patterns cover the query as typed and with its first letter upper-cased. For
            // example, park gives %park% and %Park%. The non-empty check above guarantees that
            // substring(0, 1) has a character.
            String mSearchQuery = searchQuery.substring(0, 1).toUpperCase() + searchQuery.substring(1);

            mapItems = markersTable.select(columnNames, "map_id=? AND (name LIKE ? OR name LIKE ?)", new String[]{mapId,
                    "%" + searchQuery + "%",
                    "%" + mSearchQuery + "%"}, null, null, "id", null);

        } else {
            // Without a search, every marker of the map is loaded, ordered by id.
            mapItems = markersTable.select(columnNames, "map_id=?", new String[]{mapId}, null, null, "id", null);
        }

        markersTable.closeDatabase();
        return mapItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the list-view menu before delegating to the base class.
        inflater.inflate(R.menu.map_listview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map_favorite_list_action_bar_search:
                // The search item opens the base class input dialog. Other items go to the base
                // class.
                super.showInputDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag2, "onResume");

        // The adapter exists only after a location result, which also set lastLocation, so the
        // re-sort always has a location.
        if (adapter != null) {
            adapter.setMarkers(pointSorter.sortItems(lastLocation, mapItems));
        }
    }

    @Override
    public void setActionBarTitle() {
        // With a title extra, nothing is set here. Otherwise the default_favorite string is passed
        // to actionBar.a.
        String actionBarTitle = getIntent().getStringExtra("title");
        if (actionBarTitle == null) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.default_favorite));
            }
        }
    }
}
