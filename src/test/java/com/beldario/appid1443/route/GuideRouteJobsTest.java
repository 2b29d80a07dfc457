/*
 * Checks exchanging whole routes with the local server. DownloadRouteActivity lists the guide's
 * routes. Opening one replaces this app's days and their points in the user db, and leaves days
 * tagged with another app id alone. UploadRouteActivity refuses to send until every day has points
 * and a title has been entered. Once it sends, the uploaded route shows up in the download list.
 * addPoint() writes route points straight into the user db, and RouteJobsTest.dayId() creates the
 * days they belong to.
 */
package com.beldario.appid1443.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.map_module.route.DownloadRouteActivity;
import com.beldario.appid1443.map_module.route.UploadRouteActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Downloading the guide's routes and uploading my routes. */
@RunWith(AppTestRunner.class)
public class GuideRouteJobsTest {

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
     * Stores one point with fixed coordinates for the given day. It sets map_id and route_id to
     * the same day id, because the route queries join on map_id.
     */
    static void addPoint(String day, String serverId, int order) {
        RoutePointsTable table = new RoutePointsTable(Host.app());
        table.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", "Point " + serverId);
        values.put("latitude", "55.75");
        values.put("longitude", "37.62");
        values.put("server_id", serverId);
        values.put("map_id", day);
        values.put("route_id", day);
        values.put("my_order", order);
        table.insert(values);
        table.closeDatabase();
    }

    @Test
    public void job25_opensAGuideRouteReplacingMyDays() throws Exception {
        addPoint(RouteJobsTest.dayId(), "5302", 0);
        // A second day is re-tagged with app_id 77, so the replace must leave it and its point
        // 5001 in place.
        String otherAppsDay = RouteJobsTest.dayId();
        addPoint(otherAppsDay, "5001", 0);
        RouteTable routes = new RouteTable(Host.app());
        ContentValues otherApp = new ContentValues();
        otherApp.put("app_id", "77");
        routes.update(otherApp, "id=?", new String[] {otherAppsDay});
        routes.closeDatabase();
        DownloadRouteActivity screen = Host.start(DownloadRouteActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.route_download_list);
        // The guide list loads from the server in the background. The adapter is only set when the
        // reply has arrived.
        Host.waitFor(10000, () -> list.getAdapter() != null);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Parks and cafes", ((TextView) row.findViewById(R.id.route_download_item_title)).getText().toString());
        // Row 1 is a two-day route, which the row shows as "Total days: 2".
        assertEquals("Total days: 2", ((TextView) row.findViewById(R.id.route_download_item_count)).getText().toString());

        row.findViewById(R.id.route_download_item_open).performClick();
        // Confirming replaces this app's days. The check that follows expects exactly Day 1 and
        // Day 2, with each day's points in my_order from 0. The screen then finishes.
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("Day 1", "Day 2"), RouteJobsTest.rows("SELECT name FROM route WHERE app_id=1443 ORDER BY id"));
        assertEquals(List.of("Day 1|5101|0", "Day 1|5202|1", "Day 2|5102|0", "Day 2|5201|1"), RouteJobsTest.rows(
                "SELECT r.name, p.server_id, p.my_order FROM route_points p JOIN route r ON r.id = p.map_id"
                        + " WHERE r.app_id=1443 ORDER BY r.id, p.my_order"));
        assertEquals(List.of("5001"), RouteJobsTest.rows("SELECT server_id FROM route_points WHERE map_id=?", otherAppsDay));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void job26_uploadsMyDaysOnceEveryDayHasPointsAndATitle() throws Exception {
        String day = RouteJobsTest.dayId();
        UploadRouteActivity screen = Host.start(UploadRouteActivity.class, new Intent());
        View upload = screen.findViewById(R.id.route_upload);
        // With a day that has no points, the upload only shows route_has_empty_days.
        upload.performClick();
        assertEquals(screen.getString(R.string.route_has_empty_days), RouteJobsTest.message(Host.shownDialog()));
        Host.shownDialog().dismiss();

        addPoint(day, "5001", 0);
        addPoint(day, "5301", 1);
        // Once the day has two points, an empty title is the remaining gap, so all_fields_required
        // is shown.
        upload.performClick();
        assertEquals(screen.getString(R.string.all_fields_required), RouteJobsTest.message(Host.shownDialog()));
        Host.shownDialog().dismiss();

        ((EditText) screen.findViewById(R.id.route_upload_title)).setText("My museum day");
        upload.performClick();
        // With a title, the upload goes to the server, and the thank-you dialog appears only after
        // the reply.
        Host.waitFor(10000, () -> Host.shownDialog() != null);
        assertEquals(screen.getString(R.string.default_thank_you), RouteJobsTest.message(Host.shownDialog()));

        DownloadRouteActivity guides = Host.start(DownloadRouteActivity.class, new Intent());
        ListView list = guides.findViewById(R.id.route_download_list);
        Host.waitFor(10000, () -> list.getAdapter() != null);
        // The uploaded route is expected last in the list, as a single-day route under the title
        // typed above.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("My museum day", ((TextView) row.findViewById(R.id.route_download_item_title)).getText().toString());
        assertEquals("Total days: 1", ((TextView) row.findViewById(R.id.route_download_item_count)).getText().toString());
    }
}
