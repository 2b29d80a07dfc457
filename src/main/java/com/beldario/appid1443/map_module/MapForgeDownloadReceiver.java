/*
 * Reacts to DownloadManager completion broadcasts for the offline vector map download and starts
 * unpacking it. onReceive looks up the download id kept by DownloadHelper, checks its status, and
 * records analytics events. It refreshes the download button when the host is a SettingsActivity,
 * then unzips either through the hosting BaseMapActivity or through UnZipService. The receiver
 * unregisters itself from the activity only after a successful download, so failed downloads leave
 * it listening for the next completion.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.preferences.SettingsActivity;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String tag = "MapForgeReceiver";

    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;
    EasyTracker analytics;

    /**
     * Leaves every field null, while onReceive dereferences downloadHelper, analytics and
     * activity, so a working receiver comes only from the three-argument constructor.
     */
    public MapForgeDownloadReceiver(){
    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;

        this.analytics = EasyTracker.getInstance(this.activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(tag, "ACTION");
        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(tag, "Download complete");
            // Only the download whose id DownloadHelper keeps at index 0 is queried, so any
            // completion broadcast reads that download's status.
            DownloadManager.Query query = new DownloadManager.Query();
            //Set the query filter to our previously Enqueued download

            //Query the download manager about downloads that have been requested.
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(tag, "enqueue= " + enqueue);
            query.setFilterById(enqueue);
            Cursor c = downloadHelper.getDownloadManager().query(query);
            // An empty cursor means no row for that id and is reported as "cursor is null".
            if(c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(tag, "columnIndex= "+columnIndex);
                if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                    c.close();
                    this.analytics.send(MapBuilder.createEvent("map", "vector", "end download success", null).build());
                    // The settings screen's button is reset to its start state with 100 before
                    // unpacking begins.
                    if(activity instanceof SettingsActivity) {
                        SettingsActivity sa = (SettingsActivity) activity;
                        if(sa.vectorDownloadButton != null) {
                            sa.vectorDownloadButton.setType("startDownload", 100);
                            sa.updateVectorButton();
                        }
                    }

                    //в этом месте запускаем сервис разархивации.
                    if(activity instanceof BaseMapActivity) {
                        BaseMapActivity bm_act = (BaseMapActivity)activity;
                        // The activity unzips itself only when its offline fragment exists and is
                        // not stopped; every other case, including hosts of other types, falls
                        // through to UnZipService with mapFileName.
                        if(bm_act.offlineMapFragment != null && !bm_act.offlineMapFragment.stopped) {
                            this.analytics.send(MapBuilder.createEvent("map", "vector", "start unzip through activity", null).build());
                            bm_act.unzipOfflineMap();
                            activity.unregisterReceiver(this);

                            return;
                        }
                    }

                    this.analytics.send(MapBuilder.createEvent("map", "vector", "start unzip through service", null).build());

                    Intent unzipIntent = new Intent(activity, UnZipService.class);
                    unzipIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(unzipIntent);

                    activity.unregisterReceiver(this);
                    return;
                } else {
                    // A failed download is only logged as an event, and the receiver stays
                    // registered.
                    c.close();
                    this.analytics.send(MapBuilder.createEvent("map", "vector", "end download with error", null).build());
                }
            } else {
                c.close();
                this.analytics.send(MapBuilder.createEvent("map", "vector", "end download, cursor is null", null).build());
            }
        }

        // Notification clicks are only logged.
        if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }
    }
}
