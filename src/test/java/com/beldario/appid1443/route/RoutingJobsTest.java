/*
 * Tests the routing screen, which picks a start and an end point and hands them back to its caller
 * as result extras, and the map screen that draws the route it receives back. setUp saves a city
 * box and centre into preferences, and the screen checks a GPS fix against that box, so every test
 * relies on that setup. deviceAt must run before Host.start so the screen finds the fix when it
 * opens. The last test skips the routing screen and feeds the map a result intent shaped exactly
 * like the one the first test asserts.
 */
package com.beldario.appid1443.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.FavoriteListActivity;
import com.beldario.appid1443.map_module.FavoriteMapActivity;
import com.beldario.appid1443.map_module.RoutingActivity;
import com.beldario.appid1443.map_module.SearchActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Directions from A to B handed back to the caller. */
@RunWith(AppTestRunner.class)
public class RoutingJobsTest {

    @Before
    public void setUp() throws Exception {
        // The local server, device, main database and offline map are prepared in this order
        // before any preference is written or any screen starts.
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        RouteJobsTest.installOfflineMap();
        // the city box and centre as the start saves them from the main JSON
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        // The box spans latitude 55.70 to 55.80 and longitude 37.55 to 37.69; a fix at 55.7478,
        // 37.6093 lies inside it and is kept as the start.
        prefs.saveStringPreferences("map_border_left", "37.55");
        prefs.saveStringPreferences("map_border_bottom", "55.70");
        prefs.saveStringPreferences("map_border_right", "37.69");
        prefs.saveStringPreferences("map_border_top", "55.80");
        // This centre is what a fix outside the box falls back to, which the second test checks as
        // 55.75 and 37.62.
        prefs.saveStringPreferences("latitude_center", "55.75");
        prefs.saveStringPreferences("longitude_center", "37.62");
    }

    /** The device's last GPS fix. */
    static void deviceAt(double latitude, double longitude) {
        // Enables the GPS provider on the shadowed location manager and then simulates this fix,
        // so the screen sees it as the device's position.
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Clicks a start or end button, taps the given row of the list dialog it opens, then idles so
     * the click's handlers run. Row 0 means the device location, row 1 opens search and row 2
     * opens the favourites.
     */
    static void choose(RoutingActivity screen, int button, int item) {
        screen.findViewById(button).performClick();
        shadowOf(Host.shownDialog().getListView()).performItemClick(item);
        Host.idle();
    }

    @Test
    public void job27_fromMyLocationToAFavouriteGivesFootDirections() {
        deviceAt(55.7478, 37.6093);
        RoutingActivity screen = Host.start(RoutingActivity.class, new Intent());
        // With only setUp's map the foot/car bar stays hidden, so the route type defaults to foot.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.routing_radioBar).getVisibility());

        choose(screen, R.id.routing_start_point, 0);
        // The start button shows the chosen fix as "latitude, longitude".
        assertEquals("55.7478, 37.6093", ((Button) screen.findViewById(R.id.routing_start_point)).getText().toString());

        choose(screen, R.id.routing_end_point, 2);
        // Picking row 2 starts the favourites list for a result under request code 741; the return
        // is then simulated with a point, name and server id.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FavoriteListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(741, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("latitude", 55.7541)
                .putExtra("longitude", 37.6237).putExtra("name", "Old Town Market").putExtra("search_server_id", "5301"));
        assertEquals("Old Town Market", ((Button) screen.findViewById(R.id.routing_end_point)).getText().toString());

        // With both ends set, generating finishes with RESULT_OK and the two points as extras;
        // "foot" is sent because no car option was offered.
        screen.findViewById(R.id.routing_generate_route).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(55.7478, result.getDoubleExtra("startLat", 0), 1e-9);
        assertEquals(37.6093, result.getDoubleExtra("startLng", 0), 1e-9);
        assertEquals(55.7541, result.getDoubleExtra("endLat", 0), 1e-9);
        assertEquals(37.6237, result.getDoubleExtra("endLng", 0), 1e-9);
        assertEquals("foot", result.getStringExtra("routingType"));
    }

    /** Rules: a fix outside the city box falls back to the centre; an empty end is refused; car once chosen. */
    @Test
    public void outsideTheMapUsesTheCentreAndCarIsOfferedWhenTheGraphHasBoth() {
        // Creating this directory under external storage makes the screen offer the foot/car bar,
        // as the next assert shows.
        new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1443-gh/offlineMap1443-gh").mkdirs();
        // A latitude of 48.8566 is below the box's 55.70, so the fix counts as outside the map.
        deviceAt(48.8566, 2.3522);
        RoutingActivity screen = Host.start(RoutingActivity.class, new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.routing_radioBar).getVisibility());

        choose(screen, R.id.routing_start_point, 0);
        // Choosing the device location while outside the box shows this toast instead of using the
        // fix.
        assertEquals(screen.getString(R.string.location_outside_the_map), ShadowToast.getTextOfLatestToast());
        // Generating with no end point set opens a dialog whose message starts with the quoted
        // routing_to string, and no result is set.
        screen.findViewById(R.id.routing_generate_route).performClick();
        assertTrue(RouteJobsTest.message(Host.shownDialog()).startsWith("\"" + screen.getString(R.string.routing_to) + "\""));
        Host.shownDialog().dismiss();

        // Row 1 opens SearchActivity with master_type "routing", and the picked place comes back
        // as its result.
        choose(screen, R.id.routing_end_point, 1);
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals("routing", search.intent.getStringExtra("master_type"));
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("latitude", 55.7512)
                .putExtra("longitude", 37.6184).putExtra("name", "Museum of River Trade"));

        ((RadioButton) screen.findViewById(R.id.routing_car_radio)).performClick();
        screen.findViewById(R.id.routing_generate_route).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        // The start became the centre saved in setUp, not the device's fix.
        assertEquals(55.75, result.getDoubleExtra("startLat", 0), 1e-9);
        assertEquals(37.62, result.getDoubleExtra("startLng", 0), 1e-9);
        assertEquals(55.7512, result.getDoubleExtra("endLat", 0), 1e-9);
        assertEquals("car", result.getStringExtra("routingType"));
    }

    @Test
    public void job27_theCallerDrawsTheFootRouteOnTheOfflineMap() throws Exception {
        // isRoutingShow together with the offline_map trigger makes the map open the routing
        // screen for a result.
        FavoriteMapActivity map = Host.start(FavoriteMapActivity.class,
                new Intent().putExtra("isRoutingShow", true).putExtra("map_trigger", "offline_map"));
        ShadowActivity.IntentForResult routing = shadowOf(map).getNextStartedActivityForResult();
        // Other activities may be started first, so earlier results are skipped until the routing
        // request appears.
        while (!routing.intent.getComponent().getClassName().equals(RoutingActivity.class.getName())) {
            routing = shadowOf(map).getNextStartedActivityForResult();
        }
        // The map expects the routing result under request code 174.
        assertEquals(174, routing.requestCode);
        shadowOf(map).receiveResult(routing.intent, Activity.RESULT_OK, new Intent()
                .putExtra("startLat", 55.7478).putExtra("startLng", 37.6093)
                .putExtra("endLat", 55.7541).putExtra("endLng", 37.6237).putExtra("routingType", "foot"));
        TextView distance = map.findViewById(R.id.map_osm_fragment_vector_routing_size);
        // Waits up to 10000 ms until the distance label has any text, because the route is drawn
        // some time after the result arrives.
        Host.waitFor(10000, () -> distance.getText().length() > 0);
        // The label is the foot distance in metres divided by 1000, printed with two decimals and
        // " km"; for example, 1234 metres shows as "1.23 km".
        assertEquals(String.format("%.2f", RouteJobsTest.footDistance(55.7478, 37.6093, 55.7541, 37.6237) / 1000) + " km",
                distance.getText().toString());
    }
}
