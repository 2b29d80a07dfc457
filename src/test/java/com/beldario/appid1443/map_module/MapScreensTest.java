package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStreamReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The raster map on the offline tab and the map settings screen. */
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

    /**
     * With the raster type chosen (the settings' "Raster"), the offline tab shows the raster map; without the archive
     * its toolbar's Download fetches the main JSON's mbtiles from the server, and the map then shows the points as markers.
     */
    @Test
    public void offlineTabShowsTheRasterMapAndDownloadsItsArchive() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        JSONObject offlineMap = (JSONObject) ((JSONObject) new JSONParser().parse(new InputStreamReader(
                Host.app().getAssets().open("en/main_json.txt")))).get("offlineMap");
        // as the start saves them from the main JSON
        prefs.saveStringPreferences("offline_map_name_mbtiles", (String) offlineMap.get("mbtiles_name"));
        prefs.saveStringPreferences("offline_map_url_mbtiles", (String) offlineMap.get("mbtiles_url"));
        prefs.saveStringPreferences("offline_map_file_size_mbtiles", (String) offlineMap.get("mbtiles_fileSize"));
        prefs.saveStringPreferences("offline_map_scale_mbtiles", (String) offlineMap.get("map_scale"));
        prefs.saveIntPreferences("map_setting_type_user", 1);
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        MapOsmDroidFragment raster = map.rasterMapFragment;
        assertTrue(raster.isVisible());
        assertEquals(View.VISIBLE, raster.downloadToolbar.getVisibility());

        raster.downloadButton.performClick();
        Host.idle();
        assertEquals(map.getString(R.string.default_no_wifi), MapHost.dialogMessage());
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download without Wi-Fi
        Host.settle(500);
        File archive = new File(MapHost.mobotex(), "offlineRaster1443.mbtiles");
        assertEquals(Long.parseLong((String) offlineMap.get("mbtiles_fileSize")), archive.length());
        assertEquals(View.GONE, raster.downloadToolbar.getVisibility());
        int markers = 0;
        for (Overlay overlay : raster.mapView.getOverlays()) {
            markers += overlay instanceof DroidMarker ? 1 : 0;
        }
        assertEquals(8, markers);

        prefs.saveIntPreferences("map_setting_type_user", 2);
        map.showSelectedFragment();
        Host.idle();
        assertTrue(map.offlineMapFragment.isVisible());
    }
}
