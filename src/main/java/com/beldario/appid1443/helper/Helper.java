/*
 * Collects small utilities: clearing views, dp-to-pixel conversion, file copying, screen-size
 * classification, package checks and launching, activity restarts and a file-backed logger. The
 * only shared state is the static log. It is built on the first getMyLog call and returned by
 * every later call, whatever name is passed. Instance methods use the context given to the
 * constructor.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.appid1443.start.MainStart;
import com.beldario.appid1443.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.simple.JSONObject;

public class Helper {
    final String LOG_TAG = "Helper";
    Context context;
    static Logger log;

    public Helper(Context context) {
        this.context = context;
    }

    public static void cleanView(ViewGroup viewById) {
        // A null or childless group is left alone. Any exception from removing the views is
        // printed and swallowed.
        if (viewById != null) {
            if (viewById.getChildCount() > 0){
                try {
                    viewById.removeViews(0, viewById.getChildCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales by the display density, so 16 dp at density 2.0 gives 32 px. dipToPixel does the same
     * using the stored context.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Copy file
     *
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }


        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            // Opening dst for output truncates any existing content. transferFrom then copies from
            // position 0 for the source's full size.
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed even when the transfer throws. If opening src failed,
            // outChannel is still null and is skipped.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public float dipToPixel(float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public int checkDeviceType(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;

        // Smallest width in dp, e.g. 1200x1920 at density 2 gives 600, which counts as a 7" tablet
        // since the test is inclusive.
        float deviceSmallestWidth = Math.min(width / density, height / density);

        // 10 - 10" tablet, 7 - 7" tablet, 0 - phone
        if (deviceSmallestWidth >= 720) {
            return 10;
        } else if (deviceSmallestWidth >= 600) {
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * Check package by name - is it installed on device
     */
    public static boolean isPackageInstalled(String targetPackage, Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            // The package counts as installed when getPackageInfo finds it; NameNotFoundException
            // is the only not-installed signal.
            info = pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Get logger for app
     */
    public static Logger getMyLog(String logName) {

        if (log != null) {
            return log;
        } else {
            log = Logger.getLogger(logName);

            FileHandler fh;
            try {

                // Logs go to mobotex/log.txt on external storage, as one file capped at about
                // 1,000,000 bytes.
                fh = new FileHandler(Environment.getExternalStorageDirectory() + "/mobotex/log.txt", 1000000, 1);
                fh.setFormatter(new SimpleFormatter());

                log.addHandler(fh);

            } catch (SecurityException e) {
                // If the handler cannot be created, the logger is still returned and cached
                // without it, so later calls do not retry.
                log.log(Level.SEVERE, "SecurityException", e);
            } catch (IOException e) {
                log.log(Level.SEVERE, "IOException", e);
            }

            return log;
        }
    }

    /**
     * Opens the app named by the item's "package": launches it when installed, otherwise its
     * market page.
     */
    public void openActivityForm(JSONObject item, Context context) {
        // If the item has no "package" entry, get returns null and toString throws.
        String packageName = item.get("package").toString();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // No launch intent means the app is not installed or has no launcher entry, so its market
        // page opens instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG_TAG, "ActivityNotFoundException");
        }
    }

    /**
     * Both restart methods start an activity without intent flags and do not finish the caller.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, MainStart.class);
        context.startActivity(intent);
    }

    public static void restartActivity(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
    }
    /**
     * Get device screen height in pixels
     */
    public static int getScreenHeight(Context activity){
        // The context must be an Activity, or the cast below throws ClassCastException.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) activity).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        return height;
    }
}
