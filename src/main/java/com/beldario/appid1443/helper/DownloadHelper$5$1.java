package com.beldario.appid1443.helper;

/**
 * Applies one progress sample on the UI thread; at completion (equal sizes) no view is updated.
 */
class DownloadHelper$5$1
  implements Runnable
{

  DownloadHelper$5$1(DownloadHelper$5 progressTask, int i, int j, int k)
  {
    this.task = progressTask;
    this.bytesDownloaded = i;
    this.bytesTotal = j;
    this.dlProgress = k;
  }

  public void run()
  {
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
  final DownloadHelper$5 task;
}
