package com.beldario.appid1443.invitation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.notifications.AlarmHelper;
import com.beldario.appid1443.notifications.AlarmReceiver;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest {

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }

    /** Job 37: a resident with food and events on gets the offers for residents and all in those categories, notified. */
    @Test
    public void serviceStoresChosenCouponsAndNotifies() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("invitation_switch", true)
                .putBoolean("invitation_food", true).putBoolean("invitation_events", true)
                .putInt("user_status_tourist_or_not", 2).commit();
        Host.app().startService(new Intent(Host.app(), InvitationService.class));
        Notification notification = awaitNotification();

        assertEquals("New offers (3)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(" Food and drinks Events", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(InvitationMapActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("[9001:0, 9003:0, 9005:0]", coupons("coupon_id || ':' || is_favorite", "coupon_id"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("launch_for_notifications", 0));
    }

    /** Job 39: first run: the switch and the eleven boxes are saved, tomorrow's alarm is set, the map opens. */
    @Test
    public void settingsSaveCategoriesScheduleAndOpenMap() throws Exception {
        NotificationSettingsActivity settings = Host.start(NotificationSettingsActivity.class, new Intent());
        ((CheckBox) settings.findViewById(R.id.invitation_cinema)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.invitation_beauty)).setChecked(true);
        settings.findViewById(R.id.invitation_next_button).performClick();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertTrue(prefs.getBoolean("invitation_switch", false));
        assertTrue(prefs.getBoolean("is_invitation_set", false));
        List<String> on = new ArrayList<>();
        for (String category : new String[]{"cars", "events", "medicine", "travels", "finance", "animals", "cinema",
                "tourism", "clothes", "food", "beauty"}) {
            assertTrue(prefs.contains("invitation_" + category));
            if (prefs.getBoolean("invitation_" + category, false)) {
                on.add(category);
            }
        }
        assertEquals("[cinema, beauty]", on.toString());
        assertNotNull(nextAlarm());
        Intent map = Host.settle(2000);
        assertEquals(EasyMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("online_map", map.getStringExtra("map_trigger"));
    }

    /** Job 40: the alarm's broadcast (and boot) sets the next day's alarm and starts the coupon service. */
    @Test
    public void alarmReceiverReschedulesAndStartsService() throws Exception {
        for (String action : new String[]{AlarmHelper.alarmAction, Intent.ACTION_BOOT_COMPLETED}) {
            Host.app().sendBroadcast(new Intent(action).setPackage(Host.app().getPackageName()));
            Host.idle();
            ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
            assertNotNull(action, alarm);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) <= 46);
            assertEquals(AlarmManager.RTC, alarm.getType());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmHelper.alarmAction, fired.getAction());
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            Intent service = shadowOf(Host.app()).getNextStartedService();
            assertEquals(action, InvitationService.class.getName(), service.getComponent().getClassName());
        }
    }

    /** The alarm set now, taken off so that the next one set shows. */
    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager manager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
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
        while (shadowOf(manager).getAllNotifications().isEmpty() && System.currentTimeMillis() < until) {
            Host.runStartedServices();
            Host.idle();
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** One value per stored coupon, in the order given. */
    static String coupons(String value, String order) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + value + " FROM coupons ORDER BY " + order, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows.toString();
    }
}
