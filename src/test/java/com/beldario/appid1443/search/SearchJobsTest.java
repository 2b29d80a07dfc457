/*
 * Tests the search flows: the search screen's POI, address and coordinates tabs, and the quick
 * search on the easy map. Each flow ends by returning or showing a point, so the tests check the
 * result intent, rows saved in the user database, or the map's mapItems. Address and coordinate
 * picks are stored as user points in markers. Quick-search picks are stored in
 * easy_search_history, and an empty query lists those picks again.
 */
package com.beldario.appid1443.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.AppTestRunner;
import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.map_module.SearchActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen, the address search and the quick search on the map. */
@RunWith(AppTestRunner.class)
public class SearchJobsTest {

    /**
     * Every test starts from a fresh local server, device and main database, so user points and
     * history start empty.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /**
     * The main menu's "Search" (IntentChooser: MapActivity asks SearchActivity for result 133) lists the
     * categories; a typed name finds the POI, a tap returns it and the map shows that point.
     */
    @Test
    public void poiSearchReturnsThePickedPointToTheMap() throws Exception {
        // These extras make the map start SearchActivity for a result at once; that request is
        // then reused to start the screen itself.
        MapActivity map = Host.start(MapActivity.class,
                new Intent().putExtra("isNeedShowSearch", true).putExtra("backToMainMenu", true)
                        .putExtra("url", "").putExtra("title", "Search"));
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        SearchActivity screen = Host.start(SearchActivity.class, request);
        ListView list = screen.findViewById(R.id.search_poi_listview);
        // Before anything is typed, the list holds the 4 category rows.
        assertEquals(4, list.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.search_poi_edit_text)).setText("lantern");
        // Waits until the typed name yields a row, then taps the first one, which finishes the
        // screen with that POI.
        SearchTestSupport.row(SearchTestSupport.waitForRows(list, 1), 0).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Cafe Lantern", result.getStringExtra("name"));
        assertEquals(55.7523, result.getDoubleExtra("latitude", 0), 1e-6);
        // Hands the picked point back to the map; after refreshMapData its first item is that
        // POI's server id.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, result);
        map.refreshMapData();
        assertEquals("5201", map.mapItems.get(0).get("server_id"));
    }

    /** Offline (no network), the address tab searches addr_search; a tap saves a user point and returns it. */
    @Test
    public void offlineAddressSearchSavesThePickAsUserPoint() throws Exception {
        // Clearing the active network makes the address tab search the offline addr_search table.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
        // Switching tabs posts work, so the test idles before typing.
        screen.findViewById(R.id.search_switch_to_address).performClick();
        Host.idle();

        ((EditText) screen.findViewById(R.id.search_by_address_edit_text)).setText("garden 14");
        ListView list = SearchTestSupport.waitForRows((ListView) screen.findViewById(R.id.search_by_address_listview), 1);
        View row = SearchTestSupport.row(list, 0);
        assertEquals("Garden Street 14", ((TextView) row.findViewById(R.id.search_by_address_adapter_title)).getText().toString());
        row.findViewById(R.id.search_by_address_adapter_layout).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Garden Street 14", result.getStringExtra("name"));
        // The saved user point keeps the typed query as its name and the matched title as its
        // address, and its server_id is the one returned in the result.
        String[] point = SearchTestSupport.userRow("SELECT name, address, latitude, server_id FROM markers WHERE user_point=1");
        assertEquals("garden 14", point[0]);
        assertEquals("Garden Street 14", point[1]);
        assertEquals(55.7465, Double.parseDouble(point[2]), 1e-6);
        assertEquals(result.getStringExtra("search_server_id"), point[3]);
    }

    /** A category row opens its map; the coordinates tab saves the typed point as a user point and returns it. */
    @Test
    public void categoryOpensItsMapAndCoordinatesAddAUserPoint() throws Exception {
        // "cafe" matches a category and a POI; the first row is the category, which starts
        // MapActivity with url "103".
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.search_poi_edit_text)).setText("cafe");
        ListView list = SearchTestSupport.waitForRows((ListView) screen.findViewById(R.id.search_poi_listview), 2);
        SearchTestSupport.row(list, 0).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("103", map.getStringExtra("url"));

        screen.findViewById(R.id.search_switch_to_coordinates).performClick();
        Host.idle();
        screen.findViewById(R.id.search_coordinates_search).performClick(); // nothing typed yet: no point, no result
        // An empty coordinates form sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        ((EditText) screen.findViewById(R.id.search_coordinates_latitude_start1)).setText("55");
        ((EditText) screen.findViewById(R.id.search_coordinates_latitude_end1)).setText("75");
        ((EditText) screen.findViewById(R.id.search_coordinates_longitude_start1)).setText("37");
        ((EditText) screen.findViewById(R.id.search_coordinates_longitude_end1)).setText("5");
        // The four fields give whole and fractional parts: 55 and 75 make latitude 55.75, while 37
        // and 5 make longitude 37.5.
        screen.findViewById(R.id.search_coordinates_search).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(55.75, result.getDoubleExtra("latitude", 0), 1e-4);
        // The user point is looked up by the server id returned in the result, and its longitude
        // is checked.
        String[] point = SearchTestSupport.userRow("SELECT latitude, longitude FROM markers WHERE user_point=1 AND server_id=?",
                result.getStringExtra("search_server_id"));
        assertEquals(37.5, Double.parseDouble(point[1]), 1e-4);
    }

    /** On the map, the quick search finds a POI by name; picking it records history and shows that point. */
    @Test
    public void quickSearchOnTheMapShowsThePickedPoint() throws Exception {
        EasyMapActivity map = SearchTestSupport.startMap();
        View item = SearchTestSupport.quickSearch(map, "lantern").getChildAt(0);
        assertEquals("Cafe Lantern", ((TextView) item.findViewById(R.id.action_bar_search_tv)).getText().toString());
        // Tapping the hit writes a history row with its name and server id, then shows only that
        // point.
        item.performClick();
        Host.idle();

        String[] history = SearchTestSupport.userRow("SELECT name, server_id FROM easy_search_history");
        assertEquals("Cafe Lantern", history[0]);
        assertEquals("5201", history[1]);
        assertEquals(1, map.mapItems.size());
        assertEquals("Cafe Lantern", map.mapItems.get(0).get("name"));
    }

    /** A query typed while a search runs is dropped when the field is then emptied. */
    @Test
    public void quickSearchEmptiedDuringASearchDropsTheTypedQuery() throws Exception {
        // Two queries are typed in quick succession so the second arrives while the first search
        // is still running.
        EasyMapActivity map = SearchTestSupport.startMap();
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        EditText field = map.findViewById(R.id.search_view);
        field.setText("lantern");
        field.setText("cafe");
        // Emptying the field must drop the pending "cafe" query, so no row from it may appear.
        LinearLayout results = SearchTestSupport.quickSearch(map, "");
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView name = results.getChildAt(i).findViewById(R.id.action_bar_search_tv);
            assertNotEquals("Cafes", name.getText().toString()); // the category that "cafe" finds
        }
    }

    /** The search opened with an empty query lists the two newest picks with the history icon; a tap opens one. */
    @Test
    public void quickSearchOpenedEmptyShowsTheLastPicks() throws Exception {
        EasyMapActivity map = SearchTestSupport.startMap();
        // Two picks are made, lantern first, so both end up in the history.
        SearchTestSupport.quickSearch(map, "lantern").getChildAt(0).performClick();
        SearchTestSupport.quickSearch(map, "cafe").getChildAt(0).performClick();
        Host.idle();

        LinearLayout history = SearchTestSupport.quickSearch(map, "");
        // The empty query lists exactly these two picks, each with the history icon.
        assertEquals(2, history.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView icon = history.getChildAt(i).findViewById(R.id.action_bar_search_icon);
            assertEquals(R.drawable.ic_history_grey600_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Newest picks come first, so the earlier lantern pick sits at index 1.
        View lantern = history.getChildAt(1);
        assertEquals("Cafe Lantern", ((TextView) lantern.findViewById(R.id.action_bar_search_tv)).getText().toString());
        lantern.performClick();
        Host.idle();
        assertEquals(1, map.mapItems.size());
        assertEquals("Cafe Lantern", map.mapItems.get(0).get("name"));
    }

    /** A category hit opens that map's points; typed "lon lat" becomes a user point shown on the map. */
    @Test
    public void quickSearchOpensCategoriesAndTypedCoordinates() throws Exception {
        EasyMapActivity categories = SearchTestSupport.startMap();
        // A category hit shows its name; tapping it loads that category's two points from map 103.
        View category = SearchTestSupport.quickSearch(categories, "cafe").getChildAt(0);
        assertEquals("Cafes", ((TextView) category.findViewById(R.id.action_bar_search_tv)).getText().toString());
        category.performClick();
        Host.idle();
        assertEquals(2, categories.mapItems.size());
        assertEquals("103", categories.mapItems.get(0).get("map_id"));

        EasyMapActivity coordinates = SearchTestSupport.startMap();
        // A query typed as "longitude latitude" is shown back as "latitude,longitude", so "37.5
        // 55.75" becomes "55.75,37.5".
        View point = SearchTestSupport.quickSearch(coordinates, "37.5 55.75").getChildAt(0);
        assertEquals("55.75,37.5", ((TextView) point.findViewById(R.id.action_bar_search_tv)).getText().toString());
        point.performClick();
        Host.idle();
        // Tapping it saves a user point at latitude 55.75, and the map shows that point's server
        // id.
        String[] saved = SearchTestSupport.userRow("SELECT server_id FROM markers WHERE user_point=1 AND latitude=?", "55.75");
        assertEquals(saved[0], coordinates.mapItems.get(0).get("server_id"));
    }
}
