/*
 * Exercises the point pages and the forms they open: a test seeds or picks points in main.sqlite
 * or user_db.sqlite, starts a contact page activity with the extras its caller would put, then
 * clicks views on the fragment the pager shows. Results are checked in three places: the
 * fragment's views, the two databases, read through value which opens and closes a handle per
 * query, and the local server's point JSON, fetched through serverPoint. Clicks that post to the
 * server finish asynchronously, so tests poll with Host.waitFor, and started activities and their
 * results are passed back by hand through Robolectric shadows.
 */
package com.beldario.appid1443.contact_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.helper.TipLeftRightActivity;
import com.beldario.appid1443.map_module.AddObjectToMapActivity;
import com.beldario.appid1443.map_module.AddReviewActivity;
import com.beldario.appid1443.map_module.AddUserPointActivity;
import com.beldario.appid1443.map_module.contact_page.ContactPageActivity;
import com.beldario.appid1443.map_module.contact_page.FavoriteContactPageActivity;
import com.beldario.appid1443.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid1443.map_module.contact_page.RouteContactActivity;
import com.beldario.appid1443.map_module.route.RoutePointSaveHelper;

import localserver.LocalServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The point pages (rating, review, photo, route-day and favourite pages) and AddObjectToMapActivity's form,
 * against the local server. Each test uses its own points, as the server keeps its counts for the JVM's life.
 */
@RunWith(AppTestRunner.class)
public class ContactPageJobsTest {

    /**
     * Installs main.sqlite before each test, so the map rows and ids the tests name are present.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** The extras BaseMapActivity.openContactPage puts for a row of a category map. */
    static Intent mapRow(int id, String serverId, String mapId) {
        // A point row is named by its local id and server_id; map_type list with a map_id makes
        // the pager page through that map's points.
        return new Intent().putExtra("id", id).putExtra("server_id", serverId).putExtra("map_type", "list")
                .putExtra("map_id", mapId);
    }

    @Test
    public void pointPagesOfAMapShowContactsAuthorAndTheServersGalleryAndTotals() throws Exception {
        // Zeroes the stored ratings so the later wait for 12 can only succeed once the server's
        // totals have been written back.
        mainDb().execSQL("UPDATE markers SET ratingPlus=0, ratingMinus=0 WHERE server_id=5001");
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(1, "5001", "101"));

        // Map 101 gives two pages; the first opening of a point page also starts the left-right
        // tip screen.
        assertEquals(2, pager(page).getAdapter().getCount());
        assertEquals(TipLeftRightActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        View shown = shown(page);
        assertEquals("Museum of River Trade", text(shown, R.id.contact_page_title));
        assertEquals("+7 000 100-00-01", text(shown, R.id.contact_page_fragment_telephone_data));
        assertEquals("10:00-18:00", text(shown, R.id.contact_page_fragment_opening_hours_data));
        assertEquals("Belgrove City Archive", text(shown, R.id.contact_page_fragment_description_author));
        assertEquals("Text under CC BY-SA", text(shown, R.id.contact_page_fragment_description_license));
        // the gallery's size on the cover, the server's totals written back to the main db
        Host.waitFor(10000, () -> "2".equals(text(shown, R.id.license_imageview_photo_amount)));
        Host.waitFor(10000, () -> "12".equals(mainDbValue("SELECT ratingPlus FROM markers WHERE server_id=5001")));
        assertEquals("1", mainDbValue("SELECT ratingMinus FROM markers WHERE server_id=5001"));
    }

    @Test
    public void onePointByServerIdIsSharedAndMadeFavourite() throws Exception {
        // openContactPage with a row whose id is not a number and that has no map
        Intent intent = new Intent().putExtra("id", -1).putExtra("server_id", "5202").putExtra("map_type", "list");
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, intent);
        // Without a map_id only the single point named by server_id is paged.
        assertEquals(1, pager(page).getAdapter().getCount());
        View shown = shown(page);
        assertEquals("Riverside Tea House", text(shown, R.id.contact_page_title));

        shown.findViewById(R.id.contact_page_fragment_share).performClick();
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        // Sharing starts a chooser; the text sits in the wrapped intent under EXTRA_INTENT, starts
        // with the name and a newline, and contains a maps link with the point's coordinates.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Riverside Tea House\n"));
        assertTrue(shared, shared.contains("http://maps.example?q=55.7499,37.6166"));

        // The favourite button writes the flag both to the user's copy in user_db.sqlite and to
        // the row in main.sqlite.
        shown.findViewById(R.id.contact_page_fragment_favorite).performClick();
        assertEquals("1", userDbValue("SELECT favorite FROM markers WHERE server_id=5202"));
        assertEquals("1", mainDbValue("SELECT favorite FROM markers WHERE server_id=5202"));
        // the page opened again shows the point as a favourite
        NormalContactPageActivity again = Host.start(NormalContactPageActivity.class, intent);
        assertEquals(R.drawable.ic_star_grey600_24dp, star(shown(again)));
    }

    @Test
    public void aUserPointIsEditedFromItsPageMenu() throws Exception {
        // the user's own copy of a point (made by the favourite button), opened by its id
        Host.start(NormalContactPageActivity.class, mapRow(7, "5301", "104")).getFragment(0).getView()
                .findViewById(R.id.contact_page_fragment_favorite).performClick();
        // The copy's id is read back from user_db.sqlite and passed as the id extra with no
        // map_id, so the page opens the user's point.
        String id = userDbValue("SELECT id FROM markers WHERE server_id=5301");
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class,
                new Intent().putExtra("id", Integer.parseInt(id)).putExtra("server_id", "5301").putExtra("map_type", "list"));

        // the host's part: the options menu opened, its edit item tapped
        Menu menu = new RoboMenu(page);
        // Building the menu through onCreatePanelMenu and selecting its edit item does what a tap
        // on the toolbar would.
        page.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.map_action_edit_point));
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        // The edit form must be started for a result with request code 5644.
        assertEquals(5644, edit.requestCode);
        AddUserPointActivity form = Host.start(AddUserPointActivity.class, new Intent(edit.intent));
        ((EditText) form.findViewById(R.id.map_add_user_point_name_edittext)).setText("Old Market Hall");
        form.findViewById(R.id.map_add_user_point_add).performClick();
        // The form's result code is handed back to the page with the same intent, after which both
        // the user database and the shown title carry the new name.
        shadowOf(page).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);

        assertEquals("Old Market Hall", userDbValue("SELECT name FROM markers WHERE server_id=5301"));
        assertEquals("Old Market Hall", text(shown(page), R.id.contact_page_title));
    }

    @Test
    public void ratingPostsE4AndUpdatesTheTotals() throws Exception {
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(3, "5101", "102"));
        View shown = shown(page);
        // The server total is read before clicking and the test waits until main.sqlite holds the
        // same value, so the increment is measured from a settled start rather than from a stale
        // local count.
        long before = serverTotal("5101", "rating_plus");
        Host.waitFor(10000, () -> mainDbValue("SELECT ratingPlus FROM markers WHERE server_id=5101").equals(String.valueOf(before)));

        shown.findViewById(R.id.contact_page_fragment_rating_good_image).performClick();

        // The count on screen and in main.sqlite rise by one at once, before the thanks dialog
        // shows; the server's total has risen by the time the dialog appears.
        assertEquals(String.valueOf(before + 1), text(shown, R.id.contact_page_fragment_rating_good));
        assertEquals(String.valueOf(before + 1), mainDbValue("SELECT ratingPlus FROM markers WHERE server_id=5101"));
        Host.waitFor(10000, () -> Host.shownDialog() != null);
        assertEquals("Thank you!", shadowOf(Host.shownDialog()).getMessage().toString());
        assertEquals(before + 1, serverTotal("5101", "rating_plus"));
    }

    @Test
    public void aPointIsRatedOnceEvenAfterReopening() throws Exception {
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(4, "5102", "102"));
        View shown = shown(page);
        long plus = serverTotal("5102", "rating_plus");
        long minus = serverTotal("5102", "rating_minus");

        // Only the first vote counts: after the bad vote is accepted, a second bad, a good, and a
        // good on a reopened page change nothing. The sleep and idle give any further post time to
        // arrive before the server totals are compared.
        shown.findViewById(R.id.contact_page_fragment_rating_bad_image).performClick();
        Host.waitFor(10000, () -> Host.shownDialog() != null);
        shown.findViewById(R.id.contact_page_fragment_rating_bad_image).performClick();
        shown.findViewById(R.id.contact_page_fragment_rating_good_image).performClick();
        NormalContactPageActivity again = Host.start(NormalContactPageActivity.class, mapRow(4, "5102", "102"));
        shown(again).findViewById(R.id.contact_page_fragment_rating_good_image).performClick();
        Thread.sleep(500);
        Host.idle();

        assertEquals(plus, serverTotal("5102", "rating_plus"));
        assertEquals(minus + 1, serverTotal("5102", "rating_minus"));
        assertEquals(String.valueOf(minus + 1), mainDbValue("SELECT ratingMinus FROM markers WHERE server_id=5102"));
    }

    @Test
    public void reviewIsPostedThroughTheReviewScreenWithItsCallersExtras() throws Exception {
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(5, "5201", "103"));
        shown(page).findViewById(R.id.contact_page_fragment_add_review).performClick();
        // nextStarted skips other started screens, such as the tip screen, and returns the review
        // screen's intent, whose extras are passed on unchanged.
        Intent toReview = nextStarted(AddReviewActivity.class);
        assertEquals("Cafe Lantern", toReview.getStringExtra("name"));

        AddReviewActivity review = Host.start(AddReviewActivity.class, toReview);
        ((EditText) review.findViewById(R.id.add_review_name_edittext)).setText("Anna");
        ((EditText) review.findViewById(R.id.add_review_text_edittext)).setText("Good coffee");
        review.findViewById(R.id.add_review_send_button).performClick();
        AlertDialog thanks = Host.shownDialog();
        assertEquals("Thank you!", shadowOf(thanks).getMessage().toString());
        // After a second the shown dialog must still be the thanks dialog, since a refused post
        // would show a separate error dialog in its place.
        Thread.sleep(1000);
        Host.idle();
        assertTrue("the server accepted the review: no error shown", Host.shownDialog() == thanks);
        // Confirming the thanks dialog closes the review screen with RESULT_OK.
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertTrue(review.isFinishing());
    }

    @Test
    public void photoPickedIsPostedToE6ForThePointAndShownInItsGallery() throws Exception {
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(6, "5202", "103"));
        View shown = shown(page);
        // The photo button needs the page's data, so the test waits for pageData and reads the
        // server's gallery size first.
        Host.waitFor(10000, () -> page.pageData != null);
        long galleryBefore = serverGallery("5202");

        shown.findViewById(R.id.contact_page_fragment_add_photo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is started for a result with request code 799.
        assertEquals(799, picker.requestCode);
        // the host's part: the user picks a picture
        File picture = new File(Host.app().getCacheDir(), "picked.jpg");
        // A small file is written to the cache directory and returned to the page as a file URI
        // with RESULT_OK.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3});
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Once the upload is accepted, the cover's photo count and the server's gallery both grow
        // by one.
        Host.waitFor(10000, () -> String.valueOf(galleryBefore + 1).equals(text(shown, R.id.license_imageview_photo_amount)));
        assertEquals(galleryBefore + 1, serverGallery("5202"));
    }

    @Test
    public void postsTheServerRejectsShowAnError() throws Exception {
        // a rating for a point the server doesn't know
        mainDb().execSQL("UPDATE markers SET server_id=9999 WHERE id=8");
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(8, "9999", "104"));
        shown(page).findViewById(R.id.contact_page_fragment_rating_good_image).performClick();
        Host.waitFor(10000, () -> Host.shownDialog() != null);
        assertEquals("Error", shadowOf(Host.shownDialog()).getMessage().toString());
        Host.shownDialog().dismiss();

        // a review for it
        AddReviewActivity review = Host.start(AddReviewActivity.class,
                new Intent().putExtra("name", "Bookshop on Garden Street").putExtra("server_id", "9999"));
        ((EditText) review.findViewById(R.id.add_review_name_edittext)).setText("Anna");
        ((EditText) review.findViewById(R.id.add_review_text_edittext)).setText("Closed");
        review.findViewById(R.id.add_review_send_button).performClick();
        AlertDialog thanks = Host.shownDialog();
        // The review screen shows thanks first and the error later, so the wait is for a shown
        // dialog other than thanks.
        Host.waitFor(10000, () -> Host.shownDialog() != thanks && Host.shownDialog() != null);
        assertEquals("Error", shadowOf(Host.shownDialog()).getMessage().toString());
        Host.shownDialog().dismiss();

        // a new object without its name
        AddObjectToMapActivity form = Host.start(AddObjectToMapActivity.class,
                new Intent().putExtra("latitude", 55.75).putExtra("longitude", 37.61));
        // Sending the form with no name filled in is refused by the server with Error.
        form.findViewById(R.id.map_object_data_send).performClick();
        Host.waitFor(10000, () -> Host.shownDialog() != null);
        assertEquals("Error", shadowOf(Host.shownDialog()).getMessage().toString());
    }

    @Test
    public void routeDayPointsArePagedFromTheRoutePoints() throws Exception {
        new RoutePointsTable(Host.app()).createTableIfNotExists(); // as the day's screen does on opening
        RoutePointSaveHelper days = new RoutePointSaveHelper(Host.app());
        // Two markers go to day 7 and one to day 8; the page opened for day 7 must page only that
        // day's two points.
        days.copyMarkerToRoute("5301", "7");
        days.copyMarkerToRoute("5302", "7");
        days.copyMarkerToRoute("5001", "8");
        // The id of the 5302 route point, read from user_db.sqlite, selects the page shown first.
        String id = userDbValue("SELECT id FROM route_points WHERE map_id=7 AND server_id=5302");

        // RouteContactClickListener's extras
        RouteContactActivity page = Host.start(RouteContactActivity.class,
                new Intent().putExtra("id", Integer.valueOf(id)).putExtra("map_id", "7"));

        assertEquals(2, pager(page).getAdapter().getCount());
        View shown = shown(page);
        assertEquals("Bookshop on Garden Street", text(shown, R.id.contact_page_title));
        assertEquals("books@portal.example", text(shown, R.id.contact_page_fragment_email_data));
    }

    @Test
    public void favouritePagesAreTheUsersFavourites() throws Exception {
        NormalContactPageActivity page = Host.start(NormalContactPageActivity.class, mapRow(2, "5002", "101"));
        // Only 5002 is made favourite in this test, and the favourites screen is expected to show
        // one page for it with the favourite star.
        shown(page).findViewById(R.id.contact_page_fragment_favorite).performClick();

        FavoriteContactPageActivity favourites = Host.start(FavoriteContactPageActivity.class, new Intent());

        assertEquals(1, pager(favourites).getAdapter().getCount());
        View shown = shown(favourites);
        assertEquals("Clock Tower Gallery", text(shown, R.id.contact_page_title));
        assertEquals(R.drawable.ic_star_grey600_24dp, star(shown));
    }

    @Test
    public void addObjectToMapPostsItsForm() throws Exception {
        AddObjectToMapActivity form = Host.start(AddObjectToMapActivity.class,
                new Intent().putExtra("latitude", 55.75).putExtra("longitude", 37.61));
        ((EditText) form.findViewById(R.id.map_object_data_fact_name)).setText("Fountain");
        ((EditText) form.findViewById(R.id.map_object_data_yur_name)).setText("City parks");
        ((Button) form.findViewById(R.id.map_object_data_send)).performClick();

        Host.waitFor(10000, () -> Host.shownDialog() != null);
        assertEquals("Thank you!", shadowOf(Host.shownDialog()).getMessage().toString());
    }

    // ------------------------------------------------------------------ helpers

    static ViewPager pager(ContactPageActivity page) {
        // The pager holds one fragment per point; shown takes the fragment at its current item,
        // whose view the tests click and read.
        return (ViewPager) page.findViewById(R.id.contact_page_pager);
    }

    static View shown(ContactPageActivity page) {
        return page.getFragment(pager(page).getCurrentItem()).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int star(View root) {
        // Returns the resource id the favourite image's drawable was created from, so tests
        // compare it with R.drawable values.
        return shadowOf(((ImageView) root.findViewById(R.id.contact_page_fragment_favorite)).getDrawable())
                .getCreatedFromResId();
    }

    static Intent nextStarted(Class<?> screen) {
        Intent next;
        // Drains the started-activity queue until an intent names the screen's class; intents
        // skipped on the way are consumed, and an empty queue throws an AssertionError.
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getName() + " was not started");
    }
    static SQLiteDatabase mainDb() {
        return SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    static String mainDbValue(String sql) {
        // main.sqlite is opened read-write and user_db.sqlite read-only; either handle is closed
        // by value.
        return value(mainDb(), sql);
    }

    static String userDbValue(String sql) {
        return value(SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY), sql);
    }

    static String value(SQLiteDatabase db, String sql) {
        // Returns the first column of the first row, or null for no rows; the handle passed in is
        // closed in finally.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The point's gallery reply as the server has it now. */
    static JSONObject serverPoint(String serverId) throws Exception {
        // Fetches the point's URL and parses the whole body as one JSON object; the stream is
        // closed by try-with-resources.
        try (InputStream in = new URL("http://api.portal.example/api/point/" + serverId).openStream()) {
            return (JSONObject) new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static long serverTotal(String serverId, String key) throws Exception {
        // The total is read as a Number so any integral JSON value becomes a long.
        return ((Number) serverPoint(serverId).get(key)).longValue();
    }

    static long serverGallery(String serverId) throws Exception {
        // The gallery is a JSON array; its size is the photo count the tests compare with the
        // cover.
        return ((java.util.List<?>) serverPoint(serverId).get("gallery")).size();
    }
}
