package com.beldario.appid1443.helper;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1443.menu.DownloadButton;

/**
 * Once per second reads the stored queue id and reports percent progress until done, missing or
 * stopped.
 */
class DownloadHelper$5
  implements Runnable
{

  DownloadHelper$5(DownloadHelper dl, int i, DownloadButton downloadbutton, ProgressBar progressbar, TextView textview)
  {
    this.downloadHelper = dl;
    this.objectType = i;
    this.button = downloadbutton;
    this.progressBar = progressbar;
    this.textProgress = textview;
  }

  public void run()
  {
    Log.d("DownloadHelper", "START NEW THREAD");
    // Set before the loop; stopDownload clears it from another thread, so the field is volatile.
    this.downloadHelper.downloading = true;
    while (this.downloadHelper.downloading) {
      SystemClock.sleep(1000L);
      DownloadManager.Query query = new DownloadManager.Query();
      long enqueue = this.downloadHelper.getEnqueue(this.objectType);
      Log.d("DownloadHelper", "enqueue = " + enqueue);
      query.setFilterById(enqueue);
      Cursor cursor = this.downloadHelper.dm.query(query);
      if (cursor.moveToFirst()) {
        int bytesDownloaded = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
        int bytesTotal = cursor.getInt(cursor.getColumnIndex("total_size"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        // Status 8 is DownloadManager.STATUS_SUCCESSFUL and a failed download also ends polling;
        // this last sample is still posted.
        if (status == 8 || status == DownloadManager.STATUS_FAILED)
          this.downloadHelper.downloading = false;
        // Widened to long before multiplying to avoid int overflow, e.g. 50 of 200 bytes gives 25;
        // a total of 0 or less (not known yet) gives 0.
        int progress = bytesTotal > 0 ? (int)(100L * bytesDownloaded / bytesTotal) : 0;
        this.downloadHelper.activity.runOnUiThread(new DownloadHelper$5$1(this, bytesDownloaded, bytesTotal, progress));
      } else {
        // No row means the id was removed or never existed, so polling ends.
        this.downloadHelper.downloading = false;
      }

      cursor.close();
    }
  }

  final DownloadHelper downloadHelper;
  final DownloadButton button;
  final int objectType;
  final ProgressBar progressBar;
  final TextView textProgress;
}
