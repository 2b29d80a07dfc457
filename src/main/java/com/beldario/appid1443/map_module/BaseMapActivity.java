/*
 * Base activity for map screens that swap one container between a point list, an online map and an
 * offline map, chosen by the mapTrigger string that the tabs, the route button and
 * showSelectedFragment read and write. onCreate builds the tabs, fragments and floating buttons.
 * onResume reloads the points and checks whether the offline map file is on storage. Subclasses
 * supply the points, the list adapter and location handling. The offline map is fetched by
 * startDownload, unpacked by unzipOfflineMap once the zip matches its expected size, and gated by
 * a purchase dialog that allows a limited number of free uses. Preferences hold the sort order,
 * map type, last map tab and ad flags that these paths share.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.billing.BillingHelper;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.helper.UnZipHelper;
import com.beldario.appid1443.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1443.map_module.route.FavoriteRouteAdapter;
import com.beldario.appid1443.views.BigCircleView;
import com.beldario.appid1443.views.SmallCircleView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osmdroid.util.GeoPoint;

/**
 * Subclasses provide loadPoints, getListAdapter, onLocationResult, initMapView and initLayout.
 * Every view, button and helper field is assigned in onCreate, so the public methods below rely on
 * it having finished.
 */
public abstract class BaseMapActivity extends SubActivity implements ActivityInterface {
    public android.support.v7.app.ActionBarDrawerToggle supportDelegate;

    /**
     * Request code for SearchActivity; onActivityResult turns the returned "search_server_id" into
     * a server selection.
     */
    private final static int SEARCH_SERVER_REQUEST_CODE = 133;
    /**
     * Request code for RoutingActivity, which onCreate starts when the "isRoutingShow" extra is
     * true.
     */
    private final static int ROUTE_REQUEST_CODE = 174;

    /**
     * These fragments are created once in onCreate and swapped into fragmentContainer by
     * showSelectedFragment.
     */
    public MapFragment onlineMapFragment;
    public VectorMapFragment offlineMapFragment;
    /** The offline tab's map when the raster type (1) is chosen. */
    public MapOsmDroidFragment rasterMapFragment;
    protected MapListFragment mapListFragment;
    android.support.v4.app.FragmentManager fragmentManager;

    FrameLayout fragmentContainer;
    LinearLayout onlineTabContainer;
    LinearLayout listTabContainer;
    LinearLayout offlineTabContainer;

    LinearLayout switcherLayout;
    protected LinearLayout queryLayout;
    protected TextView queryText;
    protected ListView listView;

    protected MapHelper pointSorter;
    TextView onlineTab;
    TextView offlineTab;
    TextView listTab;
    protected int titleColor;
    protected LocationTracker mapTracker;
    protected InfoWindowHelper mapController;
    public String mapId = "";
    protected boolean isOfflineAccessGranted;
    protected RelativeLayout mapMainLayout;
    protected BillingHelper billingHelper;
    ProgressBar progressBar;
    MapForgeDownloadReceiver downloadReceiver;
    protected DownloadHelper downloadHelper;

    SmallCircleView sortButton;
    BigCircleView routeButton;
    SmallCircleView locationButton;
    /**
     * Pixel sizes converted from 3, 16, 24, 50, 72 and 80 dp at the end of onCreate; the three
     * show-button methods combine them into margins.
     */
    int tinyPadding, smallPadding, edgeMargin, adBannerMargin, routeOffset, bottomOffset;

    // Log variables
    final String logTag = "SuperMapActivity";
    /**
     * Passed to LocationTracker as its tag.
     */
    final String pageTag = "'" + logTag;

    final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Selected marker
    public Marker selectedMarker;

    /**
     * Holds "list", "online_map" or "offline_map". A "map_trigger" extra is copied in unchecked,
     * and showSelectedFragment shows no fragment for any other value.
     */
    protected String mapTrigger = "list";
    protected String serverId;
    public String mapType;
    /**
     * Never assigned in this class. Every loadPoints call here ignores the returned array and
     * reads this field afterwards. Items use keys such as "latitude", "longitude", "name", "id",
     * "server_id" and "map_id".
     */
    public SparseArray<HashMap<String, String>> mapItems;

    // AdMob banner
    private AdView adView;

    Logger logger = Helper.getMyLog(BaseMapActivity.class.getName());

    /**
     * Set from the "isRoutingShow" extra; showBuyDialog consumes it to skip one dialog.
     */
    protected boolean isRoutingShow = false;

    /**
     * refreshMapData calls this with null circle views when the list adapter is not a
     * MarkersAdapter.
     */
    protected abstract void onLocationResult(Location location, CircleView bigCircle, CircleSmallView smallCircle);

    protected abstract SparseArray<HashMap<String, String>> loadPoints();

    /**
     * Set from the "is_need_map_center" extra, and set to true when the route button returns to a
     * map tab.
     */
    protected boolean isNeedMapCenter = false;

    /**
     * toggleSortType, applyQuery and refreshMapData re-sort the list only when this returns a
     * MarkersAdapter.
     */
    protected abstract BaseAdapter getListAdapter();

    protected abstract void initMapView(HashMap<String, String> mapItem, RelativeLayout mainLayout, View myView, GoogleMap map);

    protected abstract void initLayout();

    /**
     * The map counts as missing when its .map file is absent or the stored name is empty; an empty
     * name would otherwise check the path "mobotex/-gh/.map".
     */
    private boolean isOfflineMapMissing() {

        String mapFileName = getOfflineMapName();

        return (!getMapFile2(mapFileName).exists()) || (mapFileName.equals(""));
    }

    private void setupBannerAd() {
        // Runs on every onResume, but the null check builds the banner only once. It is built only
        // for EasyMapActivity, and only when shouldShowAds holds.
        if (adView == null && this instanceof EasyMapActivity && shouldShowAds()) {

            // shouldShowAds has already required this unit id to be non-empty.
            String adBannerNumber = myPreferencesManager.loadStringPreferences("admob_number_banner");
            adView = new AdView(this);
            adView.setAdUnitId(adBannerNumber);
            adView.setAdSize(AdSize.BANNER);

            // For changing margin
            RelativeLayout.LayoutParams fragmentParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            // This 50 dp bottom margin equals adBannerMargin, which the floating buttons also add
            // so they sit above the banner.
            fragmentParams.setMargins(0, 0, 0, (int) new Helper(this).dipToPixel(50));
            fragmentContainer.setLayoutParams(fragmentParams);

            RelativeLayout.LayoutParams adBannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adBannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adBannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mapMainLayout.addView(adView, adBannerParams);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * True only when offline access is not 1, the stored default language is non-empty and differs
     * from the device language, and "is_offline_map_paid" is anything but "0". Example: default
     * "en", device "de", access 0 and paid "1" give true; a device set to "en" gives false.
     */
    private boolean shouldShowBuyDialog() {
        int access = myPreferencesManager.loadIntPreferences("offline_map_access");
        String isPaid = myPreferencesManager.loadStringPreferences("is_offline_map_paid");
        String defLanguage = myPreferencesManager.loadStringPreferences("start_default_language");
        // Compared as a bare language code such as "en", without the country.
        String deviceLanguage = java.util.Locale.getDefault().getLanguage();
        boolean isLanguageTheSame = deviceLanguage.equals(defLanguage);
        return access != 1 && !isLanguageTheSame && !isPaid.equals("0") && (!defLanguage.equals(""));
    }

    /**
     * Reloads data only; unlike refreshMapData it neither checks visibility nor re-centers.
     */
    private void refreshFragments() {
        if (offlineMapFragment != null)
            offlineMapFragment.reloadLayers();
        if (onlineMapFragment != null)
            onlineMapFragment.reloadMarkers();
    }

    /**
     * Example: the name "city" resolves to external storage, then mobotex/city-gh/city.map.
     */
    private File getMapFile2(String FileName) {
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + FileName + "-gh/", FileName + ".map");
    }

    private String getOfflineMapUrl() {
        // A stored URL ending in "city.zip" becomes one ending in "city-v2.zip"; every ".zip" in
        // the string is replaced, not just the suffix.
        return myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v2.zip");
    }

    /**
     * Swaps the values so top >= bottom and left >= right, then returns the midpoint with the zoom
     * level stored in its altitude. Example: top 48.1, bottom 48.2, left 16.3 and right 16.5 are
     * swapped to 48.2/48.1 and 16.5/16.3. That gives center (48.15, 16.4), spans 0.1 and 0.2, and
     * zoom 11.
     */
    protected GeoPoint getBoundsCenter(double top, double left, double bottom, double right) {
        double tempTop = top;
        double tempLeft = left;
        if (top < bottom) {
            top = bottom;
            bottom = tempTop;
        }
        if (left < right) {
            left = right;
            right = tempLeft;
        }
        GeoPoint center = new GeoPoint((top + bottom) / 2, (left + right) / 2);
        int zoom = getZoomLevel(top, bottom, left, right);
        center.setAltitude(zoom);

        return center;
    }

    // Picks a zoom level from the larger of the two spans
    private int getZoomLevel(double top, double bottom, double left, double right) {
        int zoomLevel;
        // Takes the larger signed span and only then its absolute value. getBoundsCenter and
        // getPointsCenter order their arguments so that both spans are non-negative.
        double maxDistance = Math.abs(top - bottom > left - right ? top - bottom : left - right);

        Log.d(logTag, "maxDistance= " + maxDistance);

        // The thresholds are in degrees. A span of 0.5 falls in [0.45, 0.9) and gives 9; any span
        // of 256 or more gives 1.
        if (maxDistance < 0.056) {
            zoomLevel = 12;
        } else if (maxDistance >= 0.056 && maxDistance < 0.23) {
            zoomLevel = 11;
        } else if (maxDistance >= 0.23 && maxDistance < 0.45) {
            zoomLevel = 10;
        } else if (maxDistance >= 0.45 && maxDistance < 0.9) {
            zoomLevel = 9;
        } else if (maxDistance >= 0.9 && maxDistance < 4) {
            zoomLevel = 8;
        } else if (maxDistance >= 4 && maxDistance < 8) {
            zoomLevel = 7;
        } else if (maxDistance >= 8 && maxDistance < 16) {
            zoomLevel = 6;
        } else if (maxDistance >= 16 && maxDistance < 32) {
            zoomLevel = 5;
        } else if (maxDistance >= 32 && maxDistance < 64) {
            zoomLevel = 4;
        } else if (maxDistance >= 64 && maxDistance < 128) {
            zoomLevel = 3;
        } else if (maxDistance >= 128 && maxDistance < 256) {
            zoomLevel = 2;
        } else {
            zoomLevel = 1;
        }

        return zoomLevel;
    }

    private void applyQuery(String filter) {
        // Each branch stores the filter on its subclass before loadPoints runs, then re-sorts that
        // subclass's adapter through pointSorter using the current location. A null filter, sent
        // by a tap on the query bar, is stored as it is.
        if (this instanceof AttractionsRouteMapActivity) {
            AttractionsRouteMapActivity activity = (AttractionsRouteMapActivity) this;
            activity.searchQuery = filter;
            loadPoints();
            FavoriteRouteAdapter routeAdapter = activity.adapter;
            if (routeAdapter != null)
                routeAdapter.setMarkers(pointSorter.sortItems(
                        mapTracker.getCurrentLocation(), mapItems));
        }

        if (this instanceof MapActivity) {
            MapActivity mapActivity = (MapActivity) this;
            mapActivity.searchText = filter;
            loadPoints();
            MarkersAdapter adapter = mapActivity.adapter;
            if (adapter != null)
                adapter.setMarkers(pointSorter.sortItems(
                        mapTracker.getCurrentLocation(), mapItems));
        }

        // Both fragments reload whether or not they are visible.
        refreshFragments();
    }

    /**
     * Re-centers only the map that is on screen; nothing happens while the list tab is shown.
     */
    private void refreshVisibleFragments() {
        if (onlineMapFragment != null && onlineMapFragment.isVisible())
            onlineMapFragment.moveToCurrentLocation();

        if (offlineMapFragment != null && offlineMapFragment.isVisible())
            offlineMapFragment.moveToMyLocation();

    }

    private void updateSortIcon(int sortType) {
        // Type 1 is distance order, shown with a miles icon for US and GB locales; any other value
        // shows the A-Z icon.
        if (sortType == 1) {
            String country = Locale.getDefault().getCountry();
            boolean needChangeIcon = country.equals("US") || country.equals("GB");
            if (needChangeIcon) {
                sortButton.setImageResource(R.drawable.ic_az_distance_mi);
            }
            else {
                sortButton.setImageResource(R.drawable.ic_az_distance);
            }
        }
        else {
            sortButton.setImageResource(R.drawable.ic_az_sort);
        }
    }

    private void toggleSortType() {
        // Any stored value other than 1, including an unset 0, becomes 1. The new order is applied
        // at once only when the list uses a MarkersAdapter.
        int sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
        if (sortType == 1) {
            myPreferencesManager.saveIntPreferences("maplist_sort_type", 0);
            sortType = 0;
        } else {
            myPreferencesManager.saveIntPreferences("maplist_sort_type", 1);
            sortType = 1;
        }
        updateSortIcon(sortType);
        BaseAdapter adapter = getListAdapter();
        if (adapter != null && adapter instanceof MarkersAdapter)
            ((MarkersAdapter)adapter).setMarkers(pointSorter.sortItems(
                    mapTracker.getCurrentLocation(), mapItems));
    }

    public void showSortButton(int trigger) {
        if (sortButton != null) {
            // This local titleColor shadows the field with a fresh ColorsManager read.
            int titleColor = new ColorsManager(this).getTitleColor();

            RelativeLayout.LayoutParams sortButtonParams = (RelativeLayout.LayoutParams) sortButton.getLayoutParams();
            // The base margin is 24 dp, plus 50 dp when the ad banner is shown.
            if (this instanceof EasyMapActivity && shouldShowAds()) {
                sortButtonParams.setMargins(0, 0, edgeMargin, edgeMargin + adBannerMargin);
            }
            else {
                sortButtonParams.setMargins(0, 0, edgeMargin, edgeMargin);
            }
            sortButton.setLayoutParams(sortButtonParams);

            sortButton.setVisibility(View.VISIBLE);
            // The 80 dp offset is added to the margin just set, which puts the button 104 dp from
            // the bottom, or 154 dp with ads.
            sortButtonParams.setMargins(0, 0, sortButtonParams.rightMargin,
                    sortButtonParams.bottomMargin + bottomOffset);

            sortButton.setLayoutParams(sortButtonParams);
            sortButton.setPressedBackground(titleColor);
            sortButton.bringToFront();
            // Trigger 1 makes the button the sort toggle and hides the location button; any other
            // value makes it reload the map data.
            if (trigger == 1)
            {
                updateSortIcon(myPreferencesManager.loadIntPreferences("maplist_sort_type"));
                locationButton.setVisibility(View.GONE);
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSortType();
                    }
                });
            }
            else {
                sortButton.setImageResource(R.drawable.ic_gamepad_white_24dp);
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshMapData();
                    }
                });
            }
        }
    }

    public void openContactPage(HashMap<String, String> mapItem) {
        if (mapItem != null) {
            // id stays -1 when "id" is missing or not an integer; server_id and map_id are added
            // only when present.
            int id = -1;
            String serverId = mapItem.get("server_id");
            String sId = mapItem.get("id");
            if (sId != null) {
                try {
                    id = Integer.parseInt(sId);
                } catch (NumberFormatException ignored) {
                }
            }
            String mapId = mapItem.get("map_id");

            Intent intent = new Intent(this, NormalContactPageActivity.class);
            intent.putExtra("id", id);
            if (serverId != null) {
                intent.putExtra("server_id", serverId);
            }
            // mapType comes from this activity's field, not from mapItem.
            intent.putExtra("map_type", mapType);
            intent.putExtra("title", mapItem.get("name"));
            if (mapId != null) {
                intent.putExtra("map_id", mapId);
            }
            startActivity(intent);
        }
    }

    public void showLocationButton(int trigger) {
        if (locationButton != null) {
            int titleColor = new ColorsManager(this).getTitleColor();

            RelativeLayout.LayoutParams locButtonParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            if (this instanceof EasyMapActivity && shouldShowAds()) {
                locButtonParams.setMargins(0, 0, edgeMargin, edgeMargin + adBannerMargin);
            }
            else {
                locButtonParams.setMargins(0, 0, edgeMargin, edgeMargin);
            }
            locationButton.setLayoutParams(locButtonParams);

            locationButton.setVisibility(View.VISIBLE);

            // Adds both offsets, 24 + 80 + 72 = 176 dp without ads, which places it 72 dp above
            // the sort button's 104 dp.
            locButtonParams.setMargins(0, 0, locButtonParams.rightMargin,
                    locButtonParams.bottomMargin + bottomOffset + routeOffset);

            locationButton.setLayoutParams(locButtonParams);
            locationButton.setPressedBackground(titleColor);
            locationButton.bringToFront();

            // Trigger 1 sets the sort icon on sortButton, not on this button, and makes this
            // button toggle the sort. Any other value shows the my-location icon and re-centers
            // the visible map.
            if (trigger == 1) {
                updateSortIcon(myPreferencesManager.loadIntPreferences("maplist_sort_type"));
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSortType();
                    }
                });
            }
            else {
                locationButton.setImageResource(R.drawable.ic_my_location_white_24dp);
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshVisibleFragments();
                    }
                });
            }
        }
    }

    public void showRouteButton(final int trigger) {
        if (routeButton != null) {
            int titleColor = new ColorsManager(this).getTitleColor();

            RelativeLayout.LayoutParams routeButtonParams = (RelativeLayout.LayoutParams) routeButton.getLayoutParams();
            // The route button takes the 16 dp padding as its margins, plus 50 dp with ads, and no
            // extra offset.
            if (this instanceof EasyMapActivity && shouldShowAds()) {
                routeButtonParams.setMargins(0, 0, smallPadding, smallPadding + adBannerMargin);
            }
            else {
                routeButtonParams.setMargins(0, 0, smallPadding, smallPadding);
            }
            routeButton.setLayoutParams(routeButtonParams);
            routeButton.setVisibility(View.VISIBLE);

            if (trigger == 1)
                routeButton.setImageResource(R.drawable.ic_map_white_24dp);
            else
                routeButton.setImageResource(R.drawable.ic_directions_white_24dp);

            routeButton.setPressedBackground(titleColor);
            routeButton.bringToFront();

            // trigger is final so this listener can read it. With 1 the button asks for centering
            // and returns to the last map tab; otherwise it opens the drawer from the right edge.
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trigger == 1) {
                        // Set before restoreMapTrigger so the flag is already true when the
                        // fragment is shown.
                        isNeedMapCenter = true;
                        restoreMapTrigger();
                    }
                    else
                        mDrawer.openDrawer(Gravity.RIGHT);
                }
            });
        }
    }

    /**
     * Switches to the online map only from the list tab; on either map tab only the server id and
     * map type change.
     */
    public void onServerSelected(int selectedServerId) {
        mapType = "Normal";
        serverId = String.valueOf(selectedServerId);

        if (mapTrigger.equals("list")) {
            mapTrigger = "online_map";
            applyOnlineTabStyle();
            showSelectedFragment();
        }
    }

    @Override
    public void downloadJSON() {
        // This local preferences manager shadows the field. The URL is stored per map under
        // "map_url_" plus mapId, and nothing is fetched when it is empty.
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        String mapUrl = myPreferencesManager.loadStringPreferences("map_url_" + mapId);
        MyTaskGet task = new MyTaskGet(this, "MapActivity", null);
        if (!mapUrl.equals(""))
            task.execute(mapUrl);
    }

    public void refreshMapData() {
        Log.d(logTag, "server id = " + serverId);
        Log.d(logTag, "map id = " + mapId);

        loadPoints();

        // When the list adapter is not a MarkersAdapter, onLocationResult gets the current
        // location with null circle views instead.
        if (mapListFragment != null && mapListFragment.isVisible()) {
            BaseAdapter adapter = getListAdapter();
            if (adapter != null && adapter instanceof MarkersAdapter)
                ((MarkersAdapter)adapter).setMarkers(pointSorter.sortItems(
                        mapTracker.getCurrentLocation(), mapItems));
            else
                onLocationResult(mapTracker.getCurrentLocation(), null, null);
        }
        if (onlineMapFragment != null && onlineMapFragment.isVisible()) {
            onlineMapFragment.reloadMarkers();
            onlineMapFragment.moveToHostCenter();
        }
        if (offlineMapFragment != null && offlineMapFragment.isVisible()) {
            offlineMapFragment.reloadLayers();
            // With any route responses the offline map centers on the host point; otherwise it
            // centers on the route start.
            if (offlineMapFragment.routeResponses.size() > 0)
                offlineMapFragment.centerOnHostPoint();
            else
                offlineMapFragment.centerOnRouteStart();
        }
    }

    public void stopDownload() {
        // Passes 0, the same value that startDownload gives to beginDownload.
        downloadHelper.stopDownload(0);
    }

    protected void hideButtons() {
        // Unlike the show-button methods, this has no null checks, so all three buttons must exist
        // in the inflated layout.
        routeButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        locationButton.setVisibility(View.GONE);
    }

    public void startDownload() {
        Log.d(logTag, "startDownload");

        String mapFileName = getOfflineMapName();

        // Each call replaces any earlier receiver with a new one; onDestroy unregisters the last.
        unregisterDownloadReceiver();
        // The receiver listens for both download completion and notification clicks.
        downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(downloadReceiver, filter);
        // The expected size comes from preferences and is 0 when unset; unzipOfflineMap checks the
        // zip against the same value.
        Float mapSize = getMapDataSize2();
        // A stored name "city.zip" is reduced to "city" by getOfflineMapName and requested here as
        // "city.zip".
        downloadHelper.beginDownload(mapSize, getOfflineMapUrl(), mapFileName
                + ".zip", 0, true);
        // EasyMapActivity is told only after the download request has been made.
        if (this instanceof EasyMapActivity) {
            EasyMapActivity activity = (EasyMapActivity) this;
            activity.onDownloadStarted();
        }
    }

    /**
     * Stored names may carry the ".zip" suffix; stripping it gives the base used for the zip, the
     * -gh folder and the .map file.
     */
    protected String getOfflineMapName() {
        return myPreferencesManager.loadStringPreferences("offline_map_name")
                .replace(".zip", "");
    }

    /**
     * Runs on every onResume. Without a map file, a visible offline fragment starts its own
     * download. EasyMapActivity is notified in both cases.
     */
    public void updateOfflineStatus() {
        if (isOfflineMapMissing()) {
            Log.d(logTag, "Offline map NOT exist");
            // Start download missing offline map
            if (offlineMapFragment != null && offlineMapFragment.isVisible())
                offlineMapFragment.startDownload();

            if (this instanceof EasyMapActivity) {
                EasyMapActivity activity = (EasyMapActivity) this;
                activity.onOfflineMapMissing();
                activity.refreshOfflineState();
            }
        } else {
            Log.d(logTag, "Offline map exist");

            if (offlineMapFragment != null && offlineMapFragment.isVisible())
                if (offlineMapFragment.mapView != null) {
                    offlineMapFragment.mapView.setVisibility(View.VISIBLE);
                }

            if (this instanceof EasyMapActivity) {
                EasyMapActivity activity = (EasyMapActivity) this;
                activity.onOfflineMapReady();
            }
        }
    }

    /**
     * The selected tab gets a white container and full-opacity text; the others keep titleColor
     * with text alpha 153, about 60 percent.
     */
    protected void applyListTabStyle() {
        listTabContainer.setBackgroundColor(Color.WHITE);
        offlineTabContainer.setBackgroundColor(titleColor);
        onlineTabContainer.setBackgroundColor(titleColor);
        listTab.setTextColor(Color.argb(255, 255, 255, 255));
        onlineTab.setTextColor(Color.argb(153, 255, 255, 255));
        offlineTab.setTextColor(Color.argb(153, 255, 255, 255));
    }

    /**
     * Ads need "is_show_ads" equal to "1", offline access exactly 0 and a non-empty banner unit
     * id, so a stored access of 1 turns them off.
     */
    protected boolean shouldShowAds() {
        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        int access = myPreferencesManager.loadIntPreferences("offline_map_access");
        String adBannerNumber = myPreferencesManager.loadStringPreferences("admob_number_banner");
        return isShowAds.equals("1") && access == 0
                && !adBannerNumber.equals("");
    }

    protected void applyOnlineTabStyle() {
        listTabContainer.setBackgroundColor(titleColor);
        offlineTabContainer.setBackgroundColor(titleColor);
        onlineTabContainer.setBackgroundColor(Color.WHITE);
        listTab.setTextColor(Color.argb(153, 255, 255, 255));
        onlineTab.setTextColor(Color.argb(255, 255, 255, 255));
        offlineTab.setTextColor(Color.argb(153, 255, 255, 255));
    }

    protected void applyOfflineTabStyle() {
        listTabContainer.setBackgroundColor(titleColor);
        offlineTabContainer.setBackgroundColor(Color.WHITE);
        onlineTabContainer.setBackgroundColor(titleColor);
        listTab.setTextColor(Color.argb(153, 255, 255, 255));
        onlineTab.setTextColor(Color.argb(153, 255, 255, 255));
        offlineTab.setTextColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * showSelectedFragment records this flag for both map tabs, so this returns to whichever map
     * was used last.
     */
    public void restoreMapTrigger() {
        if (myPreferencesManager.loadBooleanPreferences("is_online_map_last")) {
            mapTrigger = "online_map";
        } else {
            mapTrigger = "offline_map";
        }

        showSelectedFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        logger.info("Get request to onActivityResult");

        // Integer.valueOf throws NumberFormatException if the returned id is not numeric.
        if (requestCode == SEARCH_SERVER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onServerSelected(Integer.valueOf(data.getStringExtra("search_server_id")));
        }

        // Request 1001 is handed to billing whatever the result code.
        if (requestCode == 1001) {
            billingHelper.handlePurchaseResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the drawer at index 0 before any findViewById, because every
        // view looked up below comes from it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = this instanceof EasyMapActivity
                ? inflater.inflate(R.layout.easy_map, null, false)
                : inflater.inflate(R.layout.map, null, false);
        mDrawer.addView(v, 0);

        logger.info("Start " + logTag);

        easyTracker.send(MapBuilder.createEvent("map", "loads counter",
                "loads", null).build());

        pointSorter = new MapHelper(myPreferencesManager);
        // Only the value 1 grants access; any other value leaves the flag false.
        if (myPreferencesManager.loadIntPreferences("offline_map_access") == 1)
            isOfflineAccessGranted = true;

        billingHelper = new BillingHelper(this, false);
        billingHelper.queryAfterDelay();

        String mapTriggerStr = "";
        mapMainLayout = (RelativeLayout) findViewById(R.id.map_main);
        mapTracker = new LocationTracker(this, pageTag);
        mapController = new InfoWindowHelper(this, mapMainLayout, mapTracker);
        Bundle extrasBundle = this.getIntent().getExtras();
        if (extrasBundle != null) {
            // The map id comes from the "url" extra; without extras it is "0".
            mapId = extrasBundle.getString("url");
            serverId = extrasBundle.getString("server_id");
            isNeedMapCenter = extrasBundle.getBoolean("is_need_map_center");

            boolean backToMainMenu = extrasBundle.getBoolean("backToMainMenu");
            boolean isNeedShowSearch = extrasBundle.getBoolean("isNeedShowSearch");
            if (isNeedShowSearch) {
                Intent searchIntent = new Intent(this, SearchActivity.class);
                if (backToMainMenu) {
                    searchIntent.putExtra("backToMainMenu", true);
                }
                startActivityForResult(searchIntent, SEARCH_SERVER_REQUEST_CODE);
            }
            isRoutingShow = extrasBundle.getBoolean("isRoutingShow");

            // Storing 2 as the user map setting makes getMapType choose the vector offline map
            // from then on, unless an "offline_map_type" extra overrides it.
            if (isRoutingShow) {
                myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);

                Intent routeIntent = new Intent(this, RoutingActivity.class);
                if (backToMainMenu) {
                    routeIntent.putExtra("backToMainMenu", true);
                }
                startActivityForResult(routeIntent, ROUTE_REQUEST_CODE);
            }
            // This stays "" without extras and is null when the extra is absent; both cases skip
            // the override further down.
            mapTriggerStr = extrasBundle.getString("map_trigger");
        } else {
            mapId = "0";
        }
        progressBar = (ProgressBar) findViewById(R.id.map_indeterminate_bar);
        // Points are loaded before any fragment is shown, so the first fragment already has
        // mapItems.
        loadPoints();

        fragmentManager = getSupportFragmentManager();

        switcherLayout = (LinearLayout) findViewById(R.id.map_switcher_layout);
        queryLayout = (LinearLayout) findViewById(R.id.map_text_query_layout);
        queryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyQuery(null);
            }
        });
        queryText = (TextView) findViewById(R.id.map_text_query);

        // Each fragment is created once per activity instance and reused on every tab switch.
        if (onlineMapFragment == null) {
            onlineMapFragment = new MapFragment();
        }

        if (mapListFragment == null) {
            mapListFragment = new MapListFragment();
        }
        if (offlineMapFragment == null) {
            offlineMapFragment = new VectorMapFragment();
        }
        if (rasterMapFragment == null) {
            rasterMapFragment = new MapOsmDroidFragment();
        }

        fragmentContainer = (FrameLayout) findViewById(R.id.map_fragment_container);

        listTabContainer = (LinearLayout) findViewById(R.id.map_switch_to_list_container);
        offlineTabContainer = (LinearLayout) findViewById(R.id.map_switch_to_offline_map_container);
        onlineTabContainer = (LinearLayout) findViewById(R.id.map_switch_to_map_container);

        titleColor = new ColorsManager(this).getTitleColor();
        listTab = (TextView) findViewById(R.id.map_switch_to_list);
        // Tab backgrounds are state lists: LightBlue while pressed and the title color otherwise.
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        Drawable listNormalShape = new ColorDrawable(titleColor);
        Drawable listPressedShape = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable listStates = new StateListDrawable();
        listStates.addState(new int[]{android.R.attr.state_pressed}, listPressedShape);
        listStates.addState(StateSet.WILD_CARD, listNormalShape);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            listTab.setBackground(listStates);
        else
            listTab.setBackgroundDrawable(listStates);

        if (this instanceof EasyMapActivity)
            listTab.setText(getString(R.string.directory).toUpperCase());
        else
            listTab.setText(listTab.getText().toString().toUpperCase());

        logger.info("mapTrigger is " + mapTrigger);

        listTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the list tab while it is already shown clears the items and reloads the
                // directory in EasyMapActivity; other subclasses ignore the repeated tap.
                if (!mapTrigger.equals("list")) {
                    mapTrigger = "list";
                    showSelectedFragment();
                } else if (BaseMapActivity.this instanceof EasyMapActivity) {
                    if (mapItems != null)
                        mapItems.clear();
                    EasyMapActivity easyMapActivity = (EasyMapActivity) BaseMapActivity.this;
                    easyMapActivity.resetSearch();
                    easyMapActivity.reloadItems();
                }
            }
        });

        onlineTab = (TextView) findViewById(R.id.map_switch_to_map);
        Drawable mapNormalShape = new ColorDrawable(titleColor);
        Drawable mapPressedShape = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable mapStates = new StateListDrawable();
        mapStates.addState(new int[]{android.R.attr.state_pressed}, mapPressedShape);
        mapStates.addState(StateSet.WILD_CARD, mapNormalShape);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            onlineTab.setBackground(mapStates);
        else
            onlineTab.setBackgroundDrawable(mapStates);
        onlineTab.setText(onlineTab.getText().toString().toUpperCase());

        onlineTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapTrigger.equals("online_map")) {
                    mapTrigger = "online_map";
                    showSelectedFragment();
                }
            }
        });

        offlineTab = (TextView) findViewById(R.id.map_switch_to_offline_map);
        Drawable offlineNormalShape = new ColorDrawable(titleColor);
        Drawable offlinePressedShape = new ColorDrawable(getResources().getColor(R.color.LightBlue));
        StateListDrawable offlineStates = new StateListDrawable();
        offlineStates.addState(new int[]{android.R.attr.state_pressed}, offlinePressedShape);
        offlineStates.addState(StateSet.WILD_CARD, offlineNormalShape);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            offlineTab.setBackground(offlineStates);
        else
            offlineTab.setBackgroundDrawable(offlineStates);
        offlineTab.setText(offlineTab.getText().toString().toUpperCase());

        offlineTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapTrigger.equals("offline_map")) {
                    mapTrigger = "offline_map";
                    showSelectedFragment();
                }
            }
        });
        // The default "list" is shown first; a non-empty "map_trigger" extra then replaces it with
        // a second transaction.
        showSelectedFragment();

        if (mapTriggerStr != null && !mapTriggerStr.equals("")) {
            mapTrigger = mapTriggerStr;
            showSelectedFragment();
        }

        // The download helper and the buttons are set only here, after the first fragment is
        // shown.
        downloadHelper = new DownloadHelper(this);

        sortButton = (SmallCircleView) findViewById(R.id.easy_map_circle_small);
        routeButton = (BigCircleView) findViewById(R.id.easy_map_circle);
        locationButton = (SmallCircleView) findViewById(R.id.easy_map_circle_small_second);

        Helper helper = new Helper(this);
        tinyPadding = (int) helper.dipToPixel(3);
        smallPadding = (int) helper.dipToPixel(16);
        edgeMargin = (int) helper.dipToPixel(24);
        adBannerMargin = (int) helper.dipToPixel(50);
        routeOffset = (int) helper.dipToPixel(72);
        bottomOffset = (int) helper.dipToPixel(80);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy, and the billing service is unbound only
        // when it is bound.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        if (billingHelper.billingService != null)
            unbindService(billingHelper.serviceConnection);
        unregisterDownloadReceiver();
    }

    /** The receiver may have unregistered itself once its download ended. */
    private void unregisterDownloadReceiver() {
        // downloadReceiver is not cleared afterwards, so later calls try to unregister it again
        // and end in the catch.
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                logger.log(Level.FINE, "IllegalArgumentException", e);
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // The preference is 0 while paused and 1 while resumed.
        myPreferencesManager.saveIntPreferences(
                "isSuperMapActivityResumed", 0);
        // Clears the helper's downloading flag on every pause.
        downloadHelper.downloading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBannerAd();
        if (adView != null) {
            adView.resume();
        }
        myPreferencesManager.saveIntPreferences(
                "isSuperMapActivityResumed", 1);
        // Points reload on each resume before the offline file check, which may start a download.
        loadPoints();
        updateOfflineStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapTracker != null)
            mapTracker.disconnect();
    }

    public void showSelectedFragment() {
        Log.d(logTag, "mapTrigger = " + mapTrigger);
        // The container's views are cleared before the replace. commitAllowingStateLoss lets the
        // switch run even after state is saved, for example from onActivityResult or a dialog
        // button.
        fragmentContainer.removeAllViewsInLayout();
        if (mapTrigger.equals("online_map")) {
            // Only the two map tabs record the last map; the list tab leaves the flag as it was,
            // which restoreMapTrigger relies on.
            myPreferencesManager.saveBooleanPreferences("is_online_map_last", true);
            easyTracker.send(MapBuilder.createEvent("map", "types counter",
                    "online map", null).build());
            applyOnlineTabStyle();
            fragmentManager.beginTransaction().replace(R.id.map_fragment_container, onlineMapFragment).commitAllowingStateLoss();
        } else if (mapTrigger.equals("list")) {
            easyTracker.send(MapBuilder.createEvent("map", "types counter",
                    "list", null).build());
            applyListTabStyle();
            fragmentManager.beginTransaction().replace(R.id.map_fragment_container, mapListFragment).commitAllowingStateLoss();
        } else if (mapTrigger.equals("offline_map")) {
            myPreferencesManager.saveBooleanPreferences("is_online_map_last", false);
            easyTracker.send(MapBuilder.createEvent("map", "types counter",
                    "offline map", null).build());
            applyOfflineTabStyle();
            // Map type 1 shows the raster fragment; 2 and any other value show the vector
            // fragment.
            fragmentManager.beginTransaction().replace(R.id.map_fragment_container,
                    getMapType() == 1 ? rasterMapFragment : offlineMapFragment).commitAllowingStateLoss();
        }
    }

    protected GeoPoint getPointsCenter() {
        // The bounds start inverted so that the first valid point sets all four; items whose
        // latitude or longitude fails to parse are skipped.
        double left = Integer.MAX_VALUE, top = Integer.MIN_VALUE,
                right = Integer.MIN_VALUE, bottom = Integer.MAX_VALUE, latInt, lonInt;

        if (mapItems != null) {

            for (int i = 0; i < mapItems.size(); i++) {
                HashMap<String, String> mapItem = mapItems.get(i);
                String latStr = mapItem.get("latitude");
                try {
                    latInt = Double.valueOf(latStr);
                } catch (NumberFormatException e) {
                    continue;
                }
                String lonStr = mapItem.get("longitude");
                try {
                    lonInt = Double.valueOf(lonStr);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (latInt < bottom)
                    bottom = latInt;
                if (latInt > top)
                    top = latInt;
                if (lonInt < left)
                    left = lonInt;
                if (lonInt > right)
                    right = lonInt;
            }
        }
        // With no valid points the limits stay at the integer extremes, so the center comes out at
        // (-0.5, -0.5) with zoom 1.
        GeoPoint center = new GeoPoint((top + bottom) / 2, (left + right) / 2);
        // right and left are passed swapped so the longitude span is the maximum minus the
        // minimum. Example: points (48.1, 16.3) and (48.2, 16.5) give spans 0.1 and 0.2 and zoom
        // 11.
        int zoom = getZoomLevel(top, bottom, right, left);
        center.setAltitude(zoom);

        return center;
    }

    protected int getBorderZoom() {
        String mapleftStr = myPreferencesManager.loadStringPreferences("map_border_left");
        // The "map_border_bottom" key fills mapBottom and "map_border_top" fills mapTop, whatever
        // the string variable names say; empty or unparsable values stay 0.
        String mapTopStr = myPreferencesManager.loadStringPreferences("map_border_bottom");
        String mapRightStr = myPreferencesManager.loadStringPreferences("map_border_right");
        String mapBottomStr = myPreferencesManager.loadStringPreferences("map_border_top");
        double mapBottom = 0, mapLeft = 0, mapTop = 0, mapRight = 0;

        if (mapleftStr != null && !mapleftStr.equals("")) {
            try {
                mapLeft = Double.parseDouble(mapleftStr);
            } catch (NumberFormatException ignored) {
            }
        }
        if (mapTopStr != null && !mapTopStr.equals("")) {
            try {
                mapBottom = Double.parseDouble(mapTopStr);
            } catch (NumberFormatException ignored) {
            }
        }
        if (mapRightStr != null && !mapRightStr.equals("")) {
            try {
                mapRight = Double.parseDouble(mapRightStr);
            } catch (NumberFormatException ignored) {
            }
        }
        if (mapBottomStr != null && !mapBottomStr.equals("")) {
            try {
                mapTop = Double.parseDouble(mapBottomStr);
            } catch (NumberFormatException ignored) {
            }
        }
        // right and left are swapped as in getPointsCenter. Example: borders top 48.3, bottom
        // 48.1, left 16.2 and right 16.6 give spans 0.2 and 0.4 and zoom 10.
        return getZoomLevel(mapTop, mapBottom, mapRight, mapLeft);
    }

    /**
     * An "offline_map_type" extra other than 0 wins. Otherwise a user setting of 2 or 1 is used;
     * with neither, any non-zero server setting gives 2 and zero gives 1.
     */
    protected int getMapType() {
        int mapType = 0;

        Bundle extrasBundle = this.getIntent().getExtras();
        if (extrasBundle != null)
            mapType = extrasBundle.getInt("offline_map_type");
        if (mapType == 0) {
            int userPreference = myPreferencesManager.loadIntPreferences("map_setting_type_user");
            if (userPreference == 2)
                mapType = 2;
            else if (userPreference == 1)
                mapType = 1;
            else {
                int serverPreference = myPreferencesManager.loadIntPreferences("map_setting_type_server");
                if (serverPreference != 0)
                    mapType = 2;
                else
                    mapType = 1;
            }
        }

        return mapType;
    }

    public void restartApp() {
        Helper.restartApp(this);
    }

    protected void showBuyDialog() {
        if (!shouldShowBuyDialog())
            return;

        // The first call after opening with routing shown only clears the flag and shows no
        // dialog.
        if (isRoutingShow) {
            isRoutingShow = false;
        } else {
            // The counter rises with every dialog shown. Values 1 to 4 offer a free try; from 5
            // on, only buying or cancelling remain.
            int showedCounter = myPreferencesManager
                    .loadIntPreferences("offline_map_show_calculate_counter") + 1;
            myPreferencesManager.saveIntPreferences("offline_map_show_calculate_counter",
                    showedCounter);
            if (showedCounter < 5) {
                easyTracker.send(MapBuilder.createEvent(
                        "buy alert", "free", "loads", null).build());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.buy_access_or_use_it_free));
                builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        easyTracker.send(MapBuilder.createEvent(
                                "buy alert", "free", "press buy", null).build());
                        billingHelper.onBuyClicked();
                        // Buying sets rerouting on the offline fragment; declining in either
                        // dialog clears it.
                        if (offlineMapFragment != null)
                            offlineMapFragment.rerouting = true;
                    }
                });
                // Shows the remaining tries as 5 minus the counter, so the first dialog reads
                // "(4)" and the fourth "(1)".
                builder.setNegativeButton(getString(R.string.try_for_free) + " (" + (5 - showedCounter) + ")",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                easyTracker.send(MapBuilder.createEvent("buy alert", "free",
                                        "press try for free", null).build());

                                if (offlineMapFragment != null)
                                    offlineMapFragment.rerouting = false;
                            }
                        });
                billingHelper.checkPurchases(builder.show());
            } else {
                easyTracker.send(MapBuilder.createEvent("buy alert", "only paid", "loads", null).build());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.click_buy));
                builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        easyTracker.send(MapBuilder.createEvent("buy alert", "only paid", "press buy", null).build());

                        billingHelper.onBuyClicked();
                        if (offlineMapFragment != null)
                            offlineMapFragment.rerouting = true;
                    }
                });
                builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        easyTracker.send(MapBuilder.createEvent("buy alert", "only paid", "press cancel", null).build());
                        // Cancelling the paid-only dialog moves the user from the offline tab to
                        // the online map.
                        mapTrigger = "online_map";
                        if (offlineMapFragment != null)
                            offlineMapFragment.rerouting = false;
                        showSelectedFragment();
                    }
                });
                billingHelper.checkPurchases(builder.show());
            }
        }
    }

    protected void showInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.eanter_text));
        final EditText input = new EditText(this);
        // FILL_PARENT is the older name for MATCH_PARENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed; an empty string is stored as the search
                        // like any other.
                        applyQuery(input.getText().toString());
                    }
                });
        builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }



    /**
     * Stores the current tab under the route key; nothing in this class reads it back.
     */
    public void saveMapTriggerForRoute() {
        myPreferencesManager.saveStringPreferences(
                "map_trigger_for_add_point_to_route",
                mapTrigger);
    }

    protected void unzipOfflineMap() {
        Log.d(logTag, "Start unzip");

        String mapFileName = getOfflineMapName();

        java.io.File tempZipFile = new File(Environment.getExternalStorageDirectory()
                + "/mobotex/"
                + mapFileName + ".zip");

        Log.d(logTag, "Start unzip");
        Log.d(logTag, "!getMapFile(mapFileName).exists() = "
                + (!getMapFile2(mapFileName).exists()));
        Log.d(logTag, "zipFile.exists() = " + tempZipFile.exists());
        Log.d(logTag, "zipFile.length()==getMapDataSize() = "
                + (tempZipFile.length() == getMapDataSize2()));
        Log.d(logTag, "zipFile.length() = " + tempZipFile.length());
        Log.d(logTag, "getMapDataSize() = " + getMapDataSize2());
        // Unzips only when no .map file exists yet, the zip is present and its byte length equals
        // the stored size, so a partial download is left alone. Example: a stored size of
        // "5242880" and a 5242880-byte zip pass; a 4000000-byte zip does not.
        if (!getMapFile2(mapFileName).exists() && tempZipFile.exists()
                && tempZipFile.length() == getMapDataSize2()) {
            Log.d(logTag, "Start unzip 2");

            new UnZipHelper().unzipFile(this, tempZipFile, null, null,
                    easyTracker);
        }
    }

    /**
     * Returns 0 for a missing, empty or unparsable size, which a non-empty zip can never match in
     * unzipOfflineMap.
     */
    protected float getMapDataSize2() {
        float size = 0.0f;
        String sizeStr = myPreferencesManager.loadStringPreferences("offline_map_file_size_v2");
        if (sizeStr != null && !sizeStr.equals(""))
            try {
                size = Float.parseFloat(sizeStr);
            } catch (NumberFormatException ignored) {
            }

        return size;
    }
}
