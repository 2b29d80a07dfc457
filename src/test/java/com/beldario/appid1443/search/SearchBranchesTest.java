package com.beldario.appid1443.search;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.AppTestRunner;
import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.SearchActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branches the searches rest on: the main database's version, the device language and the network. */
@RunWith(AppTestRunner.class)
public class SearchBranchesTest {

    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        // the guide's centre, as the start saves it from the main JSON
        MyPreferencesManager preferences = new MyPreferencesManager(Host.app());
        preferences.saveStringPreferences("latitude_center", "55.7512");
        preferences.saveStringPreferences("longitude_center", "37.6184");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /** Version >= 5 matches addr_search.msa_search by joined words, older ones msa_address by the typed text. */
    @Test
    public void offlineAddressSearchFollowsTheDatabaseVersion() throws Exception {
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
        screen.findViewById(R.id.search_switch_to_address).performClick();
        Host.idle();
        EditText field = screen.findViewById(R.id.search_by_address_edit_text);
        ListView list = screen.findViewById(R.id.search_by_address_listview);

        field.setText("street 14");
        waitForHint(screen);
        assertEquals(null, list.getAdapter());

        setDatabaseVersion(4);
        field.setText("street 14");
        SearchTestSupport.waitForRows(list, 1);
        assertEquals("Garden Street 14", addressTitle(list, 0));
    }

    /** Version < 3 finds names by LIKE anywhere in the name, later ones by FTS word prefixes only. */
    @Test
    public void quickNameSearchFollowsTheDatabaseVersion() throws Exception {
        EasyMapActivity fts = SearchTestSupport.startMap();
        assertEquals(0, SearchTestSupport.quickSearch(fts, "antern").getChildCount());
        assertEquals(List.of("Cafe Lantern"), labels(SearchTestSupport.quickSearch(fts, "lant")));

        setDatabaseVersion(2);
        EasyMapActivity like = SearchTestSupport.startMap();
        assertEquals(List.of("Cafe Lantern"), labels(SearchTestSupport.quickSearch(like, "antern")));
    }

    /** Online, ru/en ask Yandex with the query; other languages ask Bing with the app name added. */
    @Test
    public void onlineAddressSearchAsksTheGeocoderOfTheLanguage() throws Exception {
        assertEquals("garden street", pickOnlineAddress(Locale.US));
        assertTrue(fetched("https://geocode-maps.yandex.ru/1.x/?geocode=garden+street&"));
        // the point keeps the typed name; only Bing's query carries the app name
        assertEquals("garden street", pickOnlineAddress(Locale.GERMANY));
        assertTrue(fetched("https://dev.virtualearth.net/REST/v1/Locations/?query=garden+street+City+Guide&"));
    }

    /** Whether MyTaskGet fetched a url that starts so (its "parse url=" log line). */
    private static boolean fetched(String start) {
        return ShadowLog.getLogsForTag("MyTask").stream().anyMatch(line -> line.msg.startsWith("parse url= " + start));
    }

    /** With a network, a query of 7+ characters goes to the geocoder; without one, to addr_search. */
    @Test
    public void quickAddressSearchGoesOnlineOnlyWithNetwork() throws Exception {
        EasyMapActivity online = SearchTestSupport.startMap();
        assertTrue(labels(SearchTestSupport.quickSearch(online, "garden 14")).contains("Belgrovia, Belgrove, Garden Street 14"));

        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EasyMapActivity offline = SearchTestSupport.startMap();
        assertEquals(List.of("Garden Street 14"), labels(SearchTestSupport.quickSearch(offline, "garden 14")));
    }

    /** Searches online in the address tab and picks the nearest hit; returns the name its user point was saved under. */
    private static String pickOnlineAddress(Locale locale) throws Exception {
        Locale.setDefault(locale);
        SearchActivity screen = Host.start(SearchActivity.class, new Intent());
        screen.findViewById(R.id.search_switch_to_address).performClick();
        Host.idle();
        screen.findViewById(R.id.search_by_address_online_radio).performClick();
        ((EditText) screen.findViewById(R.id.search_by_address_edit_text)).setText("garden street");
        ListView list = SearchTestSupport.waitForRows((ListView) screen.findViewById(R.id.search_by_address_listview), 2);
        assertEquals("Belgrovia, Belgrove, Garden Street 14", addressTitle(list, 0));
        SearchTestSupport.row(list, 0).findViewById(R.id.search_by_address_adapter_layout).performClick();
        String serverId = shadowOf(screen).getResultIntent().getStringExtra("search_server_id");
        return SearchTestSupport.userRow("SELECT name FROM markers WHERE server_id=?", serverId)[0];
    }

    private static String addressTitle(ListView list, int index) {
        return ((TextView) SearchTestSupport.row(list, index).findViewById(R.id.search_by_address_adapter_title))
                .getText().toString();
    }

    private static List<String> labels(LinearLayout results) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            labels.add(((TextView) results.getChildAt(i).findViewById(R.id.action_bar_search_tv)).getText().toString());
        }
        return labels;
    }

    private static void waitForHint(SearchActivity screen) throws InterruptedException {
        View loader = screen.findViewById(R.id.search_by_address_loader);
        long until = System.currentTimeMillis() + 10000;
        do {
            Host.idle();
            Thread.sleep(50);
        } while (loader.getVisibility() == View.VISIBLE && System.currentTimeMillis() < until);
    }

    private static void setDatabaseVersion(int version) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE version SET sqlite=?", new Object[]{version});
        }
    }
}
