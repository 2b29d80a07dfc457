/*
 * Settings screen for an offline vector map download and the stored map options. onCreate reads
 * the map name, URL and size from preferences, fills the size and path labels, and wires a
 * map-type spinner, a traffic checkbox, a database-refresh button and a notifications button, each
 * saving its preference on change. DownloadButton and ProgressBar pairs show download state: the
 * update methods pick the button type from what is on external storage, and the start methods
 * begin a DownloadHelper download and keep the progress thread it returns. Vector controls use
 * index 0 and file controls index 1.
 */
package com.beldario.appid1443.preferences;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.invitation.NotificationSettingsActivity;
import com.beldario.appid1443.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1443.menu.DownloadButton;
import com.beldario.appid1443.start.StartActivity;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends SubActivity {
    /**
     * Created and registered by each startVectorDownload call, so it hears DownloadManager
     * completion and notification-click broadcasts for the map archive.
     */
    MapForgeDownloadReceiver downloadReceiver;

    public DownloadHelper downloadHelper;
    public DownloadButton vectorDownloadButton;
    ProgressBar vectorProgressBar;
    /**
     * Progress watcher returned by DownloadHelper.showProgress; onResume checks isAlive() on it to
     * decide whether a new one is needed.
     */
    Thread vectorDownloadThread;
    String mapFileName, mapUrl;
    MyPreferencesManager preferencesManager;

    EasyTracker tracker;
    DownloadButton fileDownloadButton;
    ProgressBar fileProgressBar;
    Thread fileDownloadThread;
    String fileUrl, fileName;

    final String tag = "SettingsActivity";

    /**
     * Turns the stored byte count into megabytes with at most two decimals, e.g. 1572864 / 1048576
     * = 1.5 gives "1.5"; a missing or unparseable size gives "0".
     */
    private String formatSizeMb() {
        float size = loadVectorSize();
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(size / (1024 * 1024));
    }

    /**
     * Stored size of the second downloadable file, parsed as a long; a null, empty or non-numeric
     * preference yields 0.
     */
    private long loadFileSize() {
        String size = preferencesManager.loadStringPreferences("offline_map_file_size_mbtiles");
        if (size != null && !size.equals("")) {
            try {
                return Long.valueOf(size);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same parsing as loadFileSize but as a float for the vector archive, again falling back to 0.
     */
    private float loadVectorSize() {
        String size = preferencesManager.loadStringPreferences("offline_map_file_size_v2");
        if (size != null && !size.equals("")) {
            try {
                return Float.parseFloat(size);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Expected unpacked map: for mapFileName "city" this is the external storage root plus
     * /mobotex/city-gh/city.map, the file updateVectorButton tests for.
     */
    private File getMapFile() {
        return new File(
                Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/",
                mapFileName  + ".map");
    }

    public void startVectorDownload() {
        // The receiver is registered before the download begins, so a completion broadcast cannot
        // arrive before anything is listening.
        downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        this.registerReceiver(downloadReceiver, intentFilter);

        // Saves as mapFileName + ".zip" with the size from preferences; index 0 is passed here and
        // to showProgress, as 1 is in startFileDownload.
        downloadHelper.beginDownload(loadVectorSize(), mapUrl, mapFileName + ".zip", 0, true);
        vectorDownloadThread = downloadHelper.showProgress(vectorProgressBar, null , vectorDownloadButton, 0);
        // The button switches to cancel at once; updateVectorButton later sets delete or
        // startDownload from what is on disk.
        vectorDownloadButton.setType("cancel", 0);
    }

    public void startFileDownload() {
        downloadHelper.beginDownload(loadFileSize(), fileUrl, fileName, 1, true);
        fileDownloadThread = downloadHelper.showProgress(fileProgressBar, null, fileDownloadButton, 1);
        fileDownloadButton.setType("cancel", 0);
    }

    public void updateVectorButton() {
        File mapFile = getMapFile();

        Log.d(tag, "file.exists()= " + mapFile.exists());
        Log.d(tag, "mapFileName= " + mapFileName);

        // A present map file counts only with a non-empty name; an empty name would test the path
        // /mobotex/-gh/.map rather than a named map.
        if (mapFile.exists() && !mapFileName.equals("")) {
            vectorDownloadButton.setType("delete", 0);
            vectorProgressBar.setProgress(100);
        } else {
            vectorDownloadButton.setType("startDownload", 0);
            vectorProgressBar.setProgress(0);
        }

        File currentDir = new File(
                Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/");

        // The click action gets the map directory, not the .map file, plus the tracker; the vector
        // button passes true where the file button passes false.
        vectorDownloadButton.setClickAction(this, this, currentDir, tracker, true);
    }

    public void updateFileButton() {

        File currentDir = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);

        Log.d(tag, "Путь к карте: " + Environment.getExternalStorageDirectory());
        Log.d(tag, "Размер файла= " + currentDir.length());

        // A file counts as complete only when its length equals the stored size: stored 1048576
        // with 1048576 bytes on disk shows delete at 100%, while a partial file shows
        // startDownload at 0%. exists() stops a missing file (length 0) from matching a stored
        // size of 0.
        if (currentDir.exists() && currentDir.length() == loadFileSize()) {
            fileDownloadButton.setType("delete", 0);
            fileProgressBar.setProgress(100);
        } else {
            fileDownloadButton.setType("startDownload", 0);
            fileProgressBar.setProgress(0);
        }

        fileDownloadButton.setClickAction(this, this, currentDir, tracker, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.settings, null, false);
        // The settings layout goes into the drawer container inherited from SubActivity at index
        // 0, ahead of its other children.
        mDrawer.addView(contentView, 0);

        preferencesManager = new MyPreferencesManager(this);
        tracker = EasyTracker.getInstance(this);
        downloadHelper = new DownloadHelper(this);

        // A stored name "city.zip" becomes "city", and a URL ending in "city.zip" becomes one
        // ending in "city-v2.zip"; both preferences must be non-null here or replace throws.
        mapFileName = preferencesManager.loadStringPreferences("offline_map_name");
        mapFileName = mapFileName.replace(".zip", "");
        mapUrl = preferencesManager.loadStringPreferences("offline_map_url");
        mapUrl = mapUrl.replace(".zip", "-v2.zip");
        vectorDownloadButton = (DownloadButton) this.findViewById(R.id.settings_vector_button);
        vectorProgressBar = (ProgressBar) this.findViewById(R.id.settings_vector_loader);

        TextView vectorMapSize = (TextView) this.findViewById(R.id.setting_vector_map_size);
        // Uses formatSizeMb, so an unknown size shows as 0 Mb.
        vectorMapSize.setText(getString(R.string.map_type_map_size) + ": " + formatSizeMb() + " Mb");
        TextView vectorMapPath = (TextView) this.findViewById(R.id.setting_vector_map_path);
        vectorMapPath.setText(Environment.getExternalStorageDirectory() + "/mobotex/");

        // Called only after mapFileName and the vector views are set, because it reads all of
        // them.
        updateVectorButton();

        // Type of map

        Spinner spinnerType = (Spinner) this.findViewById(R.id.settings_online_type);

        // The array order defines the stored map_type_online values: 0 normal, 1 hybrid, 2
        // satellite, 3 terrain; reordering it changes what saved values mean.
        String[] mapTypes = {getString(R.string.map_type_normal), getString(R.string.map_type_hybrid), getString(R.string.map_type_satellite), getString(R.string.map_type_terrain)};


        ArrayAdapter<String> spinnerArrayAdapter;
        spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, mapTypes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(spinnerArrayAdapter);

        int selectedType = preferencesManager.loadIntPreferences("map_type_online");

        spinnerType.setSelection(selectedType);
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position index, not the label, so saved values stay valid when the
                // strings are translated.
                preferencesManager.saveIntPreferences("map_type_online", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Traffic

        CheckBox onlineTraffic = (CheckBox) this.findViewById(R.id.settings_online_traffic);

        // Any stored value other than 0 shows the box checked, while the listener below writes
        // back only 0 or 1.
        if (preferencesManager.loadIntPreferences("map_is_traffic_on") == 0) {
            onlineTraffic.setChecked(false);
        } else {
            onlineTraffic.setChecked(true);
        }

        onlineTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    preferencesManager.saveIntPreferences("map_is_traffic_on", 1);
                } else {
                    preferencesManager.saveIntPreferences("map_is_traffic_on", 0);
                }
            }
        });


        // Update DB

        Button updateDb = (Button) this.findViewById(R.id.settings_update_db);
        updateDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPreferencesManager preferencesManager = new MyPreferencesManager(SettingsActivity.this);
                // The hash key is per app id: "sqlite_hash_" followed by the id Settings returns.
                // Clearing it and raising is_db_need_update both happen before StartActivity is
                // launched.
                String sqliteHashKey = "sqlite_hash_" + new Settings().getAppId(SettingsActivity.this);
                preferencesManager.saveIntPreferences("is_db_need_update", 1);
                preferencesManager.saveStringPreferences(sqliteHashKey, "");

                Intent startIntent = new Intent(SettingsActivity.this, StartActivity.class);
                SettingsActivity.this.startActivity(startIntent);
            }
        });

        /*********************
         * Notifications
         **********************/

        Button notificationsButton = (Button) this.findViewById(R.id.settings_notifications);
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                intent.putExtra("from_settings", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void setActionBarTitle() {
        // The default settings title is set only when the intent has no title extra; with an
        // extra, or with no action bar, this method changes nothing.
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings));
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume");
        super.onResume();

        // Starts a progress watcher only when none exists or the last one has ended, so coming
        // back to the screen resumes progress without two watchers on one bar. The test is the
        // same as vectorDownloadThread == null || !vectorDownloadThread.isAlive().
        if (vectorDownloadThread == null || vectorDownloadThread != null && !vectorDownloadThread.isAlive()) {
            vectorDownloadThread = downloadHelper.showProgress(vectorProgressBar, null , vectorDownloadButton, 0);
        }
        // Same check for the file download's watcher on index 1.
        if (fileDownloadThread == null || fileDownloadThread != null && !fileDownloadThread.isAlive()) {
            fileDownloadThread = downloadHelper.showProgress(fileProgressBar, null, fileDownloadButton, 1);
        }

        // Runs after the watchers are restored, so a map finished or removed while the screen was
        // hidden shows its current button state.
        updateVectorButton();
    }
}
