/*
 * Checks the favourite features against two SQLite files: the user database that holds favourites
 * and route days, and the main database whose markers carry a favorite flag. Each test seeds rows
 * directly and opens a screen with a hand-made intent. It then clicks views inside the first data
 * row and reads both databases back, through RouteJobsTest.rows for the user db and mainFavorite
 * for the main db. list() and firstRow() find rows on any screen by searching the view tree, so no
 * screen's list id is needed. The helpers are package-visible so the route tests can reuse them.
 */
package com.beldario.appid1443.route;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.map_module.AddUserPointActivity;
import com.beldario.appid1443.map_module.FavoriteListActivity;
import com.beldario.appid1443.map_module.FavoriteMapActivity;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.map_module.route.RouteActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourites map and list, the favourite toggle mirrored to the main db, the point editor and the favourites picker. */
@RunWith(AppTestRunner.class)
public class FavoriteJobsTest {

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
     * Depth-first search of the view tree that returns the first ListView on screen, or null when
     * there is none. isShown() also requires every parent to be visible, so a list in a hidden
     * part of the screen is skipped.
     */
    static ListView list(View root) {
        if (root instanceof ListView && root.isShown()) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first data row of the screen's list, laid out as the list shows it. */
    static View firstRow(Activity screen) {
        // Header views come first in the list's adapter, so the position equal to the header count
        // is the first data row. With 1 header, that is position 1.
        ListView list = list(screen.getWindow().getDecorView());
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /**
     * Reads the main database read-only and returns the favorite column of the first marker with
     * this server id as text, for example "1" or "0". The finally block closes the database even
     * if the query fails.
     */
    static String mainFavorite(String serverId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT favorite FROM markers WHERE server_id=?", new String[]{serverId})) {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    /** A favourite as the toggle leaves it in the user db. */
    static String addFavorite() {
        // Inserts one favourite row, with flag 1 and server id 5001 on map 101, into the user
        // database. It then looks up the id the database gave that row and returns it. That is the
        // id the edit screen expects.
        UserTable table = new UserTable(Host.app());
        table.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", "Museum of River Trade");
        values.put("latitude", "55.7512");
        values.put("longitude", "37.6184");
        values.put("server_id", "5001");
        values.put("map_id", "101");
        values.put("favorite", 1);
        table.insert(values);
        table.closeDatabase();
        return RouteJobsTest.rows("SELECT id FROM markers WHERE server_id='5001'").get(0);
    }

    @Test
    public void job21_starInACategoryListAddsAndRemovesTheFavouriteInBothDatabases() {
        // Opens map 101 in its list mode, as the Museums category shows it.
        MapActivity screen = Host.start(MapActivity.class,
                new Intent().putExtra("url", "101").putExtra("title", "Museums").putExtra("map_trigger", "list"));
        View row = firstRow(screen);
        // The first tap on the star adds the marker to the user db. The row comes back as
        // "server_id|name|favorite", so the text before the first "|" is the id used in the main
        // db.
        row.findViewById(R.id.contacts_listview_favorite_button).performClick();
        List<String> favorites = RouteJobsTest.rows("SELECT server_id, name, favorite FROM markers");
        assertEquals(1, favorites.size());
        assertTrue(favorites.get(0).endsWith("|1"));
        String id = favorites.get(0).split("\\|")[0];
        assertTrue(favorites.get(0).contains(((TextView) row.findViewById(R.id.contacts_listview_title)).getText()));
        assertEquals("1", mainFavorite(id));

        // The second tap asks for confirmation. Confirming removes the user row and resets the
        // main db flag to "0".
        row.findViewById(R.id.contacts_listview_favorite_button).performClick();
        Host.shownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of(), RouteJobsTest.rows("SELECT id FROM markers"));
        assertEquals("0", mainFavorite(id));
    }

    @Test
    public void job20_favouriteRowSharesEditsAndIsAddedToADay() {
        String pointId = addFavorite();
        String day = RouteJobsTest.dayId();
        FavoriteMapActivity screen = Host.start(FavoriteMapActivity.class, new Intent().putExtra("map_trigger", "list"));
        ShadowActivity shadow = shadowOf(screen);
        // Drains every intent started so far, such as the first-run tip. After this, each
        // getNextStartedActivity call returns the intent from the button just clicked.
        while (shadow.getNextStartedActivity() != null) {
            // the first-run tip
        }
        View row = firstRow(screen);
        assertEquals("Museum of River Trade", ((TextView) row.findViewById(R.id.favorite_markers_adapter_title)).getText().toString());

        row.findViewById(R.id.favorite_markers_adapter_share).performClick();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text has the form "name (latitude, longitude)", using the stored strings as
        // they are.
        assertEquals("Museum of River Trade (55.7512, 37.6184)", share.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.favorite_markers_adapter_edit).performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(AddUserPointActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(pointId, edit.getStringExtra("id"));

        row.findViewById(R.id.favorite_markers_adapter_open).performClick();
        // The open button picks a day for a result, with request code 5444. The same intent is
        // then used to start RouteActivity, as the real flow would.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(5444, pick.requestCode);
        RouteActivity routes = Host.start(RouteActivity.class, pick.intent);
        ListView days = routes.findViewById(R.id.route_listview);
        // Choosing the first day ends the picker with RESULT_OK and copies the favourite into that
        // day at order 0.
        days.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(routes).getResultCode());
        assertEquals(List.of("5001|0"), RouteJobsTest.rows("SELECT server_id, my_order FROM route_points WHERE map_id=?", day));

        // Handing the result back makes the favourites screen re-read its rows. The first row's
        // button now names the day. Tapping it opens the route screen instead of the picker.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, null);
        TextView label = firstRow(screen).findViewById(R.id.favorite_markers_adapter_open);
        assertEquals("DAY 1", label.getText().toString());
        label.performClick();
        assertEquals(RouteActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job22_editsAUserPointAndPicksAFavourite() {
        String pointId = addFavorite();
        AddUserPointActivity edit = Host.start(AddUserPointActivity.class, new Intent().putExtra("id", pointId));
        EditText name = edit.findViewById(R.id.map_add_user_point_name_edittext);
        assertEquals("Museum of River Trade", name.getText().toString());
        // The name is changed through the edit screen, and the add button must write both new
        // fields to the same row id.
        name.setText("Museum, north door");
        ((EditText) edit.findViewById(R.id.map_add_user_point_description_edittext)).setText("Meet here");
        edit.findViewById(R.id.map_add_user_point_add).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(List.of("Museum, north door|Meet here"),
                RouteJobsTest.rows("SELECT name, description FROM markers WHERE id=?", pointId));

        FavoriteListActivity picker = Host.start(FavoriteListActivity.class, new Intent());
        // The picker ends with RESULT_OK and returns the point's coordinates as doubles, together
        // with its current name and server id.
        firstRow(picker).findViewById(R.id.contacts_listview_open).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(55.7512, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(37.6184, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Museum, north door", result.getStringExtra("name"));
        assertEquals("5001", result.getStringExtra("search_server_id"));
    }
}
