/*
 * Runs MainActivity under Robolectric and checks what it shows and what it launches. Each test
 * writes preferences before starting the activity, because the screen reads them as it opens. Each
 * test then inspects views, or the intents the shadow activity recorded, or the preferences
 * written back. All tests except the missing-table case call MenuHost.begin, which installs the
 * main database. The weather test builds its expected values from a forecast it fetches itself
 * through forecast(), so it has no fixed temperatures.
 */
package com.beldario.appid1443.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.start.StartActivity;
import com.beldario.appid1443.text_module.StaticPageActivity;
import com.beldario.appid1443.weather.WeatherActivity;

import localserver.LocalServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main menu, and the weather widget and day list, on MainActivity as the app opens it. */
@RunWith(AppTestRunner.class)
public class MainMenuJobsTest {

    @Test
    public void mainMenuShowsTheDatabaseRowsAndOpensTheChosenScreen() throws Exception {
        MenuHost.begin();
        // The credit is stored before the activity starts, so the banner must show exactly this
        // preference value.
        new MyPreferencesManager(Host.app()).saveStringPreferences("banner_author", "Photo: Belgrove City Archive");
        MainActivity main = Host.start(MainActivity.class, new Intent());
        LinearLayout menu = main.findViewById(R.id.main_center_menu);

        assertEquals("Photo: Belgrove City Archive",
                ((TextView) main.findViewById(R.id.main_banner_author)).getText().toString());

        // Only visible texts are compared, so this checks both the order and the labels taken from
        // the database rows.
        assertEquals(Arrays.asList("Sights", "Museums", "Parks", "Cafes", "Shops", "Services", "Search",
                "About Belgrove", "Souvenir shop", "My routes", "Flights", "Offers", "Settings", "Facebook"),
                Host.visibleTexts(menu));
        assertFalse("a separator is a label", menu.getChildAt(0).hasOnClickListeners());

        // Child 7 should open the "About Belgrove" page: the click must start StaticPageActivity
        // with that page's url and title extras.
        menu.getChildAt(7).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StaticPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://api.portal.example/pages/1443/about", opened.getStringExtra("url"));
        assertEquals("About Belgrove", opened.getStringExtra("title"));
    }

    @Test
    public void weatherWidgetShowsTodayAndOpensTheDayList() throws Exception {
        MenuHost.begin();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        prefs.saveStringPreferences("latitude_center", "55.75");
        prefs.saveStringPreferences("longitude_center", "37.62");
        // The same "lat,lng" pair that the app reads from the saved centre is used as the query.
        // The expected current condition and day list therefore come from one comparable response.
        JSONObject data = (JSONObject) forecast("55.75,37.62").get("data");
        JSONObject now = (JSONObject) ((JSONArray) data.get("current_condition")).get(0);
        JSONArray days = (JSONArray) data.get("weather");

        MainActivity main = Host.start(MainActivity.class, new Intent());
        View widget = main.findViewById(R.id.main_weather_forecast);
        // The widget only turns visible once the forecast has arrived, so the test polls for it
        // instead of checking right after start.
        Host.waitFor(10000, () -> widget.getVisibility() == View.VISIBLE);
        // The label format is "<C>°C | <F>°F". For example, temp_C 12 and temp_F 54 give "12°C |
        // 54°F".
        assertEquals(now.get("temp_C") + "°C | " + now.get("temp_F") + "°F",
                ((TextView) main.findViewById(R.id.main_current_temperature)).getText().toString());

        widget.performClick();
        Intent dayList = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), dayList.getComponent().getClassName());
        WeatherActivity weather = Host.start(WeatherActivity.class, dayList);
        ListView list = weather.findViewById(R.id.listView);
        // Only the first five days are compared, even though the request asks for seven.
        assertEquals(5, list.getAdapter().getCount());
        for (int day = 0; day < 5; day++) {
            JSONObject expected = (JSONObject) days.get(day);
            List<String> row = Host.visibleTexts(list.getAdapter().getView(day, null, list));
            // Row texts 1 and 2 hold the maximum and minimum. Splitting on a space keeps the first
            // token, so a maxtempC of 7 must appear as "7°C".
            assertEquals(expected.get("maxtempC") + "°C", row.get(1).split(" ")[0]);
            assertEquals(expected.get("mintempC") + "°C", row.get(2).split(" ")[0]);
        }
    }

    @Test
    public void weatherWidgetStaysHiddenWhenTheForecastIsRefused() throws Exception {
        MenuHost.begin();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        // Non-numeric coordinates make the forecast request fail, which is the refused case.
        prefs.saveStringPreferences("latitude_center", "north");
        prefs.saveStringPreferences("longitude_center", "east");

        MainActivity main = Host.start(MainActivity.class, new Intent());
        // The pause gives the failed request time to finish before the widget's visibility is
        // checked.
        Host.settle(1500);

        assertEquals(View.GONE, main.findViewById(R.id.main_weather_forecast).getVisibility());
        // The menu still has all 14 entries when the weather part fails.
        assertEquals(14, ((LinearLayout) main.findViewById(R.id.main_center_menu)).getChildCount());
    }

    @Test
    public void missingMenuTableSendsTheAppBackToTheStart() throws Exception {
        // MenuHost.begin is not used here, so the main database is not installed. Only the hash
        // preference claims that one exists.
        LocalServer.start();
        Host.prepareDevice();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        prefs.saveStringPreferences("sqlite_hash_1443", "3e195fbdf10eac263874ca7aa94aa4bc");

        MainActivity main = Host.start(MainActivity.class, new Intent());

        // Finding no menu table sends the app back to StartActivity. It also sets the update flag
        // to 1 and clears the stored hash, so the start downloads the database again.
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1443"));
    }

    @Test
    public void updateOfferSavesTheAccountVersionOnlyWhenAccepted() throws Exception {
        MenuHost.begin();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        // The update offer is driven by these two extras. The same base intent is copied for each
        // run, so the two activities get separate intents.
        Intent intent = new Intent().putExtra("update_url", "market://details?id=com.beldario.appid1443")
                .putExtra("account_version", 3);

        MainActivity declined = Host.start(MainActivity.class, new Intent(intent));
        Host.shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Declining leaves account_version at 0, the value read when nothing was saved, and starts
        // no activity.
        assertEquals(0, prefs.loadIntPreferences("account_version"));
        assertNull(shadowOf(declined).getNextStartedActivity());

        MainActivity accepted = Host.start(MainActivity.class, new Intent(intent));
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting stores the offered version 3, then opens the update url with ACTION_VIEW.
        assertEquals(3, prefs.loadIntPreferences("account_version"));
        Intent view = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.beldario.appid1443", view.getDataString());
    }

    /**
     * Reads the whole response as UTF-8 and parses it with json-simple. The cast assumes the top
     * level is a JSON object. try-with-resources closes the stream even when parsing throws.
     */
    private static JSONObject forecast(String place) throws Exception {
        try (InputStream in = new URL("http://api.worldweatheronline.com/free/v2/weather.ashx?key=YOUR_API_KEY&q="
                + place + "&num_of_days=7&tp=12&format=json").openStream()) {
            return (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
