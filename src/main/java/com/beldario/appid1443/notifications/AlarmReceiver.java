/*
 * Handles the reminder alarm and device boot. It schedules the next day's alarm, sends a reminders
 * analytics event and starts InvitationService. Rescheduling on each alarm keeps the one-shot
 * alarms recurring daily, and handling boot restarts the chain, because alarms do not survive a
 * reboot.
 */
package com.beldario.appid1443.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.beldario.appid1443.invitation.InvitationService;

public class AlarmReceiver extends BroadcastReceiver {
    final String tag = "AlarmReceiver";
    final int serviceCode = 45323, requestCode = 3444;

    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AlarmHelper.alarmAction.equals(action) || action.equals("android.intent.action.BOOT_COMPLETED")) {
            alarmHelper = new AlarmHelper(context);
            // Runs before the analytics hit and the service start, so the next alarm is already
            // set even if one of those later steps throws.
            alarmHelper.scheduleNextDay();

            Tracker tracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
            MapBuilder hitBuilder = MapBuilder.createEvent("reminders", "alarm receive", "loads", null);
            tracker.send(hitBuilder.build());

            Log.d(tag, "Start service");
            Intent serviceIntent = new Intent(context, InvitationService.class);
            context.startService(serviceIntent);
        }
    }
}
