// Stand-in for Google Analytics v3 (not served by any registry): the app-wide tracker; sends nothing (see Tracker)
// and keeps which activities are started.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private final List<Activity> startedActivities = new ArrayList<Activity>();

    private EasyTracker() {
        super(null);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        synchronized (startedActivities) {
            startedActivities.add(activity);
        }
    }

    public void activityStop(Activity activity) {
        synchronized (startedActivities) {
            startedActivities.remove(activity);
        }
    }

    /** The activities started and not yet stopped (not a Google Analytics method). */
    public List<Activity> getStartedActivities() {
        synchronized (startedActivities) {
            return Collections.unmodifiableList(new ArrayList<Activity>(startedActivities));
        }
    }
}
