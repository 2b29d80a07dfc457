/*
 * Checks the offline-map buy prompt on EasyMapActivity and the ad banner that depends on the
 * purchase, with a local server and a prepared device. Each test begins from the preferences
 * written in setUp and reads results back from the same default preferences. openOfflineMap starts
 * the map, taps its offline tab and returns the showing AlertDialog. The counter rises by one for
 * each prompt shown, and the free-tries label shows five minus the counter: counter 1 gives "(4)",
 * counter 4 gives "(1)", and counter 5 switches to the buy-only message.
 */
package com.beldario.appid1443.billing;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.google.android.gms.ads.AdView;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline-map buy prompt and what the purchase gates on the map (the banner, the prompt). */
@RunWith(AppTestRunner.class)
public class BuyPromptTest {

    /**
     * Started afresh in setUp and stopped in tearDown, so each test gets its own server.
     */
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Order matters: the server is up before the app makes requests, the device is prepared
        // (downloads package, RoboSpice bindings) before any screen starts, and the database is in
        // place because the map opens without going through the start.
        server = LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        // as the start saves them from the main JSON for a guide whose default language is not the device's (en)
        prefs().edit().putString("start_default_language", "ru").putString("is_offline_map_paid", "1")
                .putString("is_show_ads", "1").putString("admob_number_banner", "banner-unit")
                .putInt("map_setting_type_user", 2).commit();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's setUp can start a new one.
        server.stop();
    }

    /**
     * The app's own default preferences, so values written here are the ones the map reads.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** Opens the map and taps its offline tab; returns the prompt shown, or null. */
    static AlertDialog openOfflineMap(EasyMapActivity[] opened) {
        // Clears the latest dialog, so a prompt from an earlier open in the same test is not taken
        // for this open's answer.
        ShadowDialog.reset();
        EasyMapActivity map = Host.start(EasyMapActivity.class, new Intent());
        map.findViewById(R.id.map_switch_to_offline_map).performClick();
        // Runs the click's posted work so a prompt, if any, is showing before it is looked up.
        Host.idle();
        // An out-parameter for the started map; callers that need only the dialog pass null.
        if (opened != null) {
            opened[0] = map;
        }
        return Host.shownDialog();
    }

    /**
     * Looks only at direct children of map_main, so an AdView nested deeper would not count as a
     * banner.
     */
    static boolean hasBanner(EasyMapActivity map) {
        ViewGroup main = map.findViewById(R.id.map_main);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidUserGetsTheBannerAndTheBuyPromptWithFreeTries() {
        EasyMapActivity[] map = new EasyMapActivity[1];
        AlertDialog prompt = openOfflineMap(map);

        assertTrue(hasBanner(map[0]));
        assertEquals(Host.app().getString(R.string.buy_access_or_use_it_free), shadowOf(prompt).getMessage().toString());
        // The counter starts absent (0) and this open raises it to 1, leaving 5 − 1 = 4 free tries
        // on the label.
        assertEquals(Host.app().getString(R.string.try_for_free) + " (4)",
                prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(1, prefs().getInt("offline_map_show_calculate_counter", 0));
        // The purchase check finishes within this second; no billing service answers here, so
        // access is written as 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, prefs().getInt("offline_map_access", -1));
    }

    @Test
    public void paidUserGetsNeitherBannerNorPrompt() {
        // Answers the app's Play billing bind with a service that reports offline_map_access1443
        // as owned.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RegionBillingJobsTest.BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new RegionBillingJobsTest.PaidService());
        Host.start(EasyMapActivity.class, new Intent());
        // The counter is untouched here because the map starts without tapping the offline tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map re-syncs the purchase
        assertEquals(1, prefs().getInt("offline_map_access", -1));

        EasyMapActivity[] map = new EasyMapActivity[1];
        assertNull(openOfflineMap(map));
        // The same purchase both hides the banner and suppresses the prompt.
        assertFalse(hasBanner(map[0]));
    }

    @Test
    public void promptConditionsAndCounter() {
        prefs().edit().putString("start_default_language", "en").commit();
        // With the guide language equal to the device's (en), no prompt is shown.
        assertNull("device speaks the guide's language", openOfflineMap(null));
        prefs().edit().putString("start_default_language", "").commit();
        assertNull("no default language", openOfflineMap(null));
        prefs().edit().putString("start_default_language", "ru").putString("is_offline_map_paid", "0").commit();
        assertNull("offline map free", openOfflineMap(null));
        // None of the three opens above showed a prompt, and opens without a prompt leave the
        // counter at 0.
        assertEquals(0, prefs().getInt("offline_map_show_calculate_counter", 0));

        // Counter 3 becomes 4 on this open, so the label reads 5 − 4 = 1.
        prefs().edit().putString("is_offline_map_paid", "1").putInt("offline_map_show_calculate_counter", 3).commit();
        assertEquals(Host.app().getString(R.string.try_for_free) + " (1)",
                openOfflineMap(null).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        EasyMapActivity[] map = new EasyMapActivity[1];
        // This open raises the counter to 5, where the free try is gone and only buying is
        // offered.
        AlertDialog onlyPaid = openOfflineMap(map);
        assertEquals(5, prefs().getInt("offline_map_show_calculate_counter", 0));
        assertEquals(Host.app().getString(R.string.click_buy), shadowOf(onlyPaid).getMessage().toString());
        // Declining the buy-only prompt records the online map as the last one used.
        onlyPaid.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(prefs().getBoolean("is_online_map_last", false));
    }
}
