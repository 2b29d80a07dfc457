/*
 * Closes itself as soon as it is created, so starting it never shows a screen of its own.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
