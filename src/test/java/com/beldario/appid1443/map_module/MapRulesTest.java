/*
 * Each test sets up through MapHost.prepare, starts one screen, and changes one input: a pref, a
 * filter, a route start, a form field, the lifecycle or the server. It then checks a single
 * outcome. The private helpers at the end read the directory titles in order, look for an AdView
 * among a layout's direct children, and find the first EditText in a dialog.
 */
package com.beldario.appid1443.map_module;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the map jobs rest on: list order, the name filter, the map border, the banner, the e-mail check. */
@RunWith(AppTestRunner.class)
public class MapRulesTest {

    /** The directory lists recommended points first, each group nearest first, or by name when so chosen. */
    @Test
    public void directoryOrderRecommendedThenDistanceOrName() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        MapHost.locate(55.7465, 37.6221); // at the Bookshop on Garden Street
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        // The first four rows are the recommended group in both orders, and the other four follow.
        // By distance, the Bookshop, where the device stands, leads the second group. By name,
        // that group runs Bookshop, Clock, Hill, Riverside.
        assertEquals(Arrays.asList("Museum of River Trade", "Cafe Lantern", "Linden Park", "Old Town Market",
                "Bookshop on Garden Street", "Riverside Tea House", "Clock Tower Gallery", "Hill Garden"), rows(map));

        // Sort type 1 switches to name order, and the screen is started anew so that it reads the
        // pref.
        prefs.saveIntPreferences("maplist_sort_type", 1);
        map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        assertEquals(Arrays.asList("Cafe Lantern", "Linden Park", "Museum of River Trade", "Old Town Market",
                "Bookshop on Garden Street", "Clock Tower Gallery", "Hill Garden", "Riverside Tea House"), rows(map));
    }

    /** The category map's name filter matches either case of the first letter, within the category only. */
    @Test
    public void nameFilterKeepsTheCategorysMatches() throws Exception {
        MapHost.prepare();
        MapActivity map = Host.start(MapActivity.class, new Intent().putExtra("url", "103").putExtra("title", "Cafes")
                .putExtra("map_trigger", "list"));
        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_search);
        Host.idle();
        // The lowercase "tea" still matches Riverside Tea House, whose word starts with a capital
        // T.
        findEdit(Host.shownDialog().getWindow().getDecorView()).setText("tea");
        Host.shownDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Only one of the category's points is left.
        assertEquals(1, map.mapItems.size());
        assertEquals("Riverside Tea House", map.mapItems.get(0).get("name"));
        assertEquals("tea", ((TextView) map.findViewById(R.id.map_text_query)).getText().toString());
    }

    /** A route end outside the map's borders is replaced by the map centre, and the user is told. */
    @Test
    public void routeFromOutsideTheBordersStartsAtTheCentre() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        // The start 48.8566, 2.3522 lies far outside the borders, so the route is expected to
        // start at the prepared centre 55.75, 37.62, checked to 1e-9.
        map.showRoute("car", 48.8566, 2.3522, 55.7546, 37.6251);
        Host.waitFor(20000, () -> map.offlineMapFragment.routeResponses.size() > 0);
        assertEquals(55.75, map.offlineMapFragment.startLatitude, 1e-9);
        assertEquals(37.62, map.offlineMapFragment.startLongitude, 1e-9);
        assertEquals(map.getString(R.string.location_outside_the_map), ShadowToast.getTextOfLatestToast());
    }

    /** The main map shows the banner only while ads are on, unpaid, and a banner unit is set. */
    @Test
    public void bannerOnlyWhenAdsOnAndUnpaid() throws Exception {
        MyPreferencesManager prefs = MapHost.prepare();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        assertTrue(hasBanner(map.mapMainLayout));

        // Setting offline_map_access to 1 removes the banner once the screen is started again.
        prefs.saveIntPreferences("offline_map_access", 1);
        map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        assertFalse(hasBanner(map.mapMainLayout));
    }

    /** "Add your company" sends nothing until both fields are filled and the e-mail has an "@". */
    @Test
    public void addYourCompanyChecksTheFields() throws Exception {
        MapHost.prepare();
        AddYourCompanyActivity form = Host.start(AddYourCompanyActivity.class, new Intent());
        EditText email = (EditText) form.findViewById(R.id.addyourcompany_edittext);
        email.setText("owner@bakery.example");
        // With only the e-mail filled in, the form stops at all_fields_required.
        form.findViewById(R.id.addyourcompany_send).performClick();
        assertEquals(form.getString(R.string.all_fields_required), MapHost.dialogMessage());

        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText("Belgrove Bakery");
        // Both fields are filled now, but the e-mail has no "@", so it stops at "Invalid email".
        email.setText("owner.bakery.example");
        form.findViewById(R.id.addyourcompany_send).performClick();
        assertEquals("Invalid email", MapHost.dialogMessage());
    }

    /** A download that completes while the map screen is stopped is unpacked by UnZipService instead. */
    @Test
    public void downloadFinishedInTheBackgroundUnpacksThroughTheService() throws Exception {
        MapHost.prepare();
        ActivityController<EasyMapActivity> controller = Robolectric.buildActivity(EasyMapActivity.class,
                new Intent(Host.app(), EasyMapActivity.class).putExtra("map_trigger", "online_map")).setup();
        Host.idle();
        EasyMapActivity map = controller.get();
        map.findViewById(R.id.map_switch_to_offline_map).performClick();
        Host.idle();
        map.offlineMapFragment.downloadButton.performClick();
        Host.idle();
        Host.shownDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // download without Wi-Fi
        Host.idle();

        // The screen is paused and stopped before the download ends. The unpacking is then
        // expected to happen anyway: the zip gone and the .map present.
        controller.pause().stop();
        Host.settle(1500);
        Host.waitFor(10000, () -> !new File(MapHost.mobotex(), "offlineMap1443.zip").exists()); // unpacked off the main thread
        assertTrue(new File(MapHost.mobotex(), "offlineMap1443-gh/offlineMap1443.map").exists());
    }

    /** Without the server, "add your company" tells of the network error and stays open. */
    @Test
    public void addYourCompanyWithoutServerShowsTheNetworkError() throws Exception {
        MapHost.prepare();
        // Stopping the local server before the form opens makes the send fail, and that failure is
        // expected as the network_error dialog.
        LocalServer.start().stop();
        AddYourCompanyActivity form = Host.start(AddYourCompanyActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText("Belgrove Bakery");
        ((EditText) form.findViewById(R.id.addyourcompany_edittext)).setText("owner@bakery.example");
        form.findViewById(R.id.addyourcompany_send).performClick();
        Host.waitFor(20000, () -> Host.shownDialog() != null);
        assertEquals(form.getString(R.string.network_error), MapHost.dialogMessage());
        // The form is expected to stay open after the error, so the user can send again.
        assertFalse(form.isFinishing());
        Host.shownDialog().dismiss();

        // A form destroyed (rotated) before the answer arrives shows no dialog.
        ActivityController<AddYourCompanyActivity> rotated = Robolectric.buildActivity(AddYourCompanyActivity.class).setup();
        ((EditText) rotated.get().findViewById(R.id.addyourcompany_name_et)).setText("Belgrove Bakery");
        ((EditText) rotated.get().findViewById(R.id.addyourcompany_edittext)).setText("owner@bakery.example");
        rotated.get().findViewById(R.id.addyourcompany_send).performClick();
        // Destroyed right after sending, before any answer can arrive.
        rotated.pause().stop().destroy();
        Host.settle(1500);
        assertNull(Host.shownDialog());
    }

    /**
     * Collects the title of every adapter row in order, building each row fresh with getView(i,
     * null, list).
     */
    private static List<String> rows(BaseMapActivity map) {
        ListView list = (ListView) map.findViewById(R.id.map_listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.contacts_listview_title)).getText().toString());
        }
        return names;
    }

    /**
     * Only direct children are checked, so a banner nested deeper would not count.
     */
    private static boolean hasBanner(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the tree depth-first and returns the first EditText found, or null when the tree
     * has none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
