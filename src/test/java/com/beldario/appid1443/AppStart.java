package com.beldario.appid1443;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.beldario.appid1443.start.MainStart;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The app's start in its host: launches start.MainStart under Robolectric with the local server up, follows each
 * activity it starts and prints each screen reached (class and visible texts), ending on the first one that stays.
 * A dialog that asks the user is printed and answered with its first button, as a user going on would.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Intent intent = new Intent(Host.app(), MainStart.class);
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("== " + screen.getClass().getName());
            intent = Host.settle(8000);
            AlertDialog dialog;
            while (intent == null && (dialog = Host.shownDialog()) != null) {
                for (String text : Host.visibleTexts(dialog.getWindow().getDecorView())) {
                    System.out.println("   [dialog] " + text);
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                intent = Host.settle(8000);
            }
            for (String text : Host.visibleTexts(screen.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
        }
    }
}
