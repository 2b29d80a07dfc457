package com.beldario.appid1443.menu;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldario.appid1443.Host;

import localserver.LocalServer;

import org.robolectric.shadows.ShadowPackageManager;


import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the menu and content-screen tests: the device, the server, and the installed main database. */
final class MenuHost {

    private MenuHost() {
    }

    /** The local server up, the device prepared and the main database in place, as after the app's start. */
    static void begin() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
    }
    /** The device's browser, market, dialer and mail apps (the host's part). */
    static void installOutsideApps() throws Exception {
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        String[][] apps = {{Intent.ACTION_VIEW, "http", "https", "market"}, {Intent.ACTION_SENDTO, "mailto"},
                {Intent.ACTION_CALL, "tel"}};
        for (String[] app : apps) {
            ComponentName handler = new ComponentName("device." + app[1], "device." + app[1] + ".Main");
            pm.addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (int i = 1; i < app.length; i++) {
                filter.addDataScheme(app[i]);
            }
            pm.addIntentFilterForActivity(handler, filter);
        }
    }
}
