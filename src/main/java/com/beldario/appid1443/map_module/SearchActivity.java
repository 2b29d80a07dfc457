/*
 * Hosts a three-tab search screen for points of interest, addresses and coordinates, each tab
 * shown by its own fragment inside a single container. The shared state is the currentTab string,
 * which holds "POI", "address" or "coordinates". Each tab's click listener changes currentTab only
 * when a different tab is picked and then calls replaceFragment, which recolors the tabs and swaps
 * in the fragment. onCreate builds the fragments, colors and listeners before the first
 * replaceFragment, which opens on the POI tab. Back and home return to MainActivity when the
 * intent asks for it, and a tip screen opens while its stored value is 0.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.helper.TipTabActivity;

import java.util.logging.Logger;

public class SearchActivity extends SubActivity {
    final String tag = "SearchActivity";

    /**
     * Theme title color from ColorsManager. It is the background of the unselected tab containers
     * and of every tab label.
     */
    int titleColor;
    EasyTracker analytics;
    FrameLayout fragmentContainer;
    FragmentManager fragmentManager;
    /**
     * currentTab starts at "POI", so that tab is shown first. masterType is replaced in onCreate
     * by the master_type extra, which is null when the extra is absent.
     */
    String currentTab = "POI", masterType = "";

    boolean backToMainMenu;
    MyPreferencesManager preferences;

    SearchPoiFragment poiFragment;
    TextView poiTab;
    LinearLayout poiContainer;
    public AddressSearchFragment addressFragment;
    TextView addressTab;
    LinearLayout addressContainer;
    SearchCoordinatesFragment coordinatesFragment;
    TextView coordinatesTab;
    LinearLayout coordinatesContainer;

    /**
     * Created in onCreate and disconnected in onStop.
     */
    LocationTracker tracker;

    Logger logger = Helper.getMyLog(SearchActivity.class.getName());

    /**
     * Each highlight method marks one tab. The selected tab's container turns white and its label
     * text becomes opaque white. The other two containers take titleColor, and their labels are
     * white at alpha 153, about 60 percent.
     */
    private void highlightPoiTab() {
        poiContainer.setBackgroundColor(Color.WHITE);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(titleColor);
        poiTab.setTextColor(Color.argb(255, 255, 255, 255));
        addressTab.setTextColor(Color.argb(153, 255, 255, 255));
        coordinatesTab.setTextColor(Color.argb(153, 255, 255, 255));
    }

    private void highlightCoordinatesTab() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(Color.WHITE);
        poiTab.setTextColor(Color.argb(153, 255, 255, 255));
        addressTab.setTextColor(Color.argb(153, 255, 255, 255));
        coordinatesTab.setTextColor(Color.argb(255, 255, 255, 255));
    }

    private void highlightAddressTab() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(Color.WHITE);
        coordinatesContainer.setBackgroundColor(titleColor);
        poiTab.setTextColor(Color.argb(153, 255, 255, 255));
        addressTab.setTextColor(Color.argb(255, 255, 255, 255));
        coordinatesTab.setTextColor(Color.argb(153, 255, 255, 255));
    }

    /**
     * Opens TipTabActivity with tip_key 1 whenever the stored tip_tab_key_search value is 0. It
     * reads preferences, so preferences must be created before this runs.
     */
    private void showTipIfFirstTime() {
        if (preferences.loadIntPreferences("tip_tab_key_search") == 0) {
            Intent intent = new Intent(this, TipTabActivity.class);
            intent.putExtra("tip_key", 1);
            startActivity(intent);
        }
    }

    /**
     * Clears the container's views without a layout request, highlights the tab that matches
     * currentTab, and replaces the container's fragment with that tab's fragment.
     * commitAllowingStateLoss lets the commit run even after the activity's state was saved, but
     * the change may be lost if that state is later restored. A currentTab value other than the
     * three known strings only clears the views.
     */
    public void replaceFragment() {
        Log.d(tag, "replaceFragment");

        fragmentContainer.removeAllViewsInLayout();

        if (currentTab.equals("POI")) {
            highlightPoiTab();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, poiFragment)
                    .commitAllowingStateLoss();
        } else if (currentTab.equals("address")) {
            highlightAddressTab();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, addressFragment)
                    .commitAllowingStateLoss();
        } else if (currentTab.equals("coordinates")) {
            highlightCoordinatesTab();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, coordinatesFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Hides the soft keyboard for the focused view's window. Every step is null-checked, so
     * nothing happens when no view has focus or the view has no window token.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View v = getCurrentFocus();
            if (v != null) {
                IBinder binder = v.getWindowToken();
                if (binder != null) {
                    inputManager.hideSoftInputFromWindow(binder,
                            0);
                }
            }
        }
    }

    /**
     * True when a network connection is active or being set up.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which makes the
        // method return false.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("SearchActivity start");

        // The content view must be set before the findViewById calls below, because until then
        // those lookups return null.
        setContentView(R.layout.search);
        super.loadLeftMenu();

        analytics = EasyTracker.getInstance(this);
        // Counts each creation of this screen as one search load event.
        analytics.send(MapBuilder.createEvent("search", "loads counter", "loads", null)
                .build());

        tracker = new LocationTracker(this, tag);

        fragmentContainer = (FrameLayout) findViewById(R.id.search_fragment_container);

        fragmentManager = getSupportFragmentManager();

        preferences = new MyPreferencesManager(this);
        // Runs right after preferences is created, because it reads from it.
        showTipIfFirstTime();

        // Each fragment is created once and then reused on every tab switch, so a tab keeps the
        // same fragment instance while the activity lives.
        if (poiFragment == null)
            poiFragment = new SearchPoiFragment();
        if (addressFragment == null)
            addressFragment = new AddressSearchFragment();
        if (coordinatesFragment == null)
            coordinatesFragment = new SearchCoordinatesFragment();
        titleColor = new ColorsManager(this).getTitleColor();

        poiContainer = (LinearLayout) findViewById(R.id.search_switch_to_POI_container);
        addressContainer = (LinearLayout) findViewById(R.id.search_switch_to_address_container);
        coordinatesContainer = (LinearLayout) findViewById(R.id.search_switch_to_coordinates_container);

        poiTab = (TextView) findViewById(R.id.search_switch_to_POI);
        // Each tab label gets the title color as background, upper-cased text and a listener that
        // switches to its own tab.
        poiTab.setBackgroundColor(titleColor);
        poiTab.setText(poiTab.getText().toString().toUpperCase());
        poiTab.setOnClickListener(new PoiTabClickListener(this));

        addressTab = (TextView) findViewById(R.id.search_switch_to_address);
        addressTab.setBackgroundColor(titleColor);
        addressTab.setText(addressTab.getText().toString().toUpperCase());
        addressTab.setOnClickListener(new AddressTabClickListener(this));

        coordinatesTab = (TextView) findViewById(R.id.search_switch_to_coordinates);
        coordinatesTab.setBackgroundColor(titleColor);
        coordinatesTab.setText(coordinatesTab.getText().toString().toUpperCase());
        coordinatesTab.setOnClickListener(new CoordinatesTabClickListener(this));

        masterType = getIntent().getStringExtra("master_type");
        // Defaults to false when the extra is absent.
        backToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);

        // Runs last because it needs the tabs, containers, fragments and fragment manager set up
        // above.
        replaceFragment();
    }

    /**
     * When backToMainMenu is set, a first back press opens MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and consumes the key. In every other case the superclass handles the
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && backToMainMenu) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (tracker != null)
            tracker.disconnect();
    }

    /**
     * Falls back to the default search title only when the intent has no title extra.
     */
    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.default_search));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home button returns to MainActivity only when backToMainMenu is set. Otherwise
            // control falls out of the switch to the superclass.
            case android.R.id.home:
                if (backToMainMenu) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches to the POI tab. A click on the tab already shown is ignored, so the same fragment
     * is not replaced again.
     */
    static class PoiTabClickListener implements View.OnClickListener {
        final SearchActivity activity;

        PoiTabClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            Log.d("SearchActivity", "showList= " + activity.currentTab);
            if (!activity.currentTab.equals("POI")) {
                activity.currentTab = "POI";
                activity.replaceFragment();
            }
        }
    }

    /**
     * Switches to the address tab, and ignores a click when that tab is already shown.
     */
    static class AddressTabClickListener implements View.OnClickListener {
        final SearchActivity activity;

        AddressTabClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (!activity.currentTab.equals("address")) {
                activity.currentTab = "address";
                activity.replaceFragment();
            }
        }
    }

    /**
     * Switches to the coordinates tab, and ignores a click when that tab is already shown.
     */
    static class CoordinatesTabClickListener implements View.OnClickListener {
        final SearchActivity activity;

        CoordinatesTabClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (!activity.currentTab.equals("coordinates")) {
                activity.currentTab = "coordinates";
                activity.replaceFragment();
            }
        }
    }
}
