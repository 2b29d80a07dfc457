package com.beldario.appid1443.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.beldario.appid1443.AppTestRunner;
import com.beldario.appid1443.Host;
import com.beldario.appid1443.map_module.FoursquareService;
import com.beldario.appid1443.map_module.YelpService;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Yelp and Foursquare point syncs, started as a caller starts them, against the stand-in APIs. */
@RunWith(AppTestRunner.class)
public class PointSyncServicesTest {

    LocalServer server;
    final List<String> outcomes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        // the map centre as the start saves it from the main JSON
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("latitude_center", "55.75").putString("longitude_center", "37.62").commit();
        IntentFilter filter = new IntentFilter("com.beldario.SYNC_COMPLETE");
        filter.addAction("com.beldario.SYNC_ERROR");
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction().substring("com.beldario.".length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service as a caller does and waits for its broadcast; returns it. */
    String sync(Class<?> service, String mapId, double latitude, double longitude) throws Exception {
        int before = outcomes.size();
        Host.app().startService(new Intent(Host.app(), service).putExtra("mapId", mapId)
                .putExtra("latitude", latitude).putExtra("longitude", longitude));
        Host.runStartedServices();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.idle();
            if (outcomes.size() > before) {
                return outcomes.get(before);
            }
        }
        throw new AssertionError("no sync broadcast");
    }

    static List<String> markers(String mapId, String author) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT id, name FROM markers WHERE map_id=? AND author=? ORDER BY id",
                     new String[]{mapId, author})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void yelpSyncWritesTheCafesNearTheUserIntoTheMap() throws Exception {
        // with the API out of reach the sync ends in an error
        server.stop();
        assertEquals("SYNC_ERROR", sync(YelpService.class, "103", 55.751, 37.619));
        server = LocalServer.start();
        assertEquals("SYNC_COMPLETE", sync(YelpService.class, "103", 55.751, 37.619));
        // the two cafes the guide had become Yelp's; the bakery is new
        assertEquals(Arrays.asList("5 Cafe Lantern", "6 Riverside Tea House", "9 Tower Bakery"), markers("103", "Yelp"));
    }

    @Test
    public void foursquareSyncWritesTheMallsNearTheUserIntoTheMap() throws Exception {
        assertEquals("SYNC_COMPLETE", sync(FoursquareService.class, "104", 55.751, 37.619));
        // the arcade lies 80 m from the guide's bookshop and takes its row; the mall is new
        assertEquals(Arrays.asList("8 Garden Arcade", "9 Gate Mall"), markers("104", "Foursquare"));
    }

    @Test
    public void syncRules() throws Exception {
        // a user 1700 km away gets the map centre's points
        assertEquals("SYNC_COMPLETE", sync(FoursquareService.class, "103", 59.93, 30.31));
        assertEquals(Arrays.asList("9 Garden Arcade", "10 Gate Mall"), markers("103", "Foursquare"));
        // a map synced within the week is refused
        assertEquals("SYNC_ERROR", sync(FoursquareService.class, "103", 55.751, 37.619));
        // a Yelp sync of the same map replaces only its own points
        assertEquals("SYNC_COMPLETE", sync(YelpService.class, "103", 55.751, 37.619));
        assertEquals(Arrays.asList("9 Garden Arcade", "10 Gate Mall"), markers("103", "Foursquare"));
        // a map of no Yelp category is refused
        assertEquals("SYNC_ERROR", sync(YelpService.class, "101", 55.751, 37.619));
        assertTrue(markers("101", "Yelp").isEmpty());
    }
}
