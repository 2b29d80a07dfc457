/*
 * Starts and tracks DownloadManager downloads of maps and the main database into the "mobotex"
 * folder on external storage. beginDownload checks Wi-Fi and asks the user when Wi-Fi is required
 * but off. startDownload then deletes any old file, checks free space and enqueues a request whose
 * id is saved in preferences under a key per object type. showProgress starts a thread that polls
 * that id once a second and posts percentages to the UI until the download ends or stopDownload
 * clears the shared downloading flag. startDownloadSQLite is a separate database path that demands
 * twice the file size free.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.menu.DownloadButton;
import com.beldario.appid1443.start.StartActivity;

import java.io.File;
import java.util.logging.Logger;

public class DownloadHelper {

    /**
     * Object type codes. saveEnqueue and getEnqueue give VECTOR_MAP and RASTER_MAP their own
     * preference keys and send every other value, not only DB, to the database key.
     */
    public static final int VECTOR_MAP = 0;
    public static final int RASTER_MAP = 1;
    public static final int DB = 2;
    final String LOG_TAG = "DownloadHelper";
    Logger log = Helper.getMyLog(DownloadHelper.class.getName());
    Activity activity;
    MyPreferencesManager myPreferencesManager;
    DownloadManager dm;
    /**
     * True while polling threads should keep looping. One flag serves all object types, so
     * stopDownload for any type ends every polling thread started by this helper.
     */
    public volatile boolean downloading;


    public DownloadHelper(Activity activity) {
        this.activity = activity;
        dm = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(this.activity);
    }

    /**
     * Check file size for free space after download.
     *
     * @param dataSize must checked data size before download.
     * @return if have free space true or false
     */
    private boolean isHaveFreeSpace(float dataSize) {
        // Free bytes on the external storage root. Both factors are widened to long first, since
        // 4096-byte blocks times 1,000,000 free blocks is about 4.1 billion, which is beyond int.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

        // dataSize is in bytes. When it exceeds the free space, the user sees an alert and the
        // caller enqueues nothing.
        if (bytesAvailable < dataSize) {
            showNoSpaceAlert(bytesAvailable, dataSize);

            return false;
        }

        return true;
    }

    /**
     * Download map from remote by url param address.
     */
    private void makeDownloadRequest(String mapsUrl, String fileName, boolean wifiOnly, int objectType) {
        Log.d(LOG_TAG, "file url = " + mapsUrl);

        Uri downloadUri = null;
        // A null or empty URL leaves downloadUri null, and a parse exception returns early. In
        // both cases nothing is enqueued and the previously saved id stays as it was.
        if (mapsUrl != null && !mapsUrl.equals("")) {
            try {
                downloadUri = Uri.parse(mapsUrl);
            } catch (Exception e) {
                return;
            }
        }

        if (downloadUri != null) {
            DownloadManager.Request req = new DownloadManager.Request(downloadUri);
            // The target is the same mobotex path that startDownload cleared beforehand.
            req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/mobotex/", fileName)));

            // Without this restriction the request may use any network the download manager
            // allows.
            if (wifiOnly) {
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }

            req.setTitle(activity.getString(R.string.app_name));

            // Later polling and stopDownload look up this returned id. A new download of the same
            // type overwrites the previous id.
            long enqueue = dm.enqueue(req);
            saveEnqueue(enqueue, objectType);

        }
    }

    /**
     * Show the download fragment in the right drawer of the map activity.
     */
    final void registerFragmentForRightDrawer() {
        // Both register methods do nothing unless the activity is of the matching map type.
        if (activity instanceof EasyMapActivity) {
            ((EasyMapActivity) activity).openDownloadDrawer();
        }
    }

    /**
     * Set progress bar for download offline maps to activity progress button.
     */
    final void registerProgressForMapButton() {
        if (activity instanceof BaseMapActivity) {
            BaseMapActivity mapActivity = (BaseMapActivity) activity;
            if (mapActivity.offlineMapFragment != null) {
                mapActivity.offlineMapFragment.showProgress();
            }
        }
    }

    /**
     * Save long download enqueue in shared preferences for get download status in future.
     */
    private void saveEnqueue(long enqueue, int objectType) {

        if (objectType == VECTOR_MAP) {
            Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        } else if (objectType == RASTER_MAP) {
            Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        } else {
            Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    /**
     * Show alert if device-memory have no free space.
     *
     * @param bytesAvailable available space in bytes
     * @param amt            required available space in bytes
     */
    private void showNoSpaceAlert(long bytesAvailable, float amt) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        // converts bytes to Mb (for show for user)
        long availableMb = bytesAvailable / 1048576;
        // The required size is shown with two decimals and the available size is truncated to
        // whole Mb. For example, 5,242,880 bytes needed and 3,500,000 free show "5.00 Mb" and "3
        // Mb".
        alert.setMessage(activity.getString(R.string.map_no_space_1) + String.format("%.2f", amt / 1048576) + " Mb, " + activity.getString(R.string.map_no_space_2) + availableMb + " Mb");
        // The OK listener does nothing more, so pressing it only closes the dialog.
        alert.setPositiveButton("OK", new NoSpaceDismissListener(this));

        alert.show();
    }

    /**
     * Start download with removing previous file by name if exist and send request for download.
     */
    final void startDownload(float dataSize, String mapsUrl, String fileName, boolean wifiOnly, int objectType) {
        // The old file is deleted before the space check, so its size is not counted against free
        // space. It stays deleted even when no request follows.
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);
        if (file.exists()) {
            file.delete();
        }

        if (isHaveFreeSpace(dataSize)) {
            makeDownloadRequest(mapsUrl, fileName, wifiOnly, objectType);
        }
    }

    /**
     * Entry point for map downloads. objectType comes before wifiOnly here, the reverse of
     * startDownload's parameter order.
     */
    public void beginDownload(float dataSize, String mapsUrl, String fileName, int objectType, boolean wifiOnly) {

        // If the connectivity service or its Wi-Fi info is unavailable, networkInfo stays null and
        // the download starts without a prompt.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        if (wifiOnly && networkInfo != null && !networkInfo.isConnected()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(activity.getString(R.string.default_no_wifi));
            // OK downloads over any network by passing wifiOnly as false. Cancel starts nothing
            // and only refreshes a map activity's offline status.
            alert.setPositiveButton(android.R.string.ok, new AnyNetworkDownloadListener(this, dataSize, mapsUrl, fileName, objectType));
            alert.setNegativeButton(android.R.string.cancel, new WifiPromptCancelListener(this));

            alert.show();
        } else {
            // Reaching here means Wi-Fi is connected or wifiOnly was false; the request follows
            // the caller's wifiOnly choice.
            startDownload(dataSize, mapsUrl, fileName, wifiOnly, objectType);
            // The progress UI is set up right after the call, whether or not startDownload
            // actually enqueued a request.
            registerProgressForMapButton();
            registerFragmentForRightDrawer();
        }
    }

    public DownloadManager getDownloadManager() {
        return dm;
    }

    /**
     * Reads back the id that saveEnqueue stored, using the same key for each type.
     */
    public long getEnqueue(int objectType) {
        long enqueue = 0;
        if (objectType == VECTOR_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");

        } else if (objectType == RASTER_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");

        } else {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");

        }

        return enqueue;
    }

    /**
     * Each call starts a new polling thread and returns it. Any of the three views may be null,
     * because ProgressUiUpdateTask checks each one.
     */
    public Thread showProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {
        Thread t = new Thread(new ProgressPollingTask(this, objectType, button, progressBar, textProgress));
        t.start();

        return t;
    }

    public void startDownloadSQLite(EasyTracker easyTracker, float dataSize, String mapsUrl) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

        // The database path requires twice its size free, so a 40 MB file needs 80 MB.
        if (bytesAvailable < 2 * dataSize) {
            // check whether a database (for db updater) already exists
            String path = activity.getDatabasePath("user_db.sqlite").getParent();
            File to = new File(path, "main.sqlite");
            MainMenu mainMenu = new MainMenu(activity, new Settings().getDbFileName(activity));
            // If an existing non-empty database is found, the activity is a StartActivity and
            // MainMenu reports its table present, start-up carries on with the old database
            // instead of showing the alert.
            if (to.exists() && to.length() > 0 && activity instanceof StartActivity && mainMenu.isTableExists()) {
                Log.d(LOG_TAG, "to.length()= " + to.length());
                // Each branch sends its own analytics event, so the two no-space outcomes can be
                // told apart.
                easyTracker.send(MapBuilder.createEvent("start", "db updater", "start download - no free space have database", null).build());
                ((StartActivity) activity).finishStart();
            } else {
                easyTracker.send(MapBuilder.createEvent("start", "db updater", "start download - no free space no database", null).build());
                AlertDialog.Builder builderNOSpace = new AlertDialog.Builder(activity);
                // converts bytes to Mb (for show for user)
                long availableMb = bytesAvailable / 1048576;
                builderNOSpace.setMessage(activity.getString(R.string.map_no_space_1) + String.format("%.2f", 2 * dataSize / 1048576) + " Mb, " + activity.getString(R.string.map_no_space_2) + availableMb + " Mb");

                // OK ends the activity. If the activity is a StartActivity, its download receiver
                // is unregistered first.
                builderNOSpace.setPositiveButton("OK", new NoDatabaseSpaceExitListener(this));

                builderNOSpace.show();
            }
            // MainMenu is closed in both branches once the check has used it.
            mainMenu.closeDatabase();

        } else {
            // Unlike startDownload, this path deletes no old file and sets no network restriction.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(mapsUrl));
            // The file is saved in mobotex on external storage, not in the database directory
            // checked above.
            req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/mobotex/", "main.sqlite")));

            req.setTitle(activity.getString(R.string.app_name));

            long enqueue = dm.enqueue(req);
            // Stored under the same key that getEnqueue uses for DB, so showProgress and
            // stopDownload with DB follow this download.
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    public void stopDownload(int objectType) {
        // Clearing the flag first lets a polling loop exit after its current pass. remove then
        // cancels the download by its saved id, which stays in preferences.
        downloading = false;
        dm.remove(getEnqueue(objectType));
    }

    /**
     * Holds beginDownload's arguments, so the no-Wi-Fi dialog's OK runs the same steps as
     * beginDownload's direct path with wifiOnly forced to false.
     */
    static class AnyNetworkDownloadListener
        implements DialogInterface.OnClickListener
    {

        AnyNetworkDownloadListener(DownloadHelper downloadHelper, float fileDataSize, String fileUrl, String fileName, int objectType)
        {
            this.downloadHelper = downloadHelper;
            this.fileDataSize = fileDataSize;
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.objectType = objectType;
        }

        public void onClick(DialogInterface dialogInterface, int i)
        {
            this.downloadHelper.startDownload(this.fileDataSize, this.fileUrl, this.fileName, false, this.objectType);
            this.downloadHelper.registerProgressForMapButton();
            this.downloadHelper.registerFragmentForRightDrawer();
        }

        final DownloadHelper downloadHelper;
        final float fileDataSize;
        final String fileName;
        final String fileUrl;
        final int objectType;
    }

    static class WifiPromptCancelListener
        implements DialogInterface.OnClickListener
    {

        WifiPromptCancelListener(DownloadHelper downloadHelper)
        {
            this.downloadHelper = downloadHelper;
        }

        public void onClick(DialogInterface dialogInterface, int i)
        {
            // Only a BaseMapActivity is refreshed. For other activities, Cancel has no effect
            // beyond closing the dialog.
            if ((this.downloadHelper.activity instanceof BaseMapActivity))
                ((BaseMapActivity)this.downloadHelper.activity).updateOfflineStatus();
        }

        final DownloadHelper downloadHelper;
    }

    static class NoSpaceDismissListener
        implements DialogInterface.OnClickListener
    {

        NoSpaceDismissListener(DownloadHelper downloadHelper)
        {
            this.downloadHelper = downloadHelper;
        }

        /**
         * Nothing to do here, because the dialog closes on its own.
         */
        public void onClick(DialogInterface dialogInterface, int i)
        {
        }

        final DownloadHelper downloadHelper;
    }

    static class NoDatabaseSpaceExitListener
        implements DialogInterface.OnClickListener
    {

        NoDatabaseSpaceExitListener(DownloadHelper downloadHelper)
        {
            this.downloadHelper = downloadHelper;
        }

        public void onClick(DialogInterface dialogInterface, int i)
        {
            // The receiver is unregistered only for a StartActivity, but any activity is finished.
            if ((this.downloadHelper.activity instanceof StartActivity))
                this.downloadHelper.activity.unregisterReceiver(((StartActivity)this.downloadHelper.activity).downloadReceiver);
            this.downloadHelper.activity.finish();
        }

        final DownloadHelper downloadHelper;
    }

    /**
     * Runs on a background thread started by showProgress. It samples the download once a second
     * and hands each sample to the UI thread.
     */
    static class ProgressPollingTask
        implements Runnable
    {

        ProgressPollingTask(DownloadHelper downloadHelper, int objectType, DownloadButton button, ProgressBar progressBar, TextView textProgress)
        {
            this.downloadHelper = downloadHelper;
            this.objectType = objectType;
            this.button = button;
            this.progressBar = progressBar;
            this.textProgress = textProgress;
        }

        public void run()
        {
            Log.d("DownloadHelper", "START NEW THREAD");
            // Set before the loop; stopDownload clears it from another thread, so the field is volatile.
            this.downloadHelper.downloading = true;
            while (this.downloadHelper.downloading) {
                // The sleep comes first, so the first sample appears about one second after the
                // thread starts.
                SystemClock.sleep(1000L);
                DownloadManager.Query query = new DownloadManager.Query();
                // The id is re-read on every pass, so a newer download of the same type is picked
                // up without restarting the thread.
                long enqueue = this.downloadHelper.getEnqueue(this.objectType);
                Log.d("DownloadHelper", "enqueue = " + enqueue);
                query.setFilterById(enqueue);
                Cursor cursor = this.downloadHelper.dm.query(query);
                // If there is no row for the id, for example after stopDownload removed it,
                // polling ends.
                if (cursor.moveToFirst()) {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A finished download, successful or failed, ends polling; this last sample is still posted.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                        this.downloadHelper.downloading = false;
                    // Widened to long before multiplying to avoid int overflow, e.g. 50 of 200 bytes gives 25;
                    // a total of 0 or less (not known yet) gives 0.
                    int progress = bytesTotal > 0 ? (int)(100L * bytesDownloaded / bytesTotal) : 0;
                    // Views may only be touched on the UI thread, so the sample is posted there
                    // instead of being applied here.
                    this.downloadHelper.activity.runOnUiThread(new ProgressUiUpdateTask(this, bytesDownloaded, bytesTotal, progress));
                } else {
                    this.downloadHelper.downloading = false;
                }

                // Closed on every pass, including the one that ends the loop.
                cursor.close();
            }
        }

        final DownloadHelper downloadHelper;
        final DownloadButton button;
        final int objectType;
        final ProgressBar progressBar;
        final TextView textProgress;
    }

    /**
     * Applies one progress sample to each of button, bar and text that is not null.
     */
    static class ProgressUiUpdateTask
        implements Runnable
    {

        ProgressUiUpdateTask(ProgressPollingTask progressTask, int bytesDownloaded, int bytesTotal, int dlProgress)
        {
            this.task = progressTask;
            this.bytesDownloaded = bytesDownloaded;
            this.bytesTotal = bytesTotal;
            this.dlProgress = dlProgress;
        }

        public void run()
        {
            // Each update is skipped when downloaded equals total, so a finished sample of 200 of
            // 200 bytes leaves the views at the previous percentage.
            if ((this.task.button != null) && (this.bytesDownloaded != this.bytesTotal))
                this.task.button.setType("cancel", this.dlProgress);

            if ((this.task.progressBar != null) && (this.bytesDownloaded != this.bytesTotal))
                this.task.progressBar.setProgress(this.dlProgress);

            if ((this.task.textProgress != null) && (this.bytesDownloaded != this.bytesTotal))
                this.task.textProgress.setText(this.dlProgress + "%");
        }

        final int bytesDownloaded;
        final int bytesTotal;
        final int dlProgress;
        final ProgressPollingTask task;
    }

}
