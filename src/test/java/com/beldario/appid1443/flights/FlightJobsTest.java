package com.beldario.appid1443.flights;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PlatformHttpRunner.class)
public class FlightJobsTest {

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** Job 35: from/to through the city chooser, a date, one way, business for two adults: the search id opens the results. */
    @Test
    public void searchOpensResultsWithSearchId() throws Exception {
        FlightsSearchActivity search = Host.start(FlightsSearchActivity.class, new Intent());
        chooseCity(search, R.id.flights_start_point, "Belgrove");
        chooseCity(search, R.id.flights_end_point, "Kesselby");
        assertEquals("Kesselby (KSL)", ((TextView) search.findViewById(R.id.flights_end_point)).getText().toString());

        search.findViewById(R.id.flights_dates_departure_button).performClick();
        AlertDialog picker = Host.shownDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        ((CalendarView) picker.findViewById(R.id.calendar)).setDate(day.getTimeInMillis());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        search.findViewById(R.id.flights_checkBox).performClick();
        ((Spinner) search.findViewById(R.id.flights_spinner_adult)).setSelection(2);
        ((Spinner) search.findViewById(R.id.flights_spinner_type)).setSelection(1);
        search.findViewById(R.id.flights_generate_route).performClick();
        Intent results = Host.settle(10000);
        assertNotNull(results);
        assertEquals(FlightsResultActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("is_this_one_way_trip", false));
        assertTrue(results.getStringExtra("search_id").matches("[0-9a-f-]{36}"));
    }

    private static void chooseCity(FlightsSearchActivity search, int button, String name) throws Exception {
        search.findViewById(button).performClick();
        Intent chooserIntent = shadowOf(search).getNextStartedActivityForResult().intent;
        shadowOf(search).getNextStartedActivity();
        FlightsCityChooserActivity chooser = Robolectric.buildActivity(FlightsCityChooserActivity.class, chooserIntent)
                .setup().get();
        ListView list = (ListView) chooser.listView;
        int position = 0;
        while (!((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.flight_country_chooser_item_title)).getText().toString().startsWith(name)) {
            position++;
        }
        list.performItemClick(null, position, 0);
        shadowOf(search).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Job 36: the polled proposals, cheapest first, with airline and airport names; a tap opens its booking page. */
    @Test
    public void resultsListProposalsAndOpenBooking() throws Exception {
        String date = nextDay(Calendar.MONDAY);
        Intent intent = searchIntent("BGV", "KSL", date, null);
        FlightsResultActivity results = finishedResults(intent);

        ListView list = results.listView;
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("3600 RUB", text(first, R.id.flights_result_item_price_value));
        assertEquals("Kestrel Lines", text(first, R.id.flights_result_item_title));
        assertEquals("Belgrove", text(first, R.id.flights_result_item_departure_name_1));
        assertEquals("Kesselby", text(first, R.id.flights_result_item_arrival_name_1));
        assertEquals("18:10 BGV", text(first, R.id.flights_result_item_departure_time_1));

        list.performItemClick(first, 0, 0);
        Intent booking = nextStartedActivity(5000);
        assertNotNull(booking);
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        assertEquals("http://tickets.portal.example/book?search=" + intent.getStringExtra("search_id")
                + "&flights=QK340&date=" + date + "&adults=1&children=0&infants=0", booking.getDataString());
    }

    /** Runs a search from the search screen's saved fields (one way if returnDate is null); the intent it opens. */
    static Intent searchIntent(String from, String to, String departure, String returnDate) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("flights_search_start_city_name", from).putString("flights_search_start_city_code", from)
                .putString("flights_search_end_city_name", to).putString("flights_search_end_city_code", to)
                .putString("flights_search_start_date", departure)
                .putString("flights_search_return_date", returnDate == null ? "" : returnDate).commit();
        FlightsSearchActivity search = Host.start(FlightsSearchActivity.class, new Intent());
        if (returnDate == null) {
            search.findViewById(R.id.flights_checkBox).performClick();
        }
        search.findViewById(R.id.flights_generate_route).performClick();
        Intent results = Host.settle(8000);
        assertNotNull(results);
        return results;
    }

    /** Starts the results screen with the search screen's intent and lets its polling run out. */
    static FlightsResultActivity finishedResults(Intent intent) throws Exception {
        FlightsResultActivity results = Host.start(FlightsResultActivity.class, intent);
        long until = System.currentTimeMillis() + 30000;
        while (!results.searchFinished && System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(50);
        }
        assertTrue(results.searchFinished);
        return results;
    }

    /** The date (yyyy-MM-dd) of the next given weekday at least two days ahead. */
    static String nextDay(int weekday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return String.format(Locale.ROOT, "%tF", day);
    }

    /** The next activity the app starts, an outside one too (Host.settle passes over those), or null after millis. */
    static Intent nextStartedActivity(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(Host.app()).getNextStartedActivity()) == null && System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(50);
        }
        return next;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
