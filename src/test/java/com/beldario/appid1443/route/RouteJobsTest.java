/*
 * Checks day routes in the user db and the points and walking legs of each day. The legs are
 * computed on the offline graph that installOfflineMap unpacks. Screens hand distance and order
 * work to a started service. They listen for a completion broadcast and stop listening once they
 * have taken it. taken() and calculated() run the service and wait for that moment, so the
 * assertions only read results the screen has stored. Expected distances come from footDistance,
 * which runs GraphHopper on the same graph files with the same options, so they can be compared as
 * exact strings. rows(), dayId() and the other static helpers are reused by the favourite and
 * guide route tests.
 */
package com.beldario.appid1443.route;

import android.app.Dialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.map_module.route.RouteActivity;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.map_module.route.RouteMapActivity;
import com.beldario.appid1443.map_module.route.RoutePointSaveHelper;
import com.beldario.appid1443.start.StartActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.beldario.appid1443.route.FavoriteJobsTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Day routes, and a day's points and their leg distances on the shipped graph. */
@RunWith(AppTestRunner.class)
public class RouteJobsTest {

    /**
     * Each test starts with the local server up and the main database installed.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /**
     * Runs a read-only query on the user db and turns each row into its columns joined by "|", for
     * example "5001|0". The args bind to "?" in order. A NULL column becomes the text "null",
     * which is how StringBuilder appends a null String. No rows gives an empty list.
     */
    static List<String> rows(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        db.close();
        return rows;
    }

    static String message(android.app.AlertDialog dialog) {
        // Reads the dialog's text from the platform's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The offline map as the start leaves it: the shipped zip unpacked by the app's own unzip into /mobotex/. */
    static void installOfflineMap() throws Exception {
        // Copies the shipped asset to the zip path the app uses under external storage. It then
        // unpacks it with StartActivity's own unzip, which must report success. Last, it records
        // the zip's name the way the start does.
        File zip = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1443.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = Host.app().getAssets().open("offlineMap1443-v2.zip");
             OutputStream out = new FileOutputStream(zip)) {
            in.transferTo(out);
        }
        assertTrue(new StartActivity().unzipFile(zip));
        new MyPreferencesManager(Host.app()).saveStringPreferences("offline_map_name", "offlineMap1443.zip");
    }

    /** A day as the route list leaves it (RouteTable, type user, the app's id; its rows make route_points). */
    static String dayId() {
        // Adds one "Day 1" row of type user for app 1443 and makes sure route_points exists, so
        // queries on points work before any point is added. It returns max(id), the id of the day
        // just inserted. Each call adds another day.
        RouteTable table = new RouteTable(Host.app());
        table.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", "Day 1");
        values.put("type", "user");
        values.put("app_id", "1443");
        table.insert(values);
        table.closeDatabase();
        RoutePointsTable points = new RoutePointsTable(Host.app());
        points.createTableIfNotExists();
        points.closeDatabase();
        return rows("SELECT max(id) FROM route").get(0);
    }

    /** The walking distance between two points on the graph the app ships, as GraphHopper gives it. */
    static double footDistance(double fromLat, double fromLng, double toLat, double toLng) {
        // The graph is loaded fresh on each call, with the same CH weighting and bidirectional
        // Dijkstra. The result is GraphHopper's distance in metres for the walk from the first
        // point to the second.
        GraphHopper graph = new GraphHopper().forMobile();
        graph.setCHShortcuts("fastest");
        graph.load(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1443-gh/offlineMap1443").getPath());
        return graph.route(new GHRequest(fromLat, fromLng, toLat, toLng).setAlgorithm("dijkstrabi")).getDistance();
    }

    /**
     * Sets up three days through the menu's picker and checks they are named Day 1 to Day 3. After
     * deleting the first with a long press and confirming, two days remain, named Day 1 and Day 2.
     */
    @Test
    public void job23_createsDaysDeletesOneAndRenumbers() {
        RouteActivity screen = Host.start(RouteActivity.class, new Intent());
        shadowOf(screen).clickMenuItem(R.id.route_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.route_dialog_picker);
        // setValueInternal is called with notify set to true so the picker's change listener runs.
        // A plain setValue would not notify it.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true));
        ((Button) dialog.findViewById(R.id.route_dialog_ok)).performClick();
        assertEquals(List.of("Day 1", "Day 2", "Day 3"), rows("SELECT name FROM route ORDER BY id"));
        ListView list = screen.findViewById(R.id.route_listview);
        assertEquals(3, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.shownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("Day 1", "Day 2"), rows("SELECT name FROM route ORDER BY id"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void job24_addsAttractionsToADayAndFillsFootDistancesFromTheGraph() throws Exception {
        installOfflineMap();
        String day = dayId();
        RouteMapActivity screen = Host.start(RouteMapActivity.class,
                new Intent().putExtra("url", day).putExtra("title", "Day 1"));
        calculated();
        // For each of the three markers: open the add menu, choose Museums, hand the attraction
        // picker's result back with the server id, and wait for the legs to be recalculated. The
        // points therefore get orders 0, 1 and 2.
        for (String serverId : new String[]{"5001", "5201", "5301"}) {
            shadowOf(screen).clickMenuItem(R.id.route_add);
            AlertDialog source = Host.shownDialog();
            shadowOf(source.getListView()).performItemClick(1); // Museums (type_id 4)
            Host.idle();
            Intent picker = shadowOf(screen).getNextStartedActivity();
            assertEquals(AttractionsRouteMapActivity.class.getName(), picker.getComponent().getClassName());
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("search_server_id", serverId));
            calculated();
        }
        List<String> points = rows("SELECT server_id, my_order FROM route_points WHERE map_id=? ORDER BY my_order", day);
        assertEquals(List.of("5001|0", "5201|1", "5301|2"), points);
        double first = footDistance(55.7512, 37.6184, 55.7523, 37.6202);
        double second = footDistance(55.7523, 37.6202, 55.7541, 37.6237);
        assertTrue(first > 0 && second > 0);
        // Each point stores the leg to the next point, and the last point stores "0". The values
        // are compared as the text String.valueOf gives.
        assertEquals(List.of(String.valueOf(first), String.valueOf(second), "0"),
                rows("SELECT distance FROM route_points WHERE map_id=? ORDER BY my_order", day));
        TextView header = screen.findViewById(R.id.route_listview_header_distance);
        // The header shows the total in km with at most two decimals. For example, legs of 180.4 m
        // and 301.9 m give 482.3 m, shown as "0.48 km.".
        assertEquals(new DecimalFormat("#.##").format((first + second) / 1000) + " km.", header.getText().toString());
    }

    /**
     * The menu's visit order runs RouteCalcService on the day; the screen takes the order it stores, and
     * that order's walk is the shortest of the three points' orders (each total kept with the order it measured).
     */
    @Test
    public void job24_orderCalculationStoresTheShortestOrder() throws Exception {
        String day = dayId();
        RouteMapActivity screen = openDayOfThree(day);

        shadowOf(screen).clickMenuItem(R.id.route_order);
        // The order service must finish first. Its result then triggers a fresh distance
        // calculation, which is waited for separately.
        taken("com.beldario.CALC_MARKERS_ORDER_COMPLETE");
        calculated();

        assertEquals(List.of("5301|0", "5001|1", "5201|2"),
                rows("SELECT server_id, my_order FROM route_points WHERE map_id=? ORDER BY my_order", day));
        double stored = rows("SELECT distance FROM route_points WHERE map_id=?", day).stream()
                .mapToDouble(Double::parseDouble).sum();
        double ab = footDistance(55.7512, 37.6184, 55.7523, 37.6202);
        double bc = footDistance(55.7523, 37.6202, 55.7541, 37.6237);
        double ac = footDistance(55.7512, 37.6184, 55.7541, 37.6237);
        // an open walk of three points leaves out the leg between its two ends
        assertEquals(ab + bc + ac - Math.max(ab, Math.max(bc, ac)), stored, 0.01);
        // No dialog may be showing after the reorder.
        assertNull(Host.shownDialog());
    }

    /** Runs the distance calculation the screen started and waits for the screen to take its result. */
    static void calculated() throws Exception {
        // The distance service's completion action.
        taken("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
    }

    /** Runs the service the screen started and waits until the screen has taken its broadcast and stopped listening. */
    static void taken(String action) throws Exception {
        // Runs whatever services were started, then polls until no registered receiver listens for
        // the action. That is how the screen shows it has taken the result.
        Host.runStartedServices();
        Host.waitFor(10000, () -> shadowOf(Host.app()).getRegisteredReceivers().stream().noneMatch(
                r -> r.intentFilter.hasAction(action)));
    }

    /** The offline map unpacked and a day of three attractions, opened on its map with its distances calculated. */
    static RouteMapActivity openDayOfThree(String day) throws Exception {
        // copyMarkerToRoute appends in call order, so 5001, 5201 and 5301 end at orders 0, 1 and
        // 2.
        installOfflineMap();
        for (String serverId : new String[]{"5001", "5201", "5301"}) {
            new RoutePointSaveHelper(Host.app()).copyMarkerToRoute(serverId, day);
        }
        RouteMapActivity screen = Host.start(RouteMapActivity.class,
                new Intent().putExtra("url", day).putExtra("title", "Day 1"));
        calculated();
        return screen;
    }

    /** Rules of a day's list: moving a point up swaps it with the one before, deleting renumbers; legs follow. */
    @Test
    public void movingAndDeletingPointsReordersTheDayAndRecomputesItsLegs() throws Exception {
        String day = dayId();
        RouteMapActivity screen = openDayOfThree(day);
        ListView list = list(screen.getWindow().getDecorView());
        int header = list.getHeaderViewsCount();

        // Moving the third data row (5301) up swaps it with 5201. The idle second lets posted work
        // run before the new legs are calculated. 5301's leg now runs from its coordinates to
        // 5201's.
        list.getAdapter().getView(header + 2, null, list).findViewById(R.id.route_day_order_up).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        calculated();
        assertEquals(List.of("5001|0", "5301|1", "5201|2"),
                rows("SELECT server_id, my_order FROM route_points WHERE map_id=? ORDER BY my_order", day));
        assertEquals(String.valueOf(footDistance(55.7541, 37.6237, 55.7523, 37.6202)),
                rows("SELECT distance FROM route_points WHERE server_id='5301'").get(0));

        // Deleting the first point (5001) by long press renumbers the others to 0 and 1. 5301
        // keeps its leg to 5201, and the new last point stores 0.
        list.getAdapter().getView(header, null, list).findViewById(R.id.route_day_order_main).performLongClick();
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        calculated();
        assertEquals(List.of("5301|0|" + footDistance(55.7541, 37.6237, 55.7523, 37.6202), "5201|1|0"),
                rows("SELECT server_id, my_order, distance FROM route_points WHERE map_id=? ORDER BY my_order", day));
    }

    /**
     * Same picker steps as job23, followed by an idle so the dialog's effects have run before the
     * caller checks anything.
     */
    static void pickDays(RouteActivity screen, int days) {
        shadowOf(screen).clickMenuItem(R.id.route_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ReflectionHelpers.callInstanceMethod(dialog.findViewById(R.id.route_dialog_picker), "setValueInternal",
                ClassParameter.from(int.class, days), ClassParameter.from(boolean.class, true));
        ((Button) dialog.findViewById(R.id.route_dialog_ok)).performClick();
        Host.idle();
    }

    /** Rules of the day list past nine days: renumbering keeps the days' order; fewer days drop the last ones. */
    @Test
    public void renumberingKeepsTheOrderOfTenAndMoreDays() {
        RouteActivity screen = Host.start(RouteActivity.class, new Intent());
        pickDays(screen, 11);
        ListView list = screen.findViewById(R.id.route_listview);
        // Deleting day id 1 keeps ids 2 to 11 and renames them in id order. Id 2 becomes "Day 1"
        // and id 11 becomes "Day 10", so ten-plus days keep their order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // "Day 1"
        Host.shownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        List<String> expected = new ArrayList<>();
        for (int day = 1; day <= 10; day++) {
            expected.add((day + 1) + "|Day " + day);
        }
        assertEquals(expected, rows("SELECT id, name FROM route ORDER BY id"));

        pickDays(screen, 9);
        // Going down to 9 days asks for confirmation first. Confirming drops the highest ids and
        // keeps ids 2 to 10.
        Host.shownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(expected.subList(0, 9), rows("SELECT id, name FROM route ORDER BY id"));
    }

    /** Rules of adding from favourites: none asks to add one first; a user point is copied from the user db. */
    @Test
    public void addingFromFavouritesNeedsOneAndCopiesAUserPoint() throws Exception {
        installOfflineMap();
        String day = dayId();
        UserTable users = new UserTable(Host.app());
        // The user table exists but is empty, so choosing favourites must report that there is
        // nothing to add.
        users.createTableIfNotExists(); // as the main map's favourite counter leaves it
        RouteMapActivity screen = Host.start(RouteMapActivity.class,
                new Intent().putExtra("url", day).putExtra("title", "Day 1"));
        calculated();
        shadowOf(screen).clickMenuItem(R.id.route_add);
        shadowOf(Host.shownDialog().getListView()).performItemClick(0);
        Host.idle();
        assertEquals(screen.getString(R.string.add_at_least_one_point_to_favorites), message(Host.shownDialog()));
        Host.shownDialog().dismiss();

        ContentValues point = new ContentValues();
        point.put("name", "55.7466, 37.6150");
        point.put("latitude", "55.7466");
        point.put("longitude", "37.6150");
        point.put("server_id", "777001");
        // A user-made favourite with no marker in the main db. The day must take its data from the
        // user db.
        point.put("user_point", 1);
        point.put("favorite", 1);
        users.insert(point);
        users.closeDatabase();
        shadowOf(screen).clickMenuItem(R.id.route_add);
        shadowOf(Host.shownDialog().getListView()).performItemClick(0);
        Host.idle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // Skips other intents the screen started until it finds the favourites picker, which has
        // request code 464.
        while (!picker.intent.getComponent().getClassName().equals(FavoriteRouteMapActivity.class.getName())) {
            picker = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(464, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("search_server_id", "777001"));
        calculated();
        // The point is copied with its name, at order 0. It is the only point, so it has no next
        // leg and its distance is 0.
        assertEquals(List.of("55.7466, 37.6150|0|0"),
                rows("SELECT name, my_order, distance FROM route_points WHERE map_id=?", day));
    }
}
