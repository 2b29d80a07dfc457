/*
 * Adds nothing to DownloadHelper; its constructor only hands the activity up.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;

public class MapForgeDownloadHelper extends DownloadHelper {

    public MapForgeDownloadHelper(Activity context) {

        super(context);

    }

}
