/*
 * Robolectric tests cover the invitation feature against a local server. A coupon service reads
 * the switch, categories and user status from default shared preferences, stores fetched offers in
 * the coupons table of the user database and posts one notification. Other tests cover the coupons
 * list screen and its row actions, the notification settings screen, and the alarm receiver that
 * schedules the next run. Tests seed state through preferences or storeCoupon rows, then drive
 * work with awaitNotification, which alternates running started services and idling the main
 * looper. Results are read back with raw SQL on user_db.sqlite opened read-only, and alarms by
 * peeking at and cancelling the next scheduled one.
 */
package com.beldario.appid1443.invitation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.CouponTable;
import com.beldario.appid1443.images.ImageActivity;
import com.beldario.appid1443.map_module.contact_page.NormalContactPageActivity;
import com.beldario.appid1443.notifications.AlarmHelper;
import com.beldario.appid1443.notifications.AlarmReceiver;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests run under the app's own runner, and each depends on setUp.
 */
@RunWith(AppTestRunner.class)
public class InvitationJobsTest {

    /**
     * Runs before each test: it starts the local server, prepares the device and installs the main
     * database.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** A resident with food and events on gets the offers for residents and all in those categories, notified. */
    @Test
    public void serviceStoresChosenCouponsAndNotifies() throws Exception {
        // The switch, two categories and the status are saved before the service is started, so
        // they are in place when the service runs.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("invitation_switch", true)
                .putBoolean("invitation_food", true).putBoolean("invitation_events", true)
                .putInt("user_status_tourist_or_not", 2).commit();
        // Robolectric only records this start; awaitNotification runs the service.
        Host.app().startService(new Intent(Host.app(), InvitationService.class));
        Notification notification = awaitNotification();

        assertEquals("New offers (3)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text begins with a space and joins the chosen categories' labels with spaces.
        assertEquals(" Food and drinks Events", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the coupons screen.
        assertEquals(InvitationMapActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // SQLite's || joins each id with its favourite flag, so "9001:0" is coupon 9001, not a
        // favourite.
        assertEquals("[9001:0, 9003:0, 9005:0]", coupons("coupon_id || ':' || is_favorite", "coupon_id"));
        // The launch counter reads 1 after one run of the service.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("launch_for_notifications", 0));
    }

    /** At most 30 non-favourites: each new coupon evicts the oldest; favourites stay; known and unchosen ones are skipped. */
    @Test
    public void serviceEvictsOldestAndSkipsKnownAndUnchosen() throws Exception {
        // One favourite dated 0, then 29 plain coupons c1 to c29 dated 1 to 29. Together with 9005
        // dated 30, there are 30 non-favourites, the cap.
        storeCoupon("fav", "5001", "", true, 0);
        for (int i = 1; i <= 29; i++) {
            storeCoupon("c" + i, "5001", "", false, i);
        }
        // Because 9005 is already stored, the service must skip it as known.
        storeCoupon("9005", "5101", "", false, 30);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("invitation_switch", true)
                .putBoolean("invitation_food", true).putBoolean("invitation_events", true).commit();
        Host.app().startService(new Intent(Host.app(), InvitationService.class));

        // Two new offers (9001 and 9003) are counted. The known 9005 is not.
        assertEquals("New offers (2)", awaitNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 30 non-favourites plus 2 new ones, minus 2 evicted, is still 30.
        assertEquals("[30]", rows("SELECT COUNT(*) FROM coupons WHERE is_favorite = 0"));
        // The oldest rows are evicted first: c1 and c2 go, and the favourite dated 0 stays.
        // Ordered by date, the first three rows are fav, c3 and c4.
        assertEquals("[fav, c3, c4]", rows("SELECT coupon_id FROM coupons ORDER BY coupon_add_date LIMIT 3"));
        assertEquals("[9001, 9003, 9005]", rows("SELECT coupon_id FROM coupons WHERE coupon_id LIKE '9%' ORDER BY coupon_id"));
    }

    /** A tourist with dates asks for the tourists' offers valid in those dates, in the chosen categories. */
    @Test
    public void touristDatesReachTheRequest() throws Exception {
        // A different status is saved with a start date and an end date, along with three
        // categories.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("invitation_switch", true)
                .putBoolean("invitation_food", true).putBoolean("invitation_tourism", true)
                .putBoolean("invitation_clothes", true).putInt("user_status_tourist_or_not", 4)
                .putString("tourist_with_date_start_date", "2014-06-01")
                .putString("tourist_with_date_end_date", "2014-06-10").commit();
        Host.app().startService(new Intent(Host.app(), InvitationService.class));

        assertEquals("New offers (3)", awaitNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only 9001, 9002 and 9004 are stored for these categories, this status and these dates.
        assertEquals("[9001, 9002, 9004]", coupons("coupon_id", "coupon_id"));
    }

    /** The stored coupons newest first; picture, site, phone, the point page, favourite and delete. */
    @Test
    public void couponsScreenActions() throws Exception {
        // 9001 has a site and point 5201. 9003 has no site and is added later, so it lists first.
        storeCoupon("9001", "5201", "http://lantern.portal.example", false, 1000);
        storeCoupon("9003", "5301", "", false, 2000);
        // The browser is installed before the screen starts, because the site action asks for a
        // browser first.
        installBrowser();
        InvitationMapActivity screen = Host.start(InvitationMapActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.map_listView);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are read from the list's laid-out children. The newest, 9003, is at index 0 and
        // 9001 is at index 1.
        View newest = list.getChildAt(0);
        View lantern = list.getChildAt(1);
        assertEquals("Coupon 9003", ((TextView) newest.findViewById(R.id.invitation_adapter_name)).getText().toString());

        // The picture opens the image screen with the full picture url, the site as its click
        // target, and the coupon's name as its title.
        lantern.findViewById(R.id.invitation_adapter_image).performClick();
        Intent picture = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("http://api.portal.example/images/coupon_9001.png", picture.getStringExtra("url"));
        assertEquals("http://lantern.portal.example", picture.getStringExtra("click_url"));
        assertEquals("Coupon 9001", picture.getStringExtra("title"));

        lantern.findViewById(R.id.invitation_adapter_enlarge).performClick();
        Intent site = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://lantern.portal.example", site.getDataString());

        // The phone action opens the dialer with a tel: URI built from the stored phone; it does
        // not place a call.
        lantern.findViewById(R.id.invitation_adapter_phone).performClick();
        Intent dial = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7000", dial.getDataString());

        lantern.findViewById(R.id.invitation_adapter_about_top).performClick();
        Intent point = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NormalContactPageActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("5201", point.getStringExtra("server_id"));

        // Saving turns the favourite flag on in the table for 9001 only.
        lantern.findViewById(R.id.invitation_adapter_save).performClick();
        assertEquals("[9001:1, 9003:0]", coupons("coupon_id || ':' || is_favorite", "coupon_id"));

        // A long click asks for confirmation. Confirming deletes 9003 from the table, and after
        // idling the adapter shows one row.
        newest.performLongClick();
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[9001]", coupons("coupon_id", "coupon_id"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The favourites menu opens a screen of favourites only; the point page opens only for a point the map has. */
    @Test
    public void couponsScreenFilters() throws Exception {
        // Points 9999 and 9998 are ones the map is expected not to have. Ordered newest first, the
        // rows are 9003, 9002 and 9001.
        storeCoupon("9001", "5201", "", true, 1000);
        storeCoupon("9002", "9999", "http://nowhere.portal.example", false, 2000);
        storeCoupon("9003", "9998", "", false, 3000);
        installBrowser();
        InvitationMapActivity screen = Host.start(InvitationMapActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.map_listView);
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 is 9003, which has an unknown point and no site, so nothing starts.
        list.getChildAt(0).findViewById(R.id.invitation_adapter_about_top).performClick();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // Row 1 is 9002, which has an unknown point but a site, so the site opens in the browser
        // instead.
        list.getChildAt(1).findViewById(R.id.invitation_adapter_about_top).performClick();
        assertEquals("http://nowhere.portal.example", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // The menu item starts a fresh coupons screen with the favourites flag set, rather than
        // filtering this one.
        shadowOf(screen).clickMenuItem(R.id.coupons_favorite);
        Intent favorites = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(favorites.getBooleanExtra("is_favorites_only", false));
        InvitationMapActivity favoritesScreen = Host.start(InvitationMapActivity.class, favorites);
        ListView favoritesList = favoritesScreen.findViewById(R.id.map_listView);
        assertEquals(1, favoritesList.getAdapter().getCount());
        assertEquals("Coupon 9001", ((TextView) favoritesList.getChildAt(0).findViewById(R.id.invitation_adapter_name))
                .getText().toString());
    }

    /** From the settings: the switch and the eleven boxes are saved, tomorrow's alarm is set, the screen closes. */
    @Test
    public void settingsSaveCategoriesAndSchedule() throws Exception {
        // from_settings is set as the settings screen does when it opens this screen, and the same
        // intent is reused to reopen it below.
        Intent intent = new Intent().putExtra("from_settings", true);
        NotificationSettingsActivity settings = Host.start(NotificationSettingsActivity.class, intent);
        ((CheckBox) settings.findViewById(R.id.invitation_cinema)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.invitation_beauty)).setChecked(true);
        // The next button saves the switch and all boxes, schedules the alarm and finishes the
        // screen.
        settings.findViewById(R.id.invitation_next_button).performClick();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertTrue(prefs.getBoolean("invitation_switch", false));
        assertTrue(prefs.getBoolean("is_invitation_set", false));
        List<String> on = new ArrayList<>();
        for (String category : new String[]{"cars", "events", "medicine", "travels", "finance", "animals", "cinema",
                "tourism", "clothes", "food", "beauty"}) {
            // Each of the eleven keys must exist even when its box is off. The ticked ones are
            // collected in the loop's order.
            assertTrue(prefs.contains("invitation_" + category));
            if (prefs.getBoolean("invitation_" + category, false)) {
                on.add(category);
            }
        }
        assertEquals("[cinema, beauty]", on.toString());
        // nextAlarm also cancels the alarm it finds.
        assertNotNull(nextAlarm());
        assertTrue(settings.isFinishing());

        // The reopened screen restores each box from the saved preferences.
        settings = Host.start(NotificationSettingsActivity.class, intent);
        assertTrue(((CheckBox) settings.findViewById(R.id.invitation_beauty)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.invitation_food)).isChecked());
    }

    /** The alarm's broadcast (and boot) sets the next day's alarm and starts the coupon service. */
    @Test
    public void alarmReceiverReschedulesAndStartsService() throws Exception {
        // The alarm action and boot are both sent, and each must give the same schedule and
        // service start.
        for (String action : new String[]{AlarmHelper.alarmAction, Intent.ACTION_BOOT_COMPLETED}) {
            // setPackage limits the broadcast to this app's own receivers.
            Host.app().sendBroadcast(new Intent(action).setPackage(Host.app().getPackageName()));
            Host.idle();
            // Taking the alarm off means the second pass sees the alarm set by the boot broadcast,
            // not the leftover from the first.
            ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
            assertNotNull(action, alarm);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            // Comparing against a Calendar moved forward one day keeps the check correct on the
            // last day of a month.
            assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
            // Any minute from 0 to 46 within the 16 o'clock hour is accepted.
            assertTrue(at.get(Calendar.MINUTE) <= 46);
            // RTC fires on the wall clock without waking the device.
            assertEquals(AlarmManager.RTC, alarm.getType());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmHelper.alarmAction, fired.getAction());
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            // getNextStartedService pops the start, so each pass checks only the service that its
            // own broadcast started.
            Intent service = shadowOf(Host.app()).getNextStartedService();
            assertEquals(action, InvitationService.class.getName(), service.getComponent().getClassName());
        }
    }

    /** A coupon as the service stores it: every column the table requires, not a favourite unless asked. */
    static void storeCoupon(String couponId, String serverId, String site, boolean favorite, long addDate) {
        CouponTable table = new CouponTable(Host.app());
        // The table is created first when missing, because seeding can run before the service has
        // ever created it.
        if (!table.isTableExistsWithoutCreating()) {
            table.createTable();
        }
        ContentValues values = new ContentValues();
        values.put("coupon_id", couponId);
        values.put("server_id", serverId);
        values.put("text", "Offer " + couponId);
        values.put("name", "Coupon " + couponId);
        values.put("pic_url", "http://api.portal.example/images/coupon_" + couponId + ".png");
        values.put("pic_url_crop", "http://api.portal.example/images/coupon_" + couponId + "_crop.png");
        values.put("phone", "+7000");
        values.put("latitude", "55.75");
        values.put("longitude", "37.62");
        values.put("map_id", "103");
        values.put("site", site);
        values.put("type", "food");
        // The boolean is stored as 1 or 0, which the queries compare against and print.
        values.put("is_favorite", favorite);
        // The add date orders both eviction (oldest first) and the screen's list (newest first).
        values.put("coupon_add_date", addDate);
        table.insert(values);
        // The connection is closed, and the tests later read through their own read-only
        // connection in rows.
        table.closeDatabase();
    }

    /** The device's browser, which the app asks for before opening a site. */
    static void installBrowser() throws Exception {
        // The filter matches VIEW intents with the default category on http and https, so a site
        // link resolves to this activity.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The alarm set now, taken off so that the next one set shows. */
    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager manager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Returns null when no alarm is set. Otherwise the alarm is cancelled, so the next peek
        // shows only a newer alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).peekNextScheduledAlarm();
        if (alarm != null) {
            manager.cancel(alarm.operation);
        }
        return alarm;
    }

    /** Runs the started services and lets their replies reach the main thread until a notification is posted. */
    static Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        long until = System.currentTimeMillis() + 15000;
        // Each pass runs any started service, then idles so replies posted to the main thread are
        // handled, for up to 15 s.
        while (shadowOf(manager).getAllNotifications().isEmpty() && System.currentTimeMillis() < until) {
            Host.runStartedServices();
            Host.idle();
            Thread.sleep(50);
        }
        // Exactly one notification must exist, which also fails the test if none arrived before
        // the deadline.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** One value per stored coupon, in the order given. */
    static String coupons(String value, String order) {
        // value and order are pasted into the SQL text as they are, so they may be expressions
        // such as a || concatenation.
        return rows("SELECT " + value + " FROM coupons ORDER BY " + order);
    }

    /** The first column of each row the query gives on the user database. */
    static String rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the cursor and then the database. getString reads integer
        // columns as their text.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows.toString();
    }
}
