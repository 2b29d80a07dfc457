/*
 * Drives the map screens end to end on a device prepared by MapHost. Each test starts
 * EasyMapActivity or MapActivity with a map_trigger extra that picks the first tab, then clicks
 * views and checks the UI, the databases and the started intents. Route tests wait for
 * routeResponses on the offline fragment and then check the km label through assertRouteShown.
 * Drawer tests call slideDrawers so that the right drawer's slide has ended before its state is
 * read.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MapJobsTest {

    /** The start's map screen on the offline tab, then the directory and online tabs. */
    @Test
    public void easyMapSwitchesBetweenItsTabs() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        // The map is unpacked before the screen starts, so the offline tab has a map to show
        // instead of its download toolbar.
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        assertTrue(map.offlineMapFragment.isVisible());
        assertEquals(View.VISIBLE, map.offlineMapFragment.mapView.getVisibility());

        TextView directory = (TextView) map.findViewById(R.id.map_switch_to_list);
        assertEquals("DIRECTORY", directory.getText().toString());
        directory.performClick();
        Host.idle();
        // The directory lists all 8 points of the installed main database, the same eight that
        // MapRulesTest lists by name.
        assertEquals(8, ((ListView) map.findViewById(R.id.map_listView)).getAdapter().getCount());

        map.findViewById(R.id.map_switch_to_map).performClick();
        Host.idle();
        assertTrue(map.onlineMapFragment.isVisible());
        // The online map carries one marker per listed point, so the count is again 8.
        assertEquals(8, map.onlineMapFragment.map.getMarkers().size());
    }

    /** A category opened from the menu lists its points, the recommended one first; a row opens the point page. */
    @Test
    public void categoryMapListsItsPointsAndOpensOne() throws Exception {
        MapHost.prepare();
        MapHost.locate(55.7546, 37.6251); // at the Clock Tower Gallery
        // Category 101, titled Museums, opened on its list.
        MapActivity map = Host.start(MapActivity.class, new Intent().putExtra("url", "101").putExtra("title", "Museums")
                .putExtra("map_trigger", "list"));
        ListView list = (ListView) map.findViewById(R.id.map_listView);
        // Row 0 is Museum of River Trade even though the device stands at Clock Tower Gallery, so
        // the recommended flag outranks distance.
        assertEquals(2, list.getAdapter().getCount());
        View nearest = list.getAdapter().getView(0, null, list);
        assertEquals("Museum of River Trade", ((TextView) nearest.findViewById(R.id.contacts_listview_title)).getText().toString());

        // The click only records the started intent, and getNextStartedActivity reads it back.
        // Here server_id is 5001; the infoWindow test gets 5002 for Clock Tower Gallery.
        nearest.findViewById(R.id.contacts_listview_open).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(NormalContactPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("5001", page.getStringExtra("server_id"));
    }

    /** The online map shows the points with the stored traffic and map type; a long press adds a point. */
    @Test
    public void onlineMapLongPressAddsAUserPoint() throws Exception {
        // Traffic 1 and map type 2 are saved before the activity is built, so the screen starts
        // with them. The stored 2 is expected back as MAP_TYPE_SATELLITE.
        MapHost.prepare().saveIntPreferences("map_is_traffic_on", 1);
        new com.beldario.appid1443.helper.MyPreferencesManager(Host.app()).saveIntPreferences("map_type_online", 2);
        // Built through an ActivityController instead of Host.start, so the test keeps the
        // controller and can pause the screen at the end.
        ActivityController<EasyMapActivity> controller = Robolectric.buildActivity(EasyMapActivity.class,
                new Intent(Host.app(), EasyMapActivity.class).putExtra("map_trigger", "online_map")).setup();
        Host.idle();
        EasyMapActivity map = controller.get();
        GoogleMap google = map.onlineMapFragment.map;
        assertEquals(8, google.getMarkers().size());
        assertTrue(google.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, google.getMapType());

        // The long press at 55.7501, 37.6102 stores a user point named by those coordinates.
        // Afterwards the map holds only that point: one marker, first in mapItems with the stored
        // server_id, and its coordinates as the title.
        google.performMapLongClick(new LatLng(55.7501, 37.6102));
        Host.idle();
        String[] point = MapHost.userPoint("55.7501, 37.6102");
        assertNotNull(point);
        assertEquals(point[0], map.mapItems.get(0).get("server_id"));
        assertEquals(1, google.getMarkers().size());
        assertEquals("55.7501, 37.6102", ((TextView) map.findViewById(R.id.map_list_title)).getText().toString());

        // Taken as a float because last_latitude is read back as a float. It is expected in the
        // prefs once the screen is paused, within 0.001.
        float cameraLatitude = (float) google.getCameraPosition().target.latitude;
        controller.pause();
        assertEquals(cameraLatitude, new com.beldario.appid1443.helper.MyPreferencesManager(Host.app())
                .loadFloatPreferences("last_latitude"), 0.001f);
    }

    /** The offline map from the unpacked file: a long press adds a point, and a route is drawn on the graph. */
    @Test
    public void offlineMapAddsAPointAndRoutes() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        VectorMapFragment vector = map.offlineMapFragment;

        // onLongPress is called on the renderer layer directly, with null for its other two
        // arguments.
        MapHost.tileLayer(vector).onLongPress(new LatLong(55.7533, 37.6144), null, null);
        Host.idle();
        String[] point = MapHost.userPoint("55.7533, 37.6144");
        assertNotNull(point);
        assertEquals(point[0], map.mapItems.get(0).get("server_id"));

        // Start 55.7512, 37.6184 and end 55.7546, 37.6251 both lie inside the prepared borders, so
        // no outside-the-map toast is expected afterwards.
        map.showRoute("foot", 55.7512, 37.6184, 55.7546, 37.6251);
        // The route result is checked only once a response has been recorded, with 20000 as the
        // limit passed to Host.waitFor.
        Host.waitFor(20000, () -> vector.routeResponses.size() > 0);
        assertRouteShown(map);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The offline tab's directions button opens the routing panel in the right drawer; Get directions asks
     * for From first; from my location to a place picked through Search the route is drawn here and the drawer closes.
     */
    @Test
    public void directionsPanelRoutesOnTheOfflineMap() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        // My location is put at the same start point the other route tests use, inside the
        // borders.
        MapHost.locate(55.7512, 37.6184);
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
        map.findViewById(R.id.easy_map_circle).performClick();
        // Without the frames that slideDrawers runs, the drawer would still be mid-slide when
        // isDrawerOpen is read.
        slideDrawers(map);
        View panel = map.findViewById(R.id.right_drawer);
        assertTrue(map.mDrawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(MapHost.shows(panel, "From") && MapHost.shows(panel, "To") && MapHost.shows(panel, "Get directions"));
        // With both ends empty, Get directions answers with the required-field dialog for From and
        // draws nothing.
        panel.findViewById(R.id.routing_generate_route).performClick();
        assertEquals("\"From\" - This field is required.", MapHost.dialogMessage());
        Host.shownDialog().dismiss();

        panel.findViewById(R.id.routing_start_point).performClick();
        shadowOf(Host.shownDialog().getListView()).performItemClick(0); // my location
        panel.findViewById(R.id.routing_end_point).performClick();
        shadowOf(Host.shownDialog().getListView()).performItemClick(1); // search
        // Choosing search starts SearchActivity for a result. The shadow only records that intent,
        // so the test starts the picker itself from it.
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        SearchActivity picker = Host.start(SearchActivity.class, search.intent);
        ((EditText) picker.findViewById(R.id.search_poi_edit_text)).setText("clock tower");
        ListView found = picker.findViewById(R.id.search_poi_listview);
        // Results arrive after a wait, and exactly one place matches "clock tower".
        Host.waitFor(10000, () -> found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).performClick();
        // Hands the picker's result code and intent back to the map, as the framework would when
        // the picker returns.
        shadowOf(map).receiveResult(search.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Clock Tower Gallery", ((TextView) panel.findViewById(R.id.routing_end_point)).getText().toString());

        // Both ends are set now, so the route starts and the drawer closes. slideDrawers runs
        // again so the close slide ends before the check.
        panel.findViewById(R.id.routing_generate_route).performClick();
        slideDrawers(map);
        assertFalse(map.mDrawer.isDrawerOpen(Gravity.RIGHT));
        Host.waitFor(20000, () -> map.offlineMapFragment.routeResponses.size() > 0);
        assertRouteShown(map);
    }

    /** After a route: the vector map is still on screen, and the screen shows the route's km label. */
    static void assertRouteShown(EasyMapActivity map) {
        Host.idle();
        assertTrue(map.offlineMapFragment.isVisible());
        TextView label = map.findViewById(R.id.map_osm_fragment_vector_routing_size);
        // isShown is true only when the label and all its ancestors are visible. The text must end
        // in " km", so an empty label fails.
        assertTrue(label.isShown() && label.getText().toString().endsWith(" km"));
    }

    /** The host's frames, which Robolectric doesn't draw: a second of them, so that a drawer's slide ends. */
    static void slideDrawers(EasyMapActivity map) {
        // 60 frames of 16 ms make 960 ms. After each step computeScroll moves the drawer on, which
        // a drawn frame would otherwise do.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            map.mDrawer.computeScroll();
        }
    }

    /** From the map screen, RoutingActivity's route (request 6546) is drawn on its offline map. */
    @Test
    public void routingScreensResultIsDrawn() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        // The screen opens on the list tab, yet assertRouteShown expects the route on the offline
        // fragment.
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        // The chooser is only constructed. The test needs the RoutingActivity start it records,
        // which is read on the next line.
        new IntentChooser(map, "routing_from_easy_map", "", "");
        ShadowActivity.IntentForResult routing = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(RoutingActivity.class.getName(), routing.intent.getComponent().getClassName());
        // The RoutingActivity answer is faked: RESULT_OK with the foot route between the same two
        // points the other route tests use.
        shadowOf(map).receiveResult(routing.intent, Activity.RESULT_OK, new Intent().putExtra("routingType", "foot")
                .putExtra("startLat", 55.7512).putExtra("startLng", 37.6184)
                .putExtra("endLat", 55.7546).putExtra("endLng", 37.6251));
        Host.waitFor(20000, () -> map.offlineMapFragment.routeResponses.size() > 0);
        assertRouteShown(map);
    }

    /** The offline tab, opened without the map, offers the download; it is fetched, unpacked, and can be deleted. */
    @Test
    public void offlineMapDownloadsUnpacksAndDeletes() throws Exception {
        // No unpackOfflineMap here, so the offline tab finds no map and shows its download
        // toolbar.
        MapHost.prepare();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "online_map"));
        map.findViewById(R.id.map_switch_to_offline_map).performClick();
        Host.idle();
        VectorMapFragment vector = map.offlineMapFragment;
        assertEquals(View.VISIBLE, vector.downloadToolbar.getVisibility());

        vector.downloadButton.performClick();
        Host.idle();
        // The download first asks through the default_no_wifi dialog, and its positive button goes
        // ahead.
        assertEquals(map.getString(R.string.default_no_wifi), MapHost.dialogMessage());
        Host.shownDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // download without Wi-Fi
        Host.idle();
        slideDrawers(map);
        assertFalse(map.mDrawer.isDrawerOpen(Gravity.RIGHT)); // the download shows on the tab's own toolbar
        assertTrue(vector.isVisible());
        assertEquals(View.VISIBLE, vector.downloadToolbar.getVisibility());
        Host.settle(1500);
        File mapDir = new File(MapHost.mobotex(), "offlineMap1443-gh");
        // Done means the .map file exists in offlineMap1443-gh and the zip is gone, that is,
        // unpacked and then removed.
        Host.waitFor(20000, () -> new File(mapDir, "offlineMap1443.map").exists()
                && !new File(MapHost.mobotex(), "offlineMap1443.zip").exists());

        // setType with "delete" puts the button in its delete mode directly. Confirming with the
        // positive button then removes the whole map directory.
        vector.downloadButton.setType("delete", 100);
        vector.downloadButton.performClick();
        Host.shownDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(mapDir.exists());
    }

    /** A marker's info window: favourite, then its tap opens the point page. */
    @Test
    public void infoWindowMakesFavouriteAndOpensThePage() throws Exception {
        MapHost.prepare();
        // Category 101 on the online tab. Its marker 1 is Clock Tower Gallery, with server_id
        // 5002.
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("url", "101")
                .putExtra("map_trigger", "online_map"));
        GoogleMap google = map.onlineMapFragment.map;
        google.performMarkerClick(google.getMarkers().get(1));
        Host.idle();
        assertEquals("Clock Tower Gallery", ((TextView) map.findViewById(R.id.map_list_title)).getText().toString());

        map.findViewById(R.id.map_list_favorite).performClick();
        Host.idle();
        // A favourite is written to both databases: user_db.sqlite and main.sqlite each hold
        // exactly one row for 5002 with favorite=1.
        assertEquals(1, MapHost.count("user_db.sqlite", "SELECT * FROM markers WHERE server_id='5002' AND favorite=1"));
        assertEquals(1, MapHost.count("main.sqlite", "SELECT * FROM markers WHERE server_id='5002' AND favorite=1"));

        map.findViewById(R.id.map_list_item_layout).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(NormalContactPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("5002", page.getStringExtra("server_id"));
    }

    /** "Route" in the info window routes from here to the point on the offline tab. */
    @Test
    public void infoWindowRoutesToThePoint() throws Exception {
        MapHost.prepare();
        MapHost.unpackOfflineMap();
        MapHost.locate(55.7512, 37.6184);
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("url", "101")
                .putExtra("map_trigger", "online_map"));
        GoogleMap google = map.onlineMapFragment.map;
        google.performMarkerClick(google.getMarkers().get(1));
        Host.idle();
        map.findViewById(R.id.map_list_routing).performClick(); // the map has no foot graph: by car
        Host.idle();
        // Only two things are checked here: that a route response arrives and that the offline tab
        // is then on screen.
        Host.waitFor(20000, () -> map.offlineMapFragment.routeResponses.size() > 0);
        assertTrue(map.offlineMapFragment.isVisible());
    }

    /** The categories from the map screen's drawer, sorted by name; "add your company" posts its request. */
    @Test
    public void categoriesListAndAddYourCompany() throws Exception {
        MapHost.prepare();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
        // Row 0 is skipped. Every later row showing "Categories" is clicked, and the first intent
        // it starts is read on the next line.
        for (int position = 1; position < drawer.getAdapter().getCount(); position++) {
            View row = drawer.getAdapter().getView(position, null, drawer);
            if (MapHost.shows(row, "Categories")) {
                shadowOf(drawer).performItemClick(position);
            }
        }
        Intent opened = shadowOf(map).getNextStartedActivity();
        // The shadow only records the intent, so it is replayed here to open the categories
        // screen.
        CategoriesListActivity categories = Host.start(CategoriesListActivity.class, opened);
        ListView list = (ListView) categories.findViewById(R.id.categories_list_listview);
        // Four categories sorted by name, so "Cafes" comes first.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(MapHost.shows(list.getAdapter().getView(0, null, list), "Cafes"));
        shadowOf(categories).clickMenuItem(R.id.categories_add);
        Intent add = shadowOf(categories).getNextStartedActivity();
        assertEquals(AddYourCompanyActivity.class.getName(), add.getComponent().getClassName());

        AddYourCompanyActivity form = Host.start(AddYourCompanyActivity.class, add);
        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText("Belgrove Bakery");
        ((EditText) form.findViewById(R.id.addyourcompany_edittext)).setText("owner@bakery.example");
        form.findViewById(R.id.addyourcompany_send).performClick();
        // Waits until any dialog appears. The sending is expected to end in the registration
        // message.
        Host.waitFor(20000, () -> Host.shownDialog() != null);
        assertEquals(form.getString(R.string.you_are_registered_check_your_email), MapHost.dialogMessage());
    }
}
