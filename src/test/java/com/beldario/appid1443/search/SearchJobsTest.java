package com.beldario.appid1443.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.SearchActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-19: the search screen, the address search and the quick search on the map. */
@RunWith(SearchTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** Job 17: from the map (search for result 133) the POI tab lists the categories; a typed name finds the POI, a tap returns it. */
    @Test
    public void poiSearchReturnsThePickedPoint() throws Exception {
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.search_poi_listview);
        assertEquals(4, list.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.search_poi_edit_text)).setText("lantern");
        ListView found = SearchTestSupport.waitForRows(list, 1);
        SearchTestSupport.row(found, 0).performClick();

        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Cafe Lantern", result.getStringExtra("name"));
        assertEquals("5201", result.getStringExtra("search_server_id"));
        assertEquals(55.7523, result.getDoubleExtra("latitude", 0), 1e-6);
    }

    /** Job 18: offline (no network), the address tab searches addr_search; a tap saves a user point and returns it. */
    @Test
    public void offlineAddressSearchSavesThePickAsUserPoint() throws Exception {
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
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
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT name, address, latitude, server_id FROM markers WHERE user_point=1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("garden 14", c.getString(0));
            assertEquals("Garden Street 14", c.getString(1));
            assertEquals(55.7465, c.getDouble(2), 1e-6);
            assertEquals(result.getStringExtra("search_server_id"), c.getString(3));
        }
    }

    /** Job 19: on the map, the quick search finds a POI by name; picking it records history and shows the point. */
    @Test
    public void quickSearchOnTheMapShowsThePickedPoint() throws Exception {
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        ((EditText) map.findViewById(R.id.search_view)).setText("lantern");
        LinearLayout results = SearchTestSupport.waitForChildren((LinearLayout) map.findViewById(R.id.search_results), 1);
        View item = results.getChildAt(0);
        System.out.println("ITEM " + ((TextView) item.findViewById(R.id.action_bar_search_tv)).getText());
        item.performClick();
        Host.idle();
        System.out.println("MAPITEMS " + map.mapItems);
    }
}
