package com.beldario.appid1443.helper;

import android.content.DialogInterface;

/**
 * Dismiss-only handler for the no-space alert.
 */
class DownloadHelper$3
  implements DialogInterface.OnClickListener
{

  DownloadHelper$3(DownloadHelper dl)
  {
    this.downloadHelper = dl;
  }

  public void onClick(DialogInterface dialogInterface, int i)
  {
  }

  final DownloadHelper downloadHelper;
}
