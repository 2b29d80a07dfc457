/*
 * Checks behaviour of the left drawer, using MainActivity as the screen being opened: the drawer
 * rows and where they lead, the rate-the-app prompt, and interstitial requests. Openings are
 * simulated by starting MainActivity again and again with Host.start. The prompt and the
 * interstitial depend on how many openings came before, a count kept by the app between starts.
 * Each test therefore starts from MenuHost.begin, and within a test the helper loops must run in
 * the order shown.
 */
package com.beldario.appid1443.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.billing.BillingActivity;
import com.beldario.appid1443.invitation.InvitationMapActivity;
import com.beldario.appid1443.preferences.SettingsActivity;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The left drawer every SubActivity screen has, its rate-app prompt and its interstitial rule. */
@RunWith(AppTestRunner.class)
public class DrawerJobsTest {

    @Test
    public void drawerListsTheMenuWithOffersAndPremiumAndOpensTheChosenItem() throws Exception {
        MenuHost.begin();
        MainActivity main = Host.start(MainActivity.class, new Intent());
        ListView drawer = main.findViewById(R.id.left_drawer);
        ListAdapter rows = drawer.getAdapter();

        List<String> titles = new ArrayList<>();
        // Row 0 is the drawer header and is skipped, so a title's drawer position is its index in
        // this list plus one.
        for (int position = 1; position < rows.getCount(); position++) {
            titles.addAll(Host.visibleTexts(rows.getView(position, null, drawer)));
        }
        // The offers and disable-advertising rows take their text from string resources, unlike
        // the other titles.
        assertEquals(Arrays.asList("Map", main.getString(R.string.offers), "Categories", "Favorites", "About Belgrove",
                "Souvenir shop", "Basket", "Settings", "Write to us", main.getString(R.string.disable_advertising)),
                titles);

        // Positions count the header: 8 is Settings, 2 is the offers row opening the invitation
        // map, and 10 is the disable-advertising row opening billing.
        drawer.performItemClick(null, 8, 8);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Settings", opened.getStringExtra("title"));
        drawer.performItemClick(null, 2, 2);
        assertEquals(InvitationMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 10, 10);
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MenuHost.installOutsideApps();
        // The header's button links to the store page of a different package than this app's own.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawer_header_for_offlinemaps_button).performClick();
        assertEquals("market://details?id=com.beldario.cityguides", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Opens the screen n times as a user going from screen to screen; returns the openings that asked to rate. */
    private static List<Integer> openingsAskingToRate(int from, int to, int answer) {
        // The from and to values only label the openings; the count that decides the prompt is
        // kept by the app itself.
        List<Integer> asked = new ArrayList<>();
        for (int opening = from; opening <= to; opening++) {
            // The dialog registry is cleared before each start, so shownDialog sees only a dialog
            // raised by this opening.
            ShadowDialog.reset();
            Host.start(MainActivity.class, new Intent());
            AlertDialog dialog = Host.shownDialog();
            if (dialog != null) {
                assertEquals(Host.app().getString(R.string.rate_the_app), shadowOf(dialog).getMessage().toString());
                asked.add(opening);
                // Each prompt is answered at once with the given button, then the looper is idled
                // so the click's effects finish before the next opening.
                dialog.getButton(answer).performClick();
                Host.idle();
            }
        }
        return asked;
    }

    @Test
    public void everySeventhScreenAsksToRateTheAppUntilAccepted() throws Exception {
        MenuHost.begin();

        // Across thirteen openings answered with No, only the seventh asks, and the next prompt
        // falls at fourteen, so a refusal leaves the every-seventh rhythm going.
        assertEquals(Arrays.asList(7), openingsAskingToRate(1, 13, AlertDialog.BUTTON_NEGATIVE));
        // Accepting at fourteen opens the store page for this app's own package.
        assertEquals(Arrays.asList(14), openingsAskingToRate(14, 14, AlertDialog.BUTTON_POSITIVE));
        Intent market = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.beldario.appid1443", market.getDataString());
        // After acceptance, none of the next fourteen openings ask, although that range includes
        // 21 and 28.
        assertEquals(Arrays.asList(), openingsAskingToRate(15, 28, AlertDialog.BUTTON_POSITIVE));
        // The stopped state is kept as 1 in is_need_ask_rate_app.
        assertEquals(1, new MyPreferencesManager(Host.app()).loadIntPreferences("is_need_ask_rate_app"));
    }

    /** The ad units the screens requested an interstitial for, opening the screen n times. */
    private static List<String> interstitialsOverOpenings(int n) {
        List<String> units = new ArrayList<>();
        for (int opening = 1; opening <= n; opening++) {
            // The interstitial is read from the screen's private field by reflection; a null field
            // is recorded as "-", otherwise the unit id the ad was given.
            InterstitialAd ad = ReflectionHelpers.getField(Host.start(MainActivity.class, new Intent()), "interstitial");
            units.add(ad == null ? "-" : ad.getAdUnitId());
        }
        return units;
    }

    @Test
    public void everyFifthScreenRequestsAnInterstitialOnlyWhenAdsAreOnAndNotBought() throws Exception {
        MenuHost.begin();
        MyPreferencesManager prefs = new MyPreferencesManager(Host.app());
        String unit = "ca-app-pub-0000000000000000/0000000001";
        // The unit saved as admob_number is what a requested interstitial is expected to carry.
        prefs.saveStringPreferences("admob_number", unit);
        prefs.saveStringPreferences("is_show_ads", "1");

        // With ads on, the fifth and tenth openings request an interstitial and the field stays
        // null on the others.
        assertEquals(Arrays.asList("-", "-", "-", "-", unit, "-", "-", "-", "-", unit), interstitialsOverOpenings(10));

        // With offline_map_access set to 1, none of the next five openings requests one.
        prefs.saveIntPreferences("offline_map_access", 1);
        assertEquals(Arrays.asList("-", "-", "-", "-", "-"), interstitialsOverOpenings(5));

        prefs.saveIntPreferences("offline_map_access", 0);
        // Access goes back to 0, but is_show_ads set to "0" on its own also stops every request.
        prefs.saveStringPreferences("is_show_ads", "0");
        assertEquals(Arrays.asList("-", "-", "-", "-", "-"), interstitialsOverOpenings(5));
    }
}
