/*
 * Shows an osmdroid map whose tiles come from a locally stored MBTiles archive, puts the host
 * activity's points on it as markers, and manages downloading that archive. onAttach keeps the
 * host as a BaseMapActivity and onCreateView inflates or reuses the layout. onActivityCreated
 * reads the archive URL, size, file name, maximum zoom and map type from preferences, wires the
 * buttons, then builds the map in initMapView. Each onResume reloads points, redraws markers and
 * restores the saved or fitted position once layout is done, and onPause saves centre and zoom.
 * startDownload registers a DownloadReceiver that rebuilds the map view once the archive has
 * arrived.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.NotificationActivity;
import com.beldario.appid1443.map_module.marker.MarkerIconHelper;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;
import com.beldario.appid1443.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The host activity must extend BaseMapActivity. Its mapItems, mapController, easyTracker and
 * billingHelper are read directly throughout.
 */
public class MapOsmDroidFragment extends Fragment {

    protected MapView mapView;
    protected ResourceProxy resourceProxy;
    protected MyLocationNewOverlay myLocationOverlay;
    BaseMapActivity mapActivity;
    View rootView;
    ProgressBar progressBar;
    Context context;
    public DownloadButton downloadButton;
    TextView progressValue;
    LinearLayout buyWindow;
    Button buyButton;
    MyPreferencesManager preferences;
    RelativeLayout mapLayout;
    /**
     * Top zoom level for both the tile source and the view. It stays 17 unless
     * "offline_map_scale_mbtiles" holds a number.
     */
    int maxZoom = 17;
    /**
     * Expected archive size in bytes, read from preferences, and 0 when that value is missing or
     * not a number. initMapView accepts a local file whose length is at least this value, while
     * updateDownloadState needs the exact length.
     */
    long fileSize = 0;
    /**
     * mapFileName is relative to the "mobotex" folder in external storage.
     */
    String mapFileName, mbtilesUrl;
    /**
     * After onActivityCreated it is 1 or 2, and the settings dialog checks item mapSettingType -
     * 1.
     */
    int mapSettingType;
    public DroidMarker markerOverlay;
    public DownloadHelper downloadHelper;
    /**
     * Thread returned by DownloadHelper.showProgress. onResume starts another only when this one
     * is null or has finished.
     */
    Thread progressThread;
    /**
     * Non-null only while a receiver is registered on the host activity. The field is set back to
     * null after each unregister so the same receiver is never unregistered twice.
     */
    BroadcastReceiver downloadReceiver;
    Logger log = Helper.getMyLog(MapOsmDroidFragment.class.getName());
    MarkerIconHelper markerIconProvider;
    LinearLayout downloadToolbar;

    /**
     * removeOnGlobalLayoutListener exists from API 16. Older releases only have the deprecated
     * removeGlobalOnLayoutListener, so the SDK check picks the name.
     */
    @SuppressWarnings("deprecation")
    final void removeLayoutListener(final ViewTreeObserver.OnGlobalLayoutListener listener) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Builds a new MapView on each call and adds it to mapLayout. Callers must remove any previous
     * view first, as the download receiver does. It needs rootView, context, buyWindow,
     * downloadToolbar, mapFileName and fileSize to be set already.
     */
    final void initMapView() {
        mapLayout = (RelativeLayout) rootView.findViewById(R.id.map_osm_fragment_raster_maplayout);
        MapView.LayoutParams rlp = new MapView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, null, 0, 0, 0);
        // Offline tile source named "mbtiles" with 256 px PNG tiles for zooms 1 to maxZoom. Only
        // the local archive supplies its tiles.
        XYTileSource rs = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 1,maxZoom, 256, ".png",
                new String[]{"http://example.org/"});
        SimpleRegisterReceiver icf = null;
        resourceProxy = new org.osmdroid.DefaultResourceProxyImpl(context.getApplicationContext());

        icf = new SimpleRegisterReceiver(this.getActivity());

        Log.d("MapOsmDroidFragment", "mapFileName= "+mapFileName);
        // With fileSize 0 any existing file passes the length test below, because every length is
        // at least 0.
        File fileOfflineRasterMap = new File(Environment.getExternalStorageDirectory()+"/mobotex/"+mapFileName);

        // Use the downloaded MBTiles archive only when it is at least as large as the server copy
        if (!mapFileName.equals("")&&fileOfflineRasterMap.exists()&&fileOfflineRasterMap.length()>=fileSize) {
            downloadToolbar.setVisibility(View.GONE);
            IArchiveFile[] mPackagedArchives = {org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(fileOfflineRasterMap)};
            MapTileFileArchiveProvider mbtiles = new MapTileFileArchiveProvider(icf, rs,mPackagedArchives);
            MapTileProviderArray tileProvider = new MapTileProviderArray(rs, null,
                    new MapTileModuleProviderBase[] { mbtiles });

            // The archive provider is the only module in the array, so tiles come from the
            // downloaded file alone.
            mapView = new MapView(context, 256, resourceProxy, tileProvider);
        }else {
            // Without a usable archive the view gets no tile provider. The download toolbar is
            // shown unless the buy window is already visible.
            mapView = new MapView(context, 256, resourceProxy, null);
            if(buyWindow.getVisibility()!=View.VISIBLE)
            downloadToolbar.setVisibility(View.VISIBLE);
        }

        mapLayout.addView(mapView, rlp);
        // The map view was just added on top of mapLayout, so the buy window is raised back above
        // it.
        buyWindow.bringToFront();
        // Stops the view from fetching tiles over the network.
        mapView.setUseDataConnection(false);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        ((TextView)rootView.findViewById(R.id.map_osm_fragment_raster_size)).setText(String.format("%.2f", Float.valueOf(Float.valueOf(fileSize).floatValue() / 1048576)) + " Mb");

        // The GPS-backed location overlay starts listening here, stops in onPause and restarts in
        // onResume.
        myLocationOverlay = new MyLocationNewOverlay(context, new GpsMyLocationProvider(context),mapView);
        mapView.getOverlays().add(this.myLocationOverlay);

        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(true);
        myLocationOverlay.enableMyLocation();

    }

    /**
     * Uses zoom 12 and point 0,0 unless "map_zoom", "latitude_center" and "longitude_center" hold
     * values. For example, "map_zoom" set to "14" with an empty latitude gives zoom 14 at latitude
     * 0. A value that is present but not numeric throws NumberFormatException.
     */
    final void centerMap() {

        int MAP_DEFAULT_ZOOM = 12;

        if(!preferences.loadStringPreferences("map_zoom").equals("")) {
            MAP_DEFAULT_ZOOM = Integer.valueOf(preferences.loadStringPreferences("map_zoom"));
        }

        mapView.getController().setZoom(MAP_DEFAULT_ZOOM);
        // Caps later zooming at maxZoom, which comes from the archive's scale setting.
        mapView.setMaxZoomLevel(maxZoom);

        double mDefaultLatitude = 0;
        String centerLatitudeString =  preferences.loadStringPreferences("latitude_center");
        Log.d("MapOsmDroidFragment","centerLatitudeString= "+centerLatitudeString);
        if(!centerLatitudeString.equals(""))
            mDefaultLatitude = Double.valueOf(centerLatitudeString);

        double mDefaultLongitude = 0;
        String centerLongitudeString =  preferences.loadStringPreferences("longitude_center");
        Log.d("MapOsmDroidFragment","centerLongitudeString= "+centerLongitudeString);
        if(!centerLongitudeString.equals(""))
            mDefaultLongitude = Double.valueOf(centerLongitudeString);

        GeoPoint geoPoint = new GeoPoint(mDefaultLatitude, mDefaultLongitude);

        Log.d("MapOsmDroidFragment","centerLatitude= "+mDefaultLatitude);
        Log.d("MapOsmDroidFragment","centerLongitude= "+mDefaultLongitude);
        mapView.getController().setCenter(geoPoint);
    }

    /**
     * The item must carry "latitude" and "longitude" strings that parse as doubles.
     */
    protected DroidMarker createMarker(HashMap<String, String> item, boolean selected) {

        double latitude = Double.valueOf(item.get("latitude"));
        double longitude = Double.valueOf(item.get("longitude"));
        GeoPoint point = new GeoPoint(latitude, longitude);
        DroidMarker marker = new DroidMarker(mapView, item, this);
        marker.setPosition(point);
        // Anchor 0.5, 1.0 puts the bottom centre of the icon on the point, so a pin's tip marks
        // the spot.
        marker.setAnchor(0.5F, 1.0F);

        // Unselected markers get a per-item icon from MarkerIconHelper, and selected ones get one
        // fixed drawable.
        if (!selected) {
            marker.setIcon(markerIconProvider.getMarkerIcon(item));
        } else {
            marker.setIcon(context.getResources().getDrawable(R.drawable.ic_point_selected_osm_droid));
        }

        return marker;
    }

    /**
     * Acts only when the host is a RouteMapActivity. The text view is made visible even when the
     * call returns null, and it then keeps whatever text the layout gave it.
     */
    public void showRouteDistance() {

        if (mapActivity instanceof RouteMapActivity) {

            TextView distanceText = (TextView) rootView.findViewById(R.id.map_fragment_route_distance);
            distanceText.setVisibility(View.VISIBLE);

            String distance = ((RouteMapActivity)mapActivity).isOfflineMapMissing();

            if(distance!=null) {
                // For example, a returned "12.4" is shown as "12.4 km.".
                distanceText.setText(distance+" km.");
            }

        }

    }

    protected void registerDownloadReceiver() {

        // Each call replaces any earlier receiver with a new one. It is unregistered after a
        // successful download completes or when the fragment is destroyed.
        if (downloadReceiver != null) {
            mapActivity.unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // One receiver handles both the completion broadcast and taps on the download
        // notification.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mapActivity.registerReceiver(downloadReceiver, filter);

    }

    /**
     * Does nothing until both the view and the host exist. It clears the tile cache and every
     * overlay, then adds one marker per item in list order.
     */
    protected void addMarkersToMap(){

        Log.d("MapOsmDroidFragment","addMarkersToMap");

        if(mapView!=null&&mapActivity!=null) {

            mapView.getTileProvider().clearTileCache();
            mapView.getOverlays().clear();

            if(mapActivity.mapItems !=null) {

                for (int i = 0; i < mapActivity.mapItems.size(); i++) {
                    DroidMarker marker = createMarker(mapActivity.mapItems.get(i),false);

                    mapView.getOverlays().add(marker);

                    // With exactly one item, the marker's own addMarkerToMap is also called.
                    if(mapActivity.mapItems.size() == 1)
                        marker.addMarkerToMap(marker,mapView);
                }
            }

            // Forces a redraw so the new overlays appear without waiting for user input.
            mapView.invalidate();
        }
    }

    /**
     * Reads the access type and the paid flag from preferences. initMapView checks buyWindow's
     * visibility before showing the download toolbar, so this must run before it.
     */
    public void updateOfflineBuyWindow() {

        int tileSourceType = preferences.loadIntPreferences("offline_map_access");
        String isPaidFlag = preferences.loadStringPreferences("is_offline_map_paid");

        if(tileSourceType == 1||isPaidFlag.equals("0")){
            buyWindow.setVisibility(View.GONE);
        } else {
            buyWindow.setVisibility(View.GONE);
        }

    }

    /**
     * Only an exact length match counts as downloaded. For example, 30 MB on disk with fileSize 50
     * MB resets the button to "startDownload" at 0%. The button's click action is rebound with the
     * current file on every call.
     */
    public void updateDownloadState() {

        File fileOfflineRasterMap = new File(Environment.getExternalStorageDirectory()+"/mobotex/"+mapFileName);

        Log.d("MapOsmDroidFragment","Путь к карте: "+Environment.getExternalStorageDirectory());
        Log.d("MapOsmDroidFragment","Размер файла= "+fileOfflineRasterMap.length());
        Log.d("MapOsmDroidFragment","Размер файла на сервере= "+fileSize);
        if(fileOfflineRasterMap.exists()&&fileOfflineRasterMap.length()==fileSize) {
            downloadButton.setType("delete",0);
            progressBar.setProgress(100);
            progressValue.setText("100%");
        }else{
            downloadButton.setType("startDownload",0);
            progressBar.setProgress(0);
            progressValue.setText("0%");
        }

        downloadButton.setClickAction(mapActivity, this, fileOfflineRasterMap, mapActivity.easyTracker, false);

    }

    /**
     * The receiver is registered before the download is queued so the completion broadcast cannot
     * be missed. The 1 passed to beginDownload and showProgress matches the getEnqueue(1) lookup
     * in DownloadReceiver.
     */
    public void startDownload () {

        registerDownloadReceiver();
        downloadHelper.beginDownload(fileSize,mbtilesUrl,mapFileName,1, true);
        progressThread = downloadHelper.showProgress(progressBar, progressValue, downloadButton,1);

        downloadButton.setType("cancel",0);

    }

    /**
     * The centre is stored as floats, so coordinates lose precision beyond about seven significant
     * digits. mapView must be non-null here.
     */
    protected void savePosition() {

        preferences.saveFloatPreferences("last_latitude", (float) mapView.getMapCenter().getLatitude());
        preferences.saveFloatPreferences("last_longitude", (float) mapView.getMapCenter().getLongitude());
        preferences.saveIntPreferences("last_zoom", mapView.getZoomLevel());

        log.info("SAVED ZOOM = "+mapView.getZoomLevel());
    }

    protected void refreshMarkers() {
        Log.d("MapOsmDroidFragment","refreshMarkers");
        if(mapView!=null) {

            // Points are reloaded first because addMarkersToMap reads mapActivity.mapItems.
            mapActivity.loadPoints();

            double savedLatitude = preferences.loadFloatPreferences("last_latitude");
            double savedLongitude = preferences.loadFloatPreferences("last_longitude");
            // The restored zoom is the saved one. For example, a saved zoom of 12
            // reopens at 12.
            int savedZoom = preferences.loadIntPreferences("last_zoom");

            // addMarkersToMap clears all overlays, so DroidOverlay is added after it to survive
            // and sit above the markers.
            addMarkersToMap();

            DroidOverlay ov = new DroidOverlay(context);
            mapView.getOverlays().add(ov);

            ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();

            // Positioning waits for the first layout pass, when the view has its size. The
            // listener removes itself after one run.
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutReadyListener(savedLatitude, savedLongitude, savedZoom));
        }
    }

    /**
     * When points exist, the centre point's altitude is used as the zoom level. With no points, or
     * a null item list, it falls back to centerMap.
     */
    public void showAllMarkers() {

        if((mapActivity.mapItems!=null)&&(mapActivity.mapItems.size()>0)&&(mapView!=null)) {

            GeoPoint pointsCenter = mapActivity.getPointsCenter();
            mapView.getController().setZoom(pointsCenter.getAltitude());
            mapView.getController().setCenter(pointsCenter);

        }else if(mapView!=null) {

            centerMap();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MapOsmDroidFragment", "onActivityCreated");

        // Every later step, and the preference manager, use this activity as the context.
        context = getActivity();

        downloadHelper = new DownloadHelper(mapActivity);
        preferences = new MyPreferencesManager(context);

        mbtilesUrl = preferences.loadStringPreferences("offline_map_url_mbtiles");
        String fileSizeString = preferences.loadStringPreferences("offline_map_file_size_mbtiles");
        // An empty or unparseable size leaves fileSize at 0, which makes initMapView accept any
        // existing file.
        if(fileSizeString!=null&&!fileSizeString.equals("")) {
            try {
                fileSize = Long.valueOf(fileSizeString);
            } catch (NumberFormatException nfe) {
                fileSize = 0;
            }
        }
        mapFileName = preferences.loadStringPreferences("offline_map_name_mbtiles");

        ((LinearLayout)rootView.findViewById(R.id.map_osm_fragment_raster_show_all)).setOnClickListener(new ShowAllClickListener());

        ((TextView)rootView.findViewById(R.id.license_text)).setMovementMethod(LinkMovementMethod.getInstance());

        downloadToolbar = (LinearLayout)rootView.findViewById(R.id.map_osm_fragment_raster_download_toolbar);

        String mapScaleString = preferences.loadStringPreferences("offline_map_scale_mbtiles");
        if(mapScaleString!=null&&!mapScaleString.equals("")) {
            // A present but non-numeric scale throws NumberFormatException, because this parse has
            // no try block.
            maxZoom = Integer.valueOf(mapScaleString);
            Log.d("MapOsmDroidFragment", "mapScale= " + maxZoom);
        }

        LinearLayout rasterSettingsButton = (LinearLayout)rootView.findViewById(R.id.map_osm_fragment_raster_layout_frame);

        mapSettingType = preferences.loadIntPreferences("map_setting_type_user");

        // No user choice yet: fall back to the type configured on the server
        if(mapSettingType ==0) {

            // A server value of 0 maps to type 1 and any other value to type 2. For example, a
            // server value of 3 gives type 2.
            if (preferences.loadIntPreferences("map_setting_type_server")==0) {

                mapSettingType = 1;
            }else {

                mapSettingType = 2;
            }
        }

        rasterSettingsButton.setOnClickListener(new RasterSettingsClickListener());

        ((LinearLayout) rootView.findViewById(R.id.map_osm_fragment_raster_my_position_frame)).setOnClickListener(new MyPositionClickListener());

        // buyWindow and downloadToolbar must be found before initMapView, which reads and sets
        // their visibility.
        buyWindow = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_raster_buy_window);
        updateOfflineBuyWindow();

        buyButton = (Button) rootView.findViewById(R.id.map_osm_fragment_raster_buy_button);
        buyButton.setOnClickListener(new BuyClickListener());

        progressBar = (ProgressBar) rootView.findViewById(R.id.map_osm_fragment_raster_progressbar);
        progressValue = (TextView) rootView.findViewById(R.id.map_osm_fragment_raster_progress_value);

        downloadButton = (DownloadButton) rootView.findViewById(R.id.map_osm_fragment_raster_download);
        ColorsManager cnm = new ColorsManager(context);
        downloadButton.setBackgroundColor(cnm.getTitleColor());
        // Needs downloadButton, progressBar and progressValue to be found first, and sets their
        // initial state from the file on disk.
        updateDownloadState();

        initMapView();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that is not a BaseMapActivity throws ClassCastException here. onCreateView relies
        // on this field, so this must run before it.
        mapActivity =(BaseMapActivity) activity;
        markerIconProvider = new MarkerIconHelper(activity);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MapOsmDroidFragment", "onCreateView");
        mapActivity.easyTracker.send(MapBuilder.createEvent("map", "raster", "loads", null).build());

        // The view is kept across calls. On reuse it is detached from its old parent first,
        // because a view can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.map_osm_fragment_rastr, container, false);
        } catch (InflateException e) {
        }
        // When inflation fails, rootView stays null and the host's restartApp is called. The null
        // is still returned.
        if(rootView == null) {
            mapActivity.restartApp();
        }

        showRouteDistance();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MapOsmDroidFragment", "onDestroy");

        // Unregisters a receiver that is still waiting, so the host does not keep delivering to
        // this destroyed fragment.
        if(downloadReceiver!=null){
            mapActivity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(mapView!=null){
            mapView.getTileProvider().clearTileCache();
            mapView.getOverlays().clear();
        }
        mapView = null;
        resourceProxy = null;
        myLocationOverlay = null;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("MapOsmDroidFragment", "onDestroyView");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MapOsmDroidFragment", "onPause");

        if(myLocationOverlay!=null)
        myLocationOverlay.disableMyLocation();

        if(mapActivity.mapController !=null)
        mapActivity.mapController.hideInfoWindow();

        // Clears the helper's downloading flag when the fragment leaves the foreground.
        downloadHelper.downloading = false;

        // The centre and zoom saved here are what LayoutReadyListener restores on the next
        // onResume.
        savePosition();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's buy dialog is requested each time the fragment resumes.
        mapActivity.showBuyDialog();

        if(myLocationOverlay!=null)
            myLocationOverlay.enableMyLocation();

        refreshMarkers();
        Log.d("MapOsmDroidFragment", "showProgressThread= "+progressThread);
        // Starts a progress thread only when none is running, so two threads never drive the same
        // bar.
        if(progressThread == null||progressThread != null&&!progressThread.isAlive()) {
            progressThread = downloadHelper.showProgress(progressBar, progressValue, downloadButton,1);
        }

        // Runs last so the button and bar match the file on disk even if a download finished while
        // paused.
        updateDownloadState();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class ShowAllClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mapActivity.easyTracker.send(MapBuilder.createEvent("map", "raster", "show all points", null).build());
            showAllMarkers();
        }
    }

    /**
     * The dialog is shown only when "offline_map_file_size" is non-empty. Item 0 is the raster map
     * with fileSize and item 1 the vector map with that stored size. For example, 10485760 bytes
     * is labelled 10.00 Mb. A non-numeric stored size throws NumberFormatException.
     */
    class RasterSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.map_settings_type));
            String fileSizeStringServer = preferences.loadStringPreferences("offline_map_file_size");
            if(!fileSizeStringServer.equals("")) {
                builder.setSingleChoiceItems(new String[]{context.getString(R.string.map_settings_type_raster)+" ( " + String.format("%.2f", Float.valueOf(Float.valueOf(fileSize).floatValue() / 1048576)) + " Mb )",context.getString(R.string.map_settings_type_vector)+" ( "+ String.format("%.2f", Float.parseFloat(fileSizeStringServer)/1048576)+" Mb ) "}, mapSettingType-1,
                        new SettingTypeChoiceListener());
                builder.setPositiveButton(getString(R.string.default_ok),
                        new SettingTypeConfirmListener());
                builder.show();
            }

        }
    }

    /**
     * The choice is saved as soon as an item is tapped, before OK. Index 0 stores type 1 and index
     * 1 stores type 2.
     */
    class SettingTypeChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int i) {
            Log.d("", "i= " + i);
            if (i == 0) {
                preferences.saveIntPreferences("map_setting_type_user", 1);
            } else if (i == 1) {
                preferences.saveIntPreferences("map_setting_type_user", 2);
            }
        }
    }

    class SettingTypeConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Nothing happens when no user choice is stored or the stored choice equals the
            // current type. Otherwise the host swaps in the chosen fragment.
            if (preferences.loadIntPreferences("map_setting_type_user")==0||mapSettingType == preferences.loadIntPreferences("map_setting_type_user")){
                return;
            }

            mapActivity.easyTracker.send(MapBuilder.createEvent("map", "raster", "change map type", null).build());
            mapActivity.showSelectedFragment();

        }
    }

    class MyPositionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // With no overlay or no fix yet, a toast is shown and the map is not moved.
            if (myLocationOverlay == null || myLocationOverlay.getMyLocation() == null) {
                Toast.makeText(context,getString(R.string.map_my_position_not_found),Toast.LENGTH_SHORT).show();
                return;
            }

            mapView.getController().setCenter(myLocationOverlay.getMyLocation());

        }
    }

    class BuyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mapActivity.billingHelper.onBuyClicked();
        }
    }

    /**
     * Holds the position read in refreshMarkers until the map has been laid out.
     */
    class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

        final double savedLatitude;
        final double savedLongitude;
        final int savedZoom;

        LayoutReadyListener(double savedLatitude, double savedLongitude, int savedZoom) {
            this.savedLatitude = savedLatitude;
            this.savedLongitude = savedLongitude;
            this.savedZoom = savedZoom;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {

            // The saved position is used only when latitude, longitude and zoom are all non-zero.
            // A saved point on the equator, with latitude 0, is treated as absent and falls
            // through to fitting the points or centerMap.
            if(mapActivity instanceof FavoriteRouteMapActivity&&savedLatitude != 0&&savedLongitude!= 0&&savedZoom!=0) {

                mapView.getController().setZoom(savedZoom);
                mapView.getController().setCenter(new GeoPoint(savedLatitude, savedLongitude));

            } else if(savedLatitude != 0&&savedLongitude!= 0&&savedZoom!=0) {

                mapView.getController().setZoom(savedZoom);
                mapView.getController().setCenter(new GeoPoint(savedLatitude, savedLongitude));

            } else if ((mapActivity !=null)&&mapActivity.mapItems.size()>0){

                showAllMarkers();

            } else {

                centerMap();
            }

            // Removal makes the listener run once, so later layout passes do not reset the user's
            // pan and zoom.
            removeLayoutListener(this);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {

            Log.d("MapOsmDroidFragment", "ACTION");
            String action = arg1.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                DownloadManager.Query query = new DownloadManager.Query();

                // Only the download queued under key 1 is queried, so broadcasts for other
                // downloads find that record's status instead of their own.
                query.setFilterById(downloadHelper.getEnqueue(1));
                Cursor c = downloadHelper.getDownloadManager().query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only a successful status acts. Failed or pending results leave the receiver
                    // registered.
                    if (DownloadManager.STATUS_SUCCESSFUL == c
                            .getInt(columnIndex)) {
                        mapActivity.easyTracker.send(MapBuilder.createEvent("map", "raster", "end download", null).build());

                        // Records under a key built from the file name that this archive has
                        // finished downloading.
                        preferences.saveIntPreferences("map_is_loaded_" + mapFileName, 1);

                        // Rebuild the map view so it picks up the downloaded archive, with the
                        // points' markers on it again
                        ((ViewGroup) mapView.getParent()).removeView(mapView);

                        // initMapView now finds the full archive and builds the view with the
                        // MBTiles provider. addMarkersToMap then puts the markers back on the
                        // fresh view.
                        initMapView();
                        addMarkersToMap();

                        // After 5 seconds the button and bar are refreshed through
                        // updateDownloadState. The delay runs on the main thread, where broadcast
                        // receivers registered without a handler are called.
                        new Handler().postDelayed(new RefreshRunnable(this), 5000);
                        centerMap();
                        mapActivity.unregisterReceiver(downloadReceiver);
                        downloadReceiver = null;

                    }
                }
                // The cursor is closed whether or not a row or a success was found.
                c.close();
            }

            if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {

                Log.d("MapOsmDroidFragment","ACTION_NOTIFICATION_CLICKED");

                // A notification tap opens NotificationActivity. FLAG_CANCEL_CURRENT replaces any
                // earlier pending intent with request code 0.
                Intent intent = new Intent(mapActivity, NotificationActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(mapActivity.getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                try {
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    log.log(Level.SEVERE,"CanceledException", e);
                }
            }
        }
    }

    /**
     * Runs updateDownloadState so the button switches to "delete" once the file length matches
     * fileSize.
     */
    class RefreshRunnable implements Runnable {

        final DownloadReceiver receiver;

        RefreshRunnable(DownloadReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            updateDownloadState();
        }
    }

}
