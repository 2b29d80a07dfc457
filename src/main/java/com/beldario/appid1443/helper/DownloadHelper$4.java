package com.beldario.appid1443.helper;

import android.content.DialogInterface;

import com.beldario.appid1443.start.StartActivity;

/**
 * Without space for the database the app cannot continue, so the receiver is released and the
 * activity closed.
 */
class DownloadHelper$4
  implements DialogInterface.OnClickListener
{

  DownloadHelper$4(DownloadHelper dl)
  {
    this.downloadHelper = dl;
  }

  public void onClick(DialogInterface dialogInterface, int i)
  {
    // Unregisters before finishing so the StartActivity receiver is not leaked.
    if ((this.downloadHelper.activity instanceof StartActivity))
      this.downloadHelper.activity.unregisterReceiver(((StartActivity)this.downloadHelper.activity).downloadReceiver);
    this.downloadHelper.activity.finish();
  }

  final DownloadHelper downloadHelper;
}
