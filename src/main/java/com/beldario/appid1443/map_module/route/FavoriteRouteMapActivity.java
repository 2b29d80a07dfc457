/*
 * Map screen for the user's favorite points. loadPoints reads every favorite row from the user
 * table into mapItems. onLocationResult then builds a FavoriteRouteAdapter over them, sorted by
 * distance from the reported location, and binds it to the list. onResume re-sorts the same points
 * around the last location whenever the screen returns.
 */
package com.beldario.appid1443.map_module.route;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.CircleSmallView;
import com.beldario.appid1443.map_module.CircleView;

import java.util.HashMap;

public class FavoriteRouteMapActivity extends BaseMapActivity {
    final String logTag3 = "FavoriteRouteMapAc-ty";
    public final String editableType = "Editable";
    private Location lastLocation;
    /**
     * Created only in onLocationResult, so getListAdapter returns null until a location arrives.
     */
    private FavoriteRouteAdapter adapter;

    public FavoriteRouteMapActivity() {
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
        Log.d(logTag3, "data.size()= " + mapItems.size());

        if (mapItems != null && mapItems.size() > 0) {
            hideButtons();
            showRouteButton(1);
            adapter = new FavoriteRouteAdapter(FavoriteRouteMapActivity.this, pointSorter.sortItems(location, mapItems), easyTracker);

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
        // Reads the sqlite value from the first row of the version table when that table exists.
        // Otherwise version stays 0.
        VersionTable versionTable = new VersionTable(this, mainDbFileName);
        int version = 0;

        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> ver = versionTable.select(new String[]{"sqlite"});

            if (ver != null && ver.size() != 0) {
                HashMap<String, String> vItem = ver.get(0);
                version = Integer.valueOf(vItem.get("sqlite"));
            }
        }

        versionTable.closeDatabase();
        String[] columnNames;

        if (version > 1) {
            columnNames = new String[]{
                    "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name", "descriptionAuthor", "website",
                    "ratingPlus", "ratingMinus", "author"};
        } else {
            columnNames = new String[]{
                    "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name"};
        }

        UserTable databaseFavoritesTable = new UserTable(FavoriteRouteMapActivity.this);
        // Favorites are rows with favorite = 1 from the user table, ordered by id, with a fixed
        // column list.
        mapItems = databaseFavoritesTable.select(new String[]{
                "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                "favorite", "id", "map_id", "map_name"}, "favorite=?", new String[]{"1"}, null, null, "id", null);
        // mapItems is kept so onResume can re-sort it without another query.
        databaseFavoritesTable.closeDatabase();
        return mapItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag3, "onResume");

        // Skipped until the first location result, which creates the adapter and sets
        // lastLocation.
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
