/*
 * Polls Android's DownloadManager once a second on a background thread for one download, whose id
 * is read from preferences, and copies its percentage onto an optional button, progress bar and
 * text view on the UI thread. The loop runs while the downloading flag is set. It stops when the
 * download succeeds or fails, when the id no longer matches a row, or when stopProgress clears the
 * flag.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1443.menu.DownloadButton;

public class ProgressManager {
    DownloadManager dm;
    Activity activity;
    final String LOG_TAG = "ShowProgress";
    MyPreferencesManager myPreferencesManager;
    /**
     * volatile so the polling thread sees a false written by stopProgress from another thread.
     */
    public volatile boolean downloading = false;
    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager){
        this.activity = activity;
        this.dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        this.myPreferencesManager= myPreferencesManager;
    }

    /**
     * objectType 0 selects the vector id, 1 the raster id, and any other value the db id.
     */
    final long getEnqueue(int item_for){
        return item_for==0?
                myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector"):
                item_for==1?
                        myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster"):
                        myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
    }

    public void startProgress(final ProgressBar bar,final TextView view,
                              final DownloadButton button,final int objectType){

        new Thread(new Runnable() {
            public void run() {
                downloading = true;
                while (downloading) {
                    // Sleeps before the first query, so the first update appears about one second
                    // after start.
                    SystemClock.sleep(1000);
                    // dm загрузки
                    DownloadManager.Query q = new DownloadManager.Query();
                    // Re-read on every tick, so a newly stored enqueue id takes effect without
                    // restarting the thread.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);
                    Cursor cursor = dm.query(q);
                    // No row means the id is unknown or the download was removed, which ends the
                    // loop.
                    if (cursor.moveToFirst()) {
                        final int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // 100L makes the multiplication long, so large byte counts cannot overflow
                        // int; 52428800 of 104857600 gives 50. A total of 0 or less (unknown size)
                        // yields 0.
                        final int dlProgress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Updates are skipped when downloaded equals total, so a finished
                                // download leaves the widgets at their last partial value.
                                if(button!=null && bytes_downloaded!=bytes_total)
                                    button.setType("cancel",dlProgress);
                                if(bar!=null && bytes_downloaded!=bytes_total)
                                    bar.setProgress(dlProgress);
                                if(view!=null && bytes_downloaded!=bytes_total)
                                    view.setText(dlProgress+"%");
                            }
                        });
                    }
                    else {
                        downloading = false;
                    }
                    // Closed on every iteration, so each tick opens and releases its own cursor.
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Ends polling after the current iteration; the download itself keeps running.
     */
    public void stopProgress(){
        downloading = false;
    }
}
