package com.beldario.appid1443.helper;

import android.content.DialogInterface;

import com.beldario.appid1443.map_module.BaseMapActivity;

/**
 * Cancel of the Wi-Fi prompt: refreshes the map's offline status so it shows no download started.
 */
class DownloadHelper$2
  implements DialogInterface.OnClickListener
{

  DownloadHelper$2(DownloadHelper dl)
  {
    this.downloadHelper = dl;
  }

  public void onClick(DialogInterface dialogInterface, int i)
  {
    if ((this.downloadHelper.activity instanceof BaseMapActivity))
      ((BaseMapActivity)this.downloadHelper.activity).updateOfflineStatus();
  }

  final DownloadHelper downloadHelper;
}
