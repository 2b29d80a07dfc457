package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The raster map fragment and the map settings screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = MapScreensTest.ShadowZoomButtons.class)
public class MapScreensTest {

    /** Robolectric's framework lacks the zoom buttons' controls the raster map view switches on and off. */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }

        @Implementation
        protected void setVisible(boolean visible) {
        }
    }

    /** The map settings screen shows the chosen map type and saves a new choice. */
    @Test
    public void mapSettingsSwitchesToRaster() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        MapSettingsActivity settings = Host.start(MapSettingsActivity.class, new Intent());
        ListView list = (ListView) settings.findViewById(R.id.map_settings_lv);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(settings.getString(R.string.map_settings_type_vector),
                ((TextView) row.findViewById(R.id.map_settings_item_subtitle)).getText().toString());

        row.performClick();
        Host.idle();
        shadowOf(Host.shownDialog()).clickOnItem(0);
        assertEquals(1, prefs.loadIntPreferences("map_setting_type_user"));
        row = list.getAdapter().getView(0, null, list);
        assertEquals(settings.getString(R.string.map_settings_type_raster),
                ((TextView) row.findViewById(R.id.map_settings_item_subtitle)).getText().toString());
    }

    /** The raster map over the downloaded mbtiles archive shows the points as markers and offers to delete it. */
    @Test
    public void rasterMapShowsTheArchiveAndItsMarkers() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        File archive = new File(MapHost.mobotex(), "offlineRaster1443.mbtiles");
        archive.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(archive, null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO tiles VALUES (12, 2476, 2815, x'89504e47')");
        }
        rasterPrefs(prefs, archive.length());
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        MapOsmDroidFragment raster = host(map);

        assertEquals(View.GONE, raster.downloadToolbar.getVisibility());
        int markers = 0;
        for (Overlay overlay : raster.mapView.getOverlays()) {
            markers += overlay instanceof DroidMarker ? 1 : 0;
        }
        assertEquals(8, markers);
        assertEquals(map.getString(R.string.default_delete), raster.downloadButton.getText().toString());
    }

    /** Without the archive the raster map's own button downloads it (E1's mbtiles url) through DownloadManager. */
    @Test
    public void rasterMapDownloadsItsArchive() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        rasterPrefs(prefs, 4096);
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        MapOsmDroidFragment raster = host(map);
        assertEquals(View.VISIBLE, raster.downloadToolbar.getVisibility());

        raster.downloadButton.performClick();
        Host.idle();
        assertEquals(map.getString(R.string.default_no_wifi), MapHost.dialogMessage());
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download without Wi-Fi
        Host.idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://api.portal.example/files/1443/offlineRaster1443.mbtiles",
                shadowOf(downloads.getRequest(raster.downloadHelper.getEnqueue(1))).getUri().toString());
    }

    private static void rasterPrefs(MyPreferencesManager prefs, long size) {
        prefs.saveStringPreferences("offline_map_name_mbtiles", "offlineRaster1443.mbtiles");
        prefs.saveStringPreferences("offline_map_url_mbtiles", "http://api.portal.example/files/1443/offlineRaster1443.mbtiles");
        prefs.saveStringPreferences("offline_map_file_size_mbtiles", String.valueOf(size));
        prefs.saveStringPreferences("offline_map_scale_mbtiles", "16");
    }

    /** The raster map in the map screen's fragment container, where the screen shows its map tabs. */
    private static MapOsmDroidFragment host(EasyMapActivity map) {
        MapOsmDroidFragment raster = new MapOsmDroidFragment();
        map.getSupportFragmentManager().beginTransaction().replace(R.id.map_fragment_container, raster).commitNow();
        Host.idle();
        return raster;
    }
}
