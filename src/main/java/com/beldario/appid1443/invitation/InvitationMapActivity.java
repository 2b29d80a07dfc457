/*
 * Shows the stored coupons on a map and in a list, either all of them or only favorites, depending
 * on the "is_favorites_only" extra the activity was started with. onCreate fixes the mode first.
 * loadPoints reads the matching rows from CouponTable into the inherited mapItems, and the first
 * location result wraps them in an InvitationAdapter. onResume reloads the rows into that adapter,
 * so coupons saved by InvitationService or favorites changed elsewhere appear on return.
 */
package com.beldario.appid1443.invitation;

import android.content.Intent;
import android.location.Location;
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
import com.beldario.appid1443.database.CouponTable;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.CircleSmallView;
import com.beldario.appid1443.map_module.CircleView;

import java.util.HashMap;

public class InvitationMapActivity extends BaseMapActivity {
    final String tag = "InvitationMapActivity";

    /**
     * Read from the launch intent in onCreate and never changed afterwards; it selects the
     * database filter, the options menu and the title.
     */
    boolean isFavoritesOnly = false;

    /**
     * Stays null until onLocationResult runs with at least one item, so refreshVisibleFragments
     * does nothing before that.
     */
    InvitationAdapter adapter;

    Location lastLocation;

    /**
     * Starts a new instance of this same activity in favorites-only mode, stacked on top of the
     * current one, rather than filtering the current list in place.
     */
    private void getOfflineMapUrl() {
        Intent settingsIntent = new Intent(InvitationMapActivity.this, InvitationMapActivity.class);
        settingsIntent.putExtra("is_favorites_only", true);
        startActivity(settingsIntent);
    }

    /**
     * Opens NotificationSettingsActivity and marks it with "from_settings" so that screen can tell
     * where it was opened from.
     */
    private void toggleSortType() {
        Intent intent = new Intent(InvitationMapActivity.this, NotificationSettingsActivity.class);
        intent.putExtra("from_settings", true);

        startActivity(intent);
    }

    @Override
    protected BaseAdapter getListAdapter() {
        return adapter;
    }

    @Override
    protected void onLocationResult(Location location, CircleView view1, CircleSmallView view2) {
        lastLocation = location;
        // The adapter is built over the same mapItems that loadPoints filled, so it only exists
        // once there is something to list.
        if (mapItems != null && mapItems.size() > 0) {
            hideButtons();
            showRouteButton(1);
            adapter = new InvitationAdapter(this, mapItems);
            if (listView != null)
                listView.setAdapter(adapter);
        }

        // Runs even when there are no items, so the list fragment still redraws its empty state.
        if (mapListFragment != null)
            mapListFragment.refreshList();
    }

    @Override
    protected void initMapView(HashMap<String, String> info, RelativeLayout infoLayout, View markerView, GoogleMap googleMap) {
        if (mapController != null) {
            mapController.showMapListInfo(info, infoLayout, markerView, googleMap);
            hideButtons();
        }
    }

    @Override
    protected void initLayout() {
        if (mapController != null)
            mapController.hideInfoWindow();
    }

    @Override
    protected SparseArray<HashMap<String, String>> loadPoints() {
        CouponTable couponTable = new CouponTable(InvitationMapActivity.this);
        // Creates the table on first use, so a fresh install gets an empty result instead of a
        // failed query.
        if (!couponTable.isTableExistsWithoutCreating())
            couponTable.createTable();

        // Both branches sort newest first by coupon_add_date; favorites mode keeps only rows with
        // is_favorite equal to "1".
        if (!isFavoritesOnly)
            mapItems = couponTable.select(couponTable.ALL_COLUMNS, "coupon_add_date DESC");
        else
            mapItems = couponTable.select(couponTable.ALL_COLUMNS, "is_favorite=?", new String[]{"1"},
                    "coupon_add_date DESC");

        // The connection is closed before returning; callers receive only the in-memory
        // SparseArray.
        couponTable.closeDatabase();

        return mapItems;
    }

    protected void refreshVisibleFragments() {
        // Re-queries the database with the current mode and hands the fresh rows to the existing
        // adapter instead of building a new one.
        if (adapter != null)
            adapter.updateData(loadPoints());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Set before super.onCreate, so overrides such as loadPoints and setActionBarTitle already
        // see the right mode if the base class calls them from there.
        isFavoritesOnly = intent.getBooleanExtra("is_favorites_only", false);

        Log.d("InvitationMapActivity", "isFavoritesOnly = " + isFavoritesOnly);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In favorites mode no coupons menu is added, so the favorites and settings items cannot
        // be reached from that screen.
        if (!isFavoritesOnly)
            getMenuInflater().inflate(R.menu.coupons, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.coupons_favorite:
                getOfflineMapUrl();
                break;
            case R.id.coupons_settings:
                toggleSortType();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshVisibleFragments();
    }

    @Override
    public void setActionBarTitle() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        // Picks the favorites or the coupons string resource by mode; nothing is set when the
        // support action bar is absent.
        if (actionBar != null)
            if (isFavoritesOnly)
                actionBar.setTitle(getString(R.string.default_favorite));
            else
                actionBar.setTitle(getString(R.string.coupons_and_flyers));
    }


}
