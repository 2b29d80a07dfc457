/*
 * Opens SettingsActivity the same way the menu does, then checks what its controls write to
 * preferences and what they launch. The tests cover the online map type, the traffic switch, the
 * database update and the notification screen, plus downloading and deleting the offline map.
 * Before opening the screen, begin() installs the main database and stores the offline map's name,
 * url and size. The screen reads these to label its map section. The prefs field is shared with
 * the assertions and is only valid after begin() has run.
 */
package com.beldario.appid1443.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.invitation.NotificationSettingsActivity;
import com.beldario.appid1443.preferences.SettingsActivity;
import com.beldario.appid1443.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the menu with the offline map the start announced (the main JSON's offlineMap). */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set in begin(); the tests use it both to seed values and to read back what the screen saved.
     */
    private MyPreferencesManager prefs;

    /**
     * Goes through IntentChooser with the "settings" key from a live MainActivity. The settings
     * screen is then started from the intent that MainActivity recorded, exactly as a menu tap
     * would produce it.
     */
    private SettingsActivity openSettings() throws Exception {
        MainActivity main = Host.start(MainActivity.class, new Intent());
        new IntentChooser(main, "settings", "", "Settings");
        return Host.start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * The stored size "9062" is what the settings screen turns into the "0.01 Mb" label checked in
     * offlineMapDownloadsUnpacksAndDeletes.
     */
    private void begin() throws Exception {
        MenuHost.begin();
        prefs = new MyPreferencesManager(Host.app());
        prefs.saveStringPreferences("offline_map_name", "offlineMap1443.zip");
        prefs.saveStringPreferences("offline_map_url", "http://api.portal.example/files/1443/offlineMap1443.zip");
        prefs.saveStringPreferences("offline_map_file_size_v2", "9062");
    }

    @Test
    public void settingsSaveMapTypeTrafficAndOpenDatabaseUpdateAndNotifications() throws Exception {
        begin();
        // A non-empty hash is stored so the test can see the update button clear it.
        prefs.saveStringPreferences("sqlite_hash_1443", "3e195fbdf10eac263874ca7aa94aa4bc");
        SettingsActivity settings = openSettings();

        Spinner type = settings.findViewById(R.id.settings_online_type);
        type.setSelection(2);
        // The spinner's choice is saved through its selection callback, which is not run at once.
        // The test therefore polls until map_type_online reads 2.
        Host.waitFor(10000, () -> prefs.loadIntPreferences("map_type_online") == 2);

        CheckBox traffic = settings.findViewById(R.id.settings_online_traffic);
        // Each click flips the box and saves it, as 1 for on and 0 for off. Two clicks bring it
        // back to off.
        traffic.performClick();
        assertEquals(1, prefs.loadIntPreferences("map_is_traffic_on"));
        traffic.performClick();
        assertEquals(0, prefs.loadIntPreferences("map_is_traffic_on"));

        // Asking for a database update goes back to StartActivity. It sets is_db_need_update to 1
        // and empties the hash, so the start fetches the database again.
        settings.findViewById(R.id.settings_update_db).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1443"));

        settings.findViewById(R.id.settings_notifications).performClick();
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), notifications.getComponent().getClassName());
        assertTrue(notifications.getBooleanExtra("from_settings", false));

        // A fresh screen must read back the saved state: type 2, and traffic off after the second
        // click.
        SettingsActivity reopened = openSettings();
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.settings_online_type)).getSelectedItemPosition());
        assertFalse(((CheckBox) reopened.findViewById(R.id.settings_online_traffic)).isChecked());
    }

    @Test
    public void offlineMapDownloadsUnpacksAndDeletes() throws Exception {
        begin();
        // The folder that unzipping creates under external storage. Delete must remove it as a
        // whole.
        File mapDir = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1443-gh");
        SettingsActivity settings = openSettings();
        // With nothing downloaded, the button offers Download and the size label reads "0.01 Mb".
        assertEquals(settings.getString(R.string.map_type_map_size) + ": 0.01 Mb",
                ((TextView) settings.findViewById(R.id.setting_vector_map_size)).getText().toString());
        Button button = settings.findViewById(R.id.settings_vector_button);
        assertEquals(settings.getString(R.string.default_download), button.getText().toString());

        button.performClick();
        // The test device has no Wi‑Fi, so the download first asks for confirmation. The positive
        // button carries on anyway.
        AlertDialog noWifi = Host.shownDialog();
        assertEquals(settings.getString(R.string.default_no_wifi), shadowOf(noWifi).getMessage().toString());
        noWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(1500);
        // Once the zip is gone, unpacking has finished. Only then is the .map file expected inside
        // the folder.
        Host.waitFor(10000, () -> !new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1443.zip").exists());
        assertTrue(new File(mapDir, "offlineMap1443.map").isFile());

        // A reopened screen finds the unpacked map, so its button now reads Delete.
        Button delete = openSettings().findViewById(R.id.settings_vector_button);
        assertEquals(settings.getString(R.string.default_delete), delete.getText().toString());
        delete.performClick();
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(mapDir.exists());
        // After a confirmed delete, the same button goes back to Download without the screen being
        // reopened.
        assertEquals(settings.getString(R.string.default_download), delete.getText().toString());
    }
}
