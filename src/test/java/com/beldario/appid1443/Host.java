package com.beldario.appid1443;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.SpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, which a device does and Robolectric doesn't: the device's packages the
 * app asks about, starting the services the app starts, and DownloadManager's fetching. Nothing of the app's own work.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: the download manager's provider package, whose enabled state the start checks, and free space. */
    public static void prepareDevice() {
        for (File volume : new File[]{Environment.getExternalStorageDirectory(), Environment.getDataDirectory(),
                app().getFilesDir()}) {
            ShadowStatFs.registerStats(volume, 262144, 131072, 131072);
        }
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app().getPackageManager()).installPackage(downloads);
        bindSpiceServices();
    }

    /** Robolectric binds no service by itself: the app's RoboSpice services answer their bindings, as on a device. */
    static void bindSpiceServices() {
        try {
            for (ServiceInfo info : app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<?> type = Class.forName(info.name);
                if (SpiceService.class.isAssignableFrom(type)) {
                    Intent intent = new Intent(app(), type);
                    Service service;
                    try {
                        service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    } catch (RuntimeException unusable) {
                        continue; // a service that can't start on a device either (none of the app binds it)
                    }
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                            new ComponentName(app(), type), service.onBind(intent));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the bundled main database where the start installs it (Skip on the offer), for tests that begin past the start. */
    public static void installMainDatabase() throws Exception {
        File db = app().getDatabasePath("main.sqlite");
        db.getParentFile().mkdirs();
        try (InputStream in = app().getAssets().open("en/main.sqlite"); OutputStream out = new FileOutputStream(db)) {
            in.transferTo(out);
        }
    }

    /** Starts an activity the way the app does, with the intent given, and lets its first work settle. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        intent.setClass(app(), screen);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does the host's part until the app starts another activity (returned) or nothing happens for quietMillis
     * (null): idles the main looper, runs each started service, fetches each enqueued download.
     */
    public static Intent settle(long quietMillis) throws Exception {
        long quietUntil = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < quietUntil) {
            idle();
            if (runStartedServices() || completeDownloads()) {
                quietUntil = System.currentTimeMillis() + quietMillis;
                continue;
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs every service the app has started since the last call; true if there was one. */
    public static boolean runStartedServices() throws Exception {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // addressed to another app's service
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            ran = true;
        }
        return ran;
    }

    /** Fetches each enqueued download into its destination and tells the app it completed; true if there was one. */
    public static boolean completeDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        boolean done = false;
        for (long id = 0, seen = 0; seen < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest pending = shadowOf(request);
            if (pending.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File target = new File(pending.getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(pending.getUri().toString()).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                long size = in.transferTo(out);
                pending.setTotalSize(size);
                pending.setBytesSoFar(size);
            }
            pending.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done = true;
        }
        return done;
    }

    /** The dialog the app shows now, if any. */
    public static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The texts of the visible text views under the view, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Idles the main looper until the condition holds (the app's background work done), at most the time given. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }
}
