/*
 * Schedules a reminder broadcast to AlarmReceiver for 16:00 plus a random few minutes on the
 * following day. scheduleNextDay builds the target time and wraps an intent carrying alarmAction
 * in a PendingIntent. It hands both to AlarmManager, using the exact API on KitKat and later. Each
 * call sets one alarm, so a daily repeat depends on the receiver calling scheduleNextDay again
 * when the alarm fires.
 */
package com.beldario.appid1443.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";
    final String tag = "AlarmHelper";
    final int requestCode = 146;

    AlarmManager alarmManager;
    Context context;

    public AlarmHelper(Context context) {
        Log.d(tag, "Constructor call");
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private int randomBetween(int v1, int v2) {
        Random random = new Random();
        // Bounds are inclusive: nextInt(v2 - v1 + 1) yields 0..v2-v1, so randomBetween(0, 45)
        // returns any value from 0 to 45.
        int value = random.nextInt(v2 - v1 + 1) + v1;
        return value;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleExact(AlarmManager alarmManager, long time, PendingIntent intent) {
        alarmManager.setExact(AlarmManager.RTC, time, intent);
    }

    private PendingIntent createAlarmIntent() {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(AlarmHelper.alarmAction);
        // The request code, receiver and action are the same on every call, so this PendingIntent
        // matches one from an earlier call, and AlarmManager replaces that pending alarm instead
        // of adding a second.
        return PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar createNextDayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, randomBetween(0, 45));
        calendar.set(Calendar.SECOND, randomBetween(0, 60));
        // Adding to DAY_OF_WEEK moves the date one day forward: called on Monday at 09:00, this
        // gives Tuesday at 16:mm:ss.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }

    // Schedule alarm for the next day
    public void scheduleNextDay() {
        Log.d(tag, "setNextDayTask call");
        Calendar calendar = createNextDayCalendar();
        PendingIntent alarmIntent = createAlarmIntent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmHelper.this.scheduleExact(alarmManager, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }

        Log.d(tag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }
}
