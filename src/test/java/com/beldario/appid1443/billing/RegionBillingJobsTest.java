/*
 * Checks the region screens, the app list of BindActivity, the purchase screen and
 * NoMoneyActivity, each started through Host with a local server running and the device prepared.
 * Lists fill after background work, so filledList idles the main looper until rows appear, with a
 * ten-second limit. The billing tests either leave Play billing unanswered or bind PaidService to
 * the BIND action. They then idle one second so the purchase check can write offline_map_access.
 * Each waits for the answer dialog through awaitDialogOtherThan, because the offer may still be
 * the latest dialog.
 */
package com.beldario.appid1443.billing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1443.Host;
import com.beldario.appid1443.NoMoneyActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.binder_module.BindActivity;
import com.beldario.appid1443.binder_module.RegionBindActivity;
import com.beldario.appid1443.start.StartActivity;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The regions (BindActivity), the purchase screen and NoMoneyActivity. */
@RunWith(AppTestRunner.class)
public class RegionBillingJobsTest {

    /**
     * The Play billing bind action; with package com.android.vending it is the intent PaidService
     * is registered for, here and in BuyPromptTest.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Set to null by the offline test after stopping it, which is why tearDown checks for null.
     */
    LocalServer server;

    @Before
    public void setUp() {
        server = LocalServer.start();
        Host.prepareDevice();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** Idles the main looper until the list has rows, bounded in time. */
    static ListView filledList(ListView list) throws Exception {
        // Idles and checks, then sleeps 50 ms between rounds, so posted callbacks from the
        // background load get run until the deadline.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.idle();
            // The adapter is null until the screen sets it, so both the null case and zero rows
            // mean "not yet".
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                return list;
            }
        }
        // Fails the test instead of waiting forever when the rows never arrive.
        throw new AssertionError("the list stayed empty");
    }

    /**
     * Builds the row view anew (no convert view) and reads the view with textId, which must be a
     * TextView.
     */
    static String rowText(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void regionListPreselectsByLocationAndAPickRestartsTheStart() throws Exception {
        // Grants fine location, enables GPS and sets a last known fix at 59.93, 30.31, the
        // position the list preselects from.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) Host.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.93);
        here.setLongitude(30.31);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        RegionBindActivity screen = Host.start(RegionBindActivity.class, new Intent()); // as IntentChooser puts it
        ListView list = filledList((ListView) screen.findViewById(R.id.standart_listview_listview));

        // The server's list yields three rows; row 1 carries the visible icon of the preselected
        // region.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Kesselby", rowText(list, 1, R.id.standart_listview_item_text));
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.standart_listview_item_icon).getVisibility());

        // Picking row 2 stores 1445 as APP_ID, saves its name under a key ending in the id, adds
        // the id to region_click_id and restarts StartActivity.
        list.performItemClick(null, 2, 0);
        assertEquals("1445", prefs().getString("APP_ID", ""));
        assertEquals("Orvale", prefs().getString("region_bind_activity_name_1445", ""));
        assertEquals(new HashSet<>(Arrays.asList("1445")), prefs().getStringSet("region_click_id", null));
        assertEquals(StartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineRegionListShowsOnlyChosenRegionsWithTheirFiles() throws Exception {
        // Without a server the screen works offline; nulling the field makes tearDown skip a
        // second stop.
        server.stop();
        server = null;
        // Both regions count as chosen, but only one will have everything the offline list needs.
        prefs().edit().putStringSet("region_click_id", new HashSet<>(Arrays.asList("1444", "1445"))).commit();
        File db = Host.app().getDatabasePath("main1444.sqlite");
        db.getParentFile().mkdirs();
        // Region 1444 gets an empty database file here and a cached main JSON on the next line, so
        // it is offered.
        db.createNewFile();
        new File(Host.app().getFilesDir(), "main_json_1444").createNewFile(); // where MainJsonHelper caches it
        Host.app().getDatabasePath("main1445.sqlite").createNewFile(); // no saved json: not offered

        RegionBindActivity screen = Host.start(RegionBindActivity.class, new Intent());
        ListView list = filledList((ListView) screen.findViewById(R.id.standart_listview_listview));

        // Only 1444 remains, since 1445 has a database but no saved JSON.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("1444", prefs().getString("APP_ID", ""));
        assertEquals(StartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindActivityListsTheAppsOfItsUrl() throws Exception {
        // BindActivity loads its list from the url extra.
        BindActivity screen = Host.start(BindActivity.class, new Intent()
                .putExtra("url", "http://mt.maps.example/appsRelations/api/getList/module/35561/v/1/?lang=en"));
        ListView list = filledList((ListView) screen.findViewById(R.id.binder_listview));

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Belgrove", rowText(list, 0, R.id.binder_listview_item_text));
        // Tapping row 1 opens the store page of that row's app package.
        list.getAdapter().getView(1, null, list).performClick();
        Intent market = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.beldario.appid1444", market.getDataString());
    }

    @Test
    public void purchaseScreenOverTheUnpaidServiceKeepsAccessClosed() throws Exception {
        prefs().edit().putInt("offline_map_access", 1).commit(); // a stale grant: the check takes it back
        BillingActivity screen = Host.start(BillingActivity.class, new Intent());
        // The offer dialog shows as soon as the screen starts.
        AlertDialog offer = Host.shownDialog();
        assertNotNull(offer);
        // One second lets the purchase check finish; with no billing service bound it writes 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, prefs().getInt("offline_map_access", -1));

        // Buying without a billing service shows the error message and leaves access closed.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog answer = awaitDialogOtherThan(offer);
        assertEquals("Billing error!", shadowOf(answer).getMessage().toString());
        assertEquals(0, prefs().getInt("offline_map_access", -1));
    }

    @Test
    public void purchaseScreenOverAPaidServiceOpensAccess() throws Exception {
        // Registers PaidService for the Play billing bind, so the check finds the item owned.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new PaidService());
        BillingActivity screen = Host.start(BillingActivity.class, new Intent());
        AlertDialog offer = Host.shownDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, prefs().getInt("offline_map_access", -1));

        // getBuyIntent answers with code 7, which the screen shows as already premium; confirming
        // that closes the screen.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog answer = awaitDialogOtherThan(offer);
        assertEquals(Host.app().getString(R.string.you_already_premium), shadowOf(answer).getMessage().toString());
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noMoneyScreenClosesOnItsButton() {
        NoMoneyActivity screen = Host.start(NoMoneyActivity.class, new Intent());
        screen.findViewById(R.id.nomoney_closeapp).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Polls for up to ten seconds for a showing AlertDialog that differs by identity from the one
     * given, idling between rounds so the reply can be posted.
     */
    static AlertDialog awaitDialogOtherThan(AlertDialog before) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.idle();
            AlertDialog now = Host.shownDialog();
            if (now != null && now != before) {
                return now;
            }
        }
        throw new AssertionError("no answer shown");
    }

    /** The Play billing service of a user who owns the premium item (set by this test only). */
    static final class PaidService extends IInAppBillingService.Stub {
        /**
         * Returns only RESPONSE_CODE 7, with no buy intent in the bundle.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 7);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("offline_map_access1443")));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                    new ArrayList<>(Arrays.asList("{\"productId\":\"offline_map_access1443\"}")));
            return result;
        }
    }
}
