/*
 * Robolectric tests drive the flight search screen and its results screen end to end against a
 * local server, on a prepared device with the main database installed. Most tests seed the search
 * screen through default shared preferences in searchScreen, click the route button, and take the
 * intent that Host.settle returns. finishedResults then starts the results activity with that
 * intent and idles the main looper until its searchFinished flag turns true. Helpers read list
 * rows by view id, drag range bar thumbs with down, move and up touch events, and poll for dialogs
 * or started activities until a deadline, sleeping 50 ms between polls.
 */
package com.beldario.appid1443.flights;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1443.AppTestRunner;
import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests run under the app's own runner. They depend on setUp having started the server and
 * installed the database.
 */
@RunWith(AppTestRunner.class)
public class FlightJobsTest {

    /**
     * Runs before each test, so every test starts with a running local server and an installed
     * main database.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** From/to through the city chooser, a date, one way, business for two adults: the search id opens the results. */
    @Test
    public void searchOpensResultsWithSearchId() throws Exception {
        // An empty intent starts the screen from its own saved or default fields before the two
        // cities are picked through the chooser.
        FlightsSearchActivity search = Host.start(FlightsSearchActivity.class, new Intent());
        chooseCity(search, R.id.flights_start_point, "Belgrove");
        chooseCity(search, R.id.flights_end_point, "Kesselby");
        // The end button shows the chosen city's name followed by its code in parentheses.
        assertEquals("Kesselby (KSL)", ((TextView) search.findViewById(R.id.flights_end_point)).getText().toString());

        // The departure is set 10 days ahead, so it passes the not-before-today check that
        // invalidDatesAreRefused exercises.
        search.findViewById(R.id.flights_dates_departure_button).performClick();
        AlertDialog picker = Host.shownDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        ((CalendarView) picker.findViewById(R.id.calendar)).setDate(day.getTimeInMillis());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling reach the screen before the next clicks.
        Host.idle();
        // The check box makes the trip one way, which the is_this_one_way_trip assertion below
        // confirms.
        search.findViewById(R.id.flights_checkBox).performClick();
        ((Spinner) search.findViewById(R.id.flights_spinner_adult)).setSelection(2);
        ((Spinner) search.findViewById(R.id.flights_spinner_type)).setSelection(1);
        search.findViewById(R.id.flights_generate_route).performClick();
        // Host.settle waits up to 10 s for the screen to start its next activity and returns that
        // intent, or null if none starts.
        Intent results = Host.settle(10000);
        assertNotNull(results);
        assertEquals(FlightsResultActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("is_this_one_way_trip", false));
        // The pattern accepts exactly 36 lowercase hex digits and hyphens, the length of a
        // canonical UUID string.
        assertTrue(results.getStringExtra("search_id").matches("[0-9a-f-]{36}"));
    }

    /**
     * Plays both screens by hand. It clicks the city button, builds the chooser from the intent it
     * was started with, taps the first row whose title starts with name, and hands the chooser's
     * result back to the search screen as onActivityResult would.
     */
    private static void chooseCity(FlightsSearchActivity search, int button, String name) throws Exception {
        search.findViewById(button).performClick();
        Intent chooserIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        // The same start is also popped from the plain started-activity queue, so later checks for
        // the next started activity do not find the chooser.
        shadowOf(search).getNextStartedActivity();
        // setup() takes the chooser through create, start and resume, so its list and adapter
        // exist before the rows are read.
        FlightsCityChooserActivity chooser = Robolectric.buildActivity(FlightsCityChooserActivity.class, chooserIntent)
                .setup().get();
        ListView list = (ListView) chooser.listView;
        // The search has no upper bound, so the name must be present in the chooser's list.
        int position = 0;
        while (!((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.flight_country_chooser_item_title)).getText().toString().startsWith(name)) {
            position++;
        }
        // A null view is enough here because the chooser's click handling only needs the row
        // position.
        list.performItemClick(null, position, 0);
        shadowOf(search).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The polled proposals, cheapest first, with airline and airport names; a tap opens its booking page. */
    @Test
    public void resultsListProposalsAndOpenBooking() throws Exception {
        // A Monday at least two days ahead keeps the date in the future and on a fixed weekday.
        String date = nextDay(Calendar.MONDAY);
        Intent intent = searchIntent("BGV", "KSL", date, null);
        FlightsResultActivity results = finishedResults(intent);

        ListView list = results.listView;
        // The finished search lists four proposals, and row 0 is the cheapest of them.
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("3600 RUB", text(first, R.id.flights_result_item_price_value));
        assertEquals("Kestrel Lines", text(first, R.id.flights_result_item_title));
        assertEquals("Belgrove", text(first, R.id.flights_result_item_departure_name_1));
        assertEquals("Kesselby", text(first, R.id.flights_result_item_arrival_name_1));
        // The departure time is shown together with the departure airport's code.
        assertEquals("18:10 BGV", text(first, R.id.flights_result_item_departure_time_1));

        list.performItemClick(first, 0, 0);
        // The booking page opens as an outside view intent, so the test polls the application's
        // queue for up to 5 s instead of calling Host.settle.
        Intent booking = nextStartedActivity(5000);
        assertNotNull(booking);
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        // The expected address carries the search id, the flight number, the departure date and
        // the passenger counts: one adult, no children, no infants.
        assertEquals("http://tickets.portal.example/book?search=" + intent.getStringExtra("search_id")
                + "&flights=QK340&date=" + date + "&adults=1&children=0&infants=0", booking.getDataString());
    }

    /** Sorted by price; the outbound-hour and price bars and the stop boxes narrow the list, the title counts. */
    @Test
    public void sortAndFilters() throws Exception {
        FlightsResultActivity results = finishedResults(searchIntent("BGV", "KSL", nextDay(Calendar.MONDAY), null));
        // The list starts sorted by ascending price.
        assertEquals("[3600 RUB, 3852 RUB, 4200 RUB, 4494 RUB]", prices(results));

        ViewGroup hours = results.findViewById(R.id.flights_result_right_drawer_outbound_seek_container);
        // The last child of the outbound container is the hour bar. Moving its lower thumb from
        // the start of the track to the middle leaves two of the four proposals.
        drag((RangeSeekBar<?>) hours.getChildAt(hours.getChildCount() - 1), 0, 0.5);
        assertEquals("[3600 RUB, 3852 RUB]", prices(results));
        // The title shows the shown count over the total count.
        assertEquals("Results (2/4)", ((TextView) results.findViewById(R.id.flights_result_title)).getText().toString());

        // The hour bar is dragged back to the start of its track, so only the price bar narrows
        // the list next.
        drag((RangeSeekBar<?>) hours.getChildAt(hours.getChildCount() - 1), 0.5, 0);
        drag(results.priceRangeBar, 1, 0.5);
        assertEquals("[3600 RUB, 3852 RUB]", prices(results));
        // The upper thumb moved from the right end to the middle gives 3600 + 0.5 × (4494 − 3600)
        // = 4047. This drops 4200 and 4494 and keeps 3600 and 3852.
        assertEquals("4047", ((TextView) results.findViewById(R.id.flights_result_right_drawer_price_to)).getText().toString());

        // The direct-only box stacks on the price limit that is still set, and the assertions
        // expect every proposal to be hidden.
        results.findViewById(R.id.flights_result_right_drawer_direct).performClick();
        assertEquals("[]", prices(results));
        assertEquals("Results (0/4)", ((TextView) results.findViewById(R.id.flights_result_title)).getText().toString());
    }

    /** The signature covers the nested passengers and both segments of a round trip: the server takes it. */
    @Test
    public void roundTripSignatureIsAccepted() throws Exception {
        String out = nextDay(Calendar.SATURDAY);
        // The return date is three days after the departure. LocalDate.parse reads the yyyy-MM-dd
        // string that nextDay produces.
        String back = LocalDate.parse(out).plusDays(3).toString();
        // A return date is saved and the check box is left alone, so the search is a round trip.
        FlightsSearchActivity search = searchScreen("BGV", "ORV", out, back);
        ((Spinner) search.findViewById(R.id.flights_spinner_children)).setSelection(1);
        ((Spinner) search.findViewById(R.id.flights_spinner_infants)).setSelection(1);
        search.findViewById(R.id.flights_generate_route).performClick();
        Intent results = Host.settle(8000);
        assertNotNull(results);
        // The default is true, so a missing extra would also fail this assertion.
        assertFalse(results.getBooleanExtra("is_this_one_way_trip", true));

        FlightsResultActivity list = finishedResults(results);
        assertEquals(2, list.listView.getAdapter().getCount());
        View first = list.listView.getAdapter().getView(0, null, list.listView);
        // The first row shows the outbound leg arriving in Orvale and the return leg arriving back
        // in Belgrove.
        assertEquals("Orvale", text(first, R.id.flights_result_item_arrival_name_1));
        assertEquals("Belgrove", text(first, R.id.flights_result_item_arrival_name_2));
    }

    /** A departure before today, or a return before the departure, is refused on the screen; nothing is sent. */
    @Test
    public void invalidDatesAreRefused() throws Exception {
        // Today is taken from the device clock, the same clock the screen's date check sees.
        LocalDate today = LocalDate.now();
        FlightsSearchActivity search = searchScreen("BGV", "KSL", today.minusDays(1).toString(), null);
        // The box is clicked because no return date was saved, making the trip one way with only
        // the past departure to check.
        search.findViewById(R.id.flights_checkBox).performClick();
        search.findViewById(R.id.flights_generate_route).performClick();
        assertEquals("Invalid date!", shownMessage());
        // The dialog is dismissed so the second case's wait does not return this one.
        Host.shownDialog().dismiss();

        // This time the return is five days before the departure and the box is not clicked, so
        // the round-trip order check applies.
        search = searchScreen("BGV", "KSL", today.plusDays(10).toString(), today.plusDays(5).toString());
        search.findViewById(R.id.flights_generate_route).performClick();
        assertEquals("Invalid date!", shownMessage());
        // A null result from Host.settle means no results screen started within 2 s.
        assertNull(Host.settle(2000));

        // today itself is a valid departure
        assertEquals(FlightsResultActivity.class.getName(),
                searchIntent("BGV", "KSL", today.toString(), null).getComponent().getClassName());
    }

    /** Runs a search from the search screen's saved fields (one way if returnDate is null); the intent it opens. */
    static Intent searchIntent(String from, String to, String departure, String returnDate) throws Exception {
        FlightsSearchActivity search = searchScreen(from, to, departure, returnDate);
        // Clicking the box makes the search one way when there is no return date. Otherwise the
        // saved return date makes it a round trip.
        if (returnDate == null) {
            search.findViewById(R.id.flights_checkBox).performClick();
        }
        search.findViewById(R.id.flights_generate_route).performClick();
        // The results intent is checked for null here, so callers can use it directly.
        Intent results = Host.settle(8000);
        assertNotNull(results);
        return results;
    }

    /** The search screen with the cities and dates saved from an earlier visit. */
    static FlightsSearchActivity searchScreen(String from, String to, String departure, String returnDate) {
        // Both the name key and the code key get the passed code, so the screen shows codes as
        // city names. commit() writes synchronously, so the activity reads these values on start.
        // An absent return date is saved as an empty string.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("flights_search_start_city_name", from).putString("flights_search_start_city_code", from)
                .putString("flights_search_end_city_name", to).putString("flights_search_end_city_code", to)
                .putString("flights_search_start_date", departure)
                .putString("flights_search_return_date", returnDate == null ? "" : returnDate).commit();
        return Host.start(FlightsSearchActivity.class, new Intent());
    }

    /** Starts the results screen with the search screen's intent and lets its polling run out. */
    static FlightsResultActivity finishedResults(Intent intent) throws Exception {
        FlightsResultActivity results = Host.start(FlightsResultActivity.class, intent);
        // The loop ends when the screen sets searchFinished or after 30 s. Idling runs posted
        // main-thread work, and sleeping gives the polling threads time.
        long until = System.currentTimeMillis() + 30000;
        while (!results.searchFinished && System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(50);
        }
        // Fails the test if the deadline passed before the search finished.
        assertTrue(results.searchFinished);
        return results;
    }

    /** The date (yyyy-MM-dd) of the next given weekday at least two days ahead. */
    static String nextDay(int weekday) {
        // Starts two days ahead, then steps a day at a time. Asked for Monday on a Saturday, it
        // returns the Monday two days later. Asked for Monday on a Monday, it starts at Wednesday
        // and returns the Monday seven days later.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // %tF formats the date as yyyy-MM-dd, and Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%tF", day);
    }

    /** The next activity the app starts, an outside one too (Host.settle passes over those), or null after millis. */
    static Intent nextStartedActivity(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        Intent next;
        // Reads the application's queue rather than one activity's, so starts made from any
        // context are seen.
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) == null && System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(50);
        }
        return next;
    }

    /** The prices the list shows, top down. */
    static String prices(FlightsResultActivity results) {
        List<String> prices = new ArrayList<>();
        ListView list = results.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            prices.add(text(list.getAdapter().getView(i, null, list), R.id.flights_result_item_price_value));
        }
        // Produces List.toString output such as "[3600 RUB, 3852 RUB]", or "[]" when the list is
        // empty.
        return prices.toString();
    }

    /** A finger moving a bar's thumb from one place to another (fractions of its track) and lifting. */
    static void drag(RangeSeekBar<?> bar, double from, double to) {
        // The thumb radius is taken as 12 dp in pixels, and the thumb's centre travels from radius
        // to width minus radius. With density 1 and width 224, the track is 200, and a fraction of
        // 0.5 lands at x = 12 + 100 = 112.
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        float track = bar.getWidth() - 2 * radius;
        float y = bar.getHeight() / 2f;
        for (Object[] step : new Object[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            // Down time and event time are both zero, and y stays on the bar's vertical centre.
            MotionEvent event = MotionEvent.obtain(0, 0, (Integer) step[0], (float) (radius + (Double) step[1] * track), y, 0);
            bar.dispatchTouchEvent(event);
            // The event goes back to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
        // Idling runs whatever the bar's listeners post, so the list and labels are refreshed
        // before the caller asserts.
        Host.idle();
    }

    /** The message of the dialog the screen shows once its IP lookup has answered. */
    static String shownMessage() throws InterruptedException {
        // Waits up to 8 s for any dialog. After that it reads whatever dialog Host.shownDialog
        // returns.
        long until = System.currentTimeMillis() + 8000;
        while (Host.shownDialog() == null && System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(50);
        }
        return shadowOf(Host.shownDialog()).getMessage().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
