package com.beldario.appid1443.helper;

import android.content.DialogInterface;

/**
 * Runs a declined Wi-Fi check's "OK" choice: downloads over any network and shows progress.
 */
class DownloadHelper$1
  implements DialogInterface.OnClickListener
{

  DownloadHelper$1(DownloadHelper dl, float f, String s, String s1, int i)
  {
    this.downloadHelper = dl;
    this.fileDataSize = f;
    this.fileUrl = s;
    this.fileName = s1;
    this.objectType = i;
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
