/*
 * Sets up the state the map tests start from and gives them small probes to read results. Each
 * test calls prepare first. It then calls unpackOfflineMap or locate when it needs an offline map
 * or a position, and only then starts a map screen. The other helpers read back what the screens
 * did: rows of the user database, row counts, the offline renderer layer, the shown dialog's text,
 * and whether a view tree shows a given text.
 */
package com.beldario.appid1443.map_module;

import android.os.Environment;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.start.StartActivity;

import localserver.LocalServer;

import org.robolectric.Robolectric;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/** What the start leaves behind for the map screens: the main database, the map prefs of the main JSON, the unpacked offline map. */
final class MapHost {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private MapHost() {
    }

    /**
     * The prefs are written through the app's own preferences manager, so any screen started
     * afterwards reads these values. The manager is returned so a test can change one more pref
     * after setup, as the traffic, sort and access tests do.
     */
    static MyPreferencesManager prepare() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        // The centre sits inside the border box below: longitude 37.55 < 37.62 < 37.69 and
        // latitude 55.70 < 55.75 < 55.80. MapRulesTest expects a route start outside this box to
        // be moved to exactly this centre.
        prefs.saveStringPreferences("latitude_center", "55.75");
        prefs.saveStringPreferences("longitude_center", "37.62");
        prefs.saveStringPreferences("map_border_left", "37.55");
        prefs.saveStringPreferences("map_border_bottom", "55.70");
        prefs.saveStringPreferences("map_border_right", "37.69");
        prefs.saveStringPreferences("map_border_top", "55.80");
        // Same file name that unpackOfflineMap writes and that the download tests look for under
        // mobotex.
        prefs.saveStringPreferences("offline_map_name", "offlineMap1443.zip");
        prefs.saveStringPreferences("offline_map_url", "http://api.portal.example/files/1443/offlineMap1443.zip");
        prefs.saveStringPreferences("offline_map_file_size_v2", "9062");
        // These two, together with the banner unit below, are what bannerOnlyWhenAdsOnAndUnpaid
        // expects to show the banner.
        prefs.saveStringPreferences("is_offline_map_paid", "1");
        prefs.saveStringPreferences("is_show_ads", "1");
        prefs.saveStringPreferences("admob_number_banner", "ca-app-pub-0000000000000000/0000000002");
        prefs.saveStringPreferences("default_language", "en");
        prefs.saveIntPreferences("map_setting_type_user", 2);
        return prefs;
    }

    /**
     * External-storage directory that holds offlineMap1443.zip before unpacking and
     * offlineMap1443-gh after it.
     */
    static File mobotex() {
        return new File(Environment.getExternalStorageDirectory(), "mobotex");
    }

    /** The offline map as the start unpacks it: the asset copied to /mobotex and unzipped with the start's own unzip. */
    static void unpackOfflineMap() throws Exception {
        // The zip is written where a download would leave it. It is deleted after unzipping,
        // matching the download tests, which treat a missing zip as finished.
        File zip = new File(mobotex(), "offlineMap1443.zip");
        // The directory may not exist yet on a freshly prepared device, and FileOutputStream would
        // fail without it.
        zip.getParentFile().mkdirs();
        try (InputStream in = Host.app().getAssets().open("offlineMap1443-v2.zip"); OutputStream out = new FileOutputStream(zip)) {
            in.transferTo(out);
        }
        // get() on a built but not created controller returns the activity with no lifecycle calls
        // run, which is enough to reach unzipFile.
        Robolectric.buildActivity(StartActivity.class).get().unzipFile(zip);
        zip.delete();
    }

    /** The device's last known position, as its location providers report it. */
    static void locate(double latitude, double longitude) {
        // Both GPS and network providers receive the same fix, so the position is there whichever
        // of the two the app asks. Each provider is enabled before its location is simulated.
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The user point of that name in the user database: {server_id, user_point}, or null. */
    static String[] userPoint(String name) {
        // Opens the user database read-only by its path in the app's databases directory. The map
        // tests name a long-pressed point by its coordinates, e.g. "55.7501, 37.6102". Only the
        // first matching row is read, and null comes back when there is none. Try-with-resources
        // closes the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT server_id, user_point FROM markers WHERE name=?", new String[]{name})) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        }
    }

    /**
     * Returns the number of rows the SQL yields in the named database, opened read-only. The query
     * takes no arguments, so callers write their values into the SQL string.
     */
    static int count(String database, String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** The renderer layer of the offline map, whose gestures the map view hands on (a long press). */
    static TileRendererLayer tileLayer(VectorMapFragment vector) {
        // Returns the first TileRendererLayer in layer order. A map without one fails the test
        // with an AssertionError instead of returning null.
        for (Layer layer : vector.mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                return (TileRendererLayer) layer;
            }
        }
        throw new AssertionError("no map layer");
    }
    /**
     * Reads the android.R.id.message view of the shown dialog. A dialog without that view makes
     * getText throw a NullPointerException.
     */
    static String dialogMessage() {
        return ((TextView) Host.shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Whether a view (a list row) shows that text. */
    static boolean shows(android.view.View view, String text) {
        // A TextView matches only on its whole text, exactly. A row showing "Cafes" is true for
        // "Cafes" but false for "Cafe".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Children are searched depth-first in order, and the first hit ends the search.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
