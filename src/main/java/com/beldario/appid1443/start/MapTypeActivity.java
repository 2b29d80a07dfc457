/*
 * Lets the user pick between a vector and a raster offline map before opening EasyMapActivity, or
 * skips the choice when a map type is already stored. onCreate reads the map name, URL, sizes and
 * scale from preferences to fill two description panels. Choosing vector records type 2 and offers
 * a download, which startDownload runs by registering a MapForgeDownloadReceiver and handing the
 * URL to DownloadHelper; choosing raster records type 1 and opens the map directly. A stored type
 * of 0 means no choice yet, and mapName and mapUrl are set only on that path, so startDownload
 * depends on onCreate having taken it.
 */
package com.beldario.appid1443.start;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MapTypeActivity extends AppCompatActivity {

	/**
	 * Shared across instances; onCreate attaches a size-limited file handler to it only when the
	 * selection screen is shown.
	 */
	private static Logger logger = Logger.getLogger(MapTypeActivity.class
			.getName());
	static FileHandler logFileHandler;
	String logPath = "/mobotex/log.txt";
	Intent mapIntent;
	MyPreferencesManager preferences;
	final String tag = "MapTypeActivity";
	EasyTracker analytics;
	public DownloadHelper downloadHelper;
	/**
	 * Kept so that a later startDownload can unregister the previous receiver before registering a
	 * new one.
	 */
	MapForgeDownloadReceiver downloadReceiver;
	String mapUrl, mapName;

	/**
	 * Uses whatever flags mapIntent holds: only the skip path in onCreate sets NEW_TASK and
	 * CLEAR_TOP, while the selection buttons launch it without flags.
	 */
	final void startMap() {
		startActivity(mapIntent);
	}

	/**
	 * Returns the size stored under offline_map_file_size_v2 as a float, or 0 when the value is
	 * missing, empty or not a number; the parse error is swallowed.
	 */
	private float getOfflineMapSize() {

		String mapSizeS = preferences
				.loadStringPreferences("offline_map_file_size_v2");

		float mapFileSize = 0.0f;

		if (mapSizeS != null && !mapSizeS.equals("")) {
			try {
				mapFileSize = Float.parseFloat(mapSizeS);
			} catch (NumberFormatException nfe) {
			}
		}

		return mapFileSize;
	}

	public void startDownload() {
		// An earlier receiver, unless it already unregistered itself, is replaced.
		if (downloadReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
			// registered, and that case is ignored here.
			try {
				unregisterReceiver(downloadReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
		downloadReceiver = new MapForgeDownloadReceiver(this,
				downloadHelper, mapName);

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(downloadReceiver, filter);

		/** Скачиваем файл. */
		downloadHelper.beginDownload(getOfflineMapSize(),
				mapUrl, mapName + ".zip", 0,
				false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics = EasyTracker.getInstance(this);
		analytics.send(MapBuilder.createEvent("start", "db updater", "activity started", null)
				.build());

		downloadHelper = new DownloadHelper(this);

		mapIntent = new Intent(this, EasyMapActivity.class);
		preferences = new MyPreferencesManager(this);

		String mbtilesSize = preferences
				.loadStringPreferences("offline_map_file_size_mbtiles");
		// A missing or zero raster file size forces the vector type, so the check that follows
		// skips the selection screen entirely.
		if (mbtilesSize.equals("") || mbtilesSize.equals("0")) {
			/** Если файл mbtiles не указан, то устанавливаем векторную карту. */
			preferences.saveIntPreferences("map_setting_type_user", 2);
		}

		/** Тип карты уже выбран, сразу открываем карту. */
		if (preferences.loadIntPreferences("map_setting_type_user") != 0) {
			// No layout is set on this path and finish() is not called; CLEAR_TOP removes
			// activities above an existing EasyMapActivity instance in its task.
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startMap();
		} else {

			analytics.send(MapBuilder.createEvent("start", "raster or vector map", "loads", null)
					.build());

			setContentView(R.layout.map_type);

			/** Создаем файл логгирования. */
			try {
				// The log file sits under external storage and is capped at 1,000,000 bytes with a
				// single file; a failure to open it is only logged, and the screen still loads.
				logFileHandler = new FileHandler(Environment
						.getExternalStorageDirectory() + logPath, 1000000, 1);

				SimpleFormatter formatterTxt = new SimpleFormatter();
				logFileHandler.setFormatter(formatterTxt);

				logger.addHandler(logFileHandler);

			} catch (SecurityException e) {
				logger.log(Level.SEVERE, "SecurityException", e);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IOException", e);
			}

			final TextView vectorMapSizeTextView = (TextView) findViewById(R.id.map_type_vector_offline__map_size);
			final TextView vectorMapScaleTextView = (TextView) findViewById(R.id.map_type_vector_map_scale);
			final TextView vectorMapRoutingTextView = (TextView) findViewById(R.id.map_type_vector_routing);
			final TextView vectorMapSelectTextView = (TextView) findViewById(R.id.map_type_vector_select);

			final TextView rastMapSizeTextView = (TextView) findViewById(R.id.map_type_rast_offline_map_size);
			final TextView rastMapScaleTextView = (TextView) findViewById(R.id.map_type_rast_map_scale);
			final TextView rastMapRoutingTextView = (TextView) findViewById(R.id.map_type_rast_routing);
			final TextView rastMapSelectTextView = (TextView) findViewById(R.id.map_type_rast_select);

			mapName = preferences
					.loadStringPreferences("offline_map_name");
			
			// Every .zip occurrence is removed from the stored name, so city.zip becomes city;
			// startDownload adds .zip back for the downloaded file name.
			mapName = mapName.replace(".zip", "");

			mapUrl = preferences
					.loadStringPreferences("offline_map_url");
			
			// Points at the second file variant, so maps/city.zip becomes maps/city-v2.zip; a URL
			// without .zip is used unchanged.
			mapUrl = mapUrl.replace(".zip", "-v2.zip");

			// This size key is used only for display; the download takes its size from
			// offline_map_file_size_v2 through getOfflineMapSize.
			String mapSizeS = preferences
					.loadStringPreferences("offline_map_file_size");

			ColorsManager colorsManager = new ColorsManager(this);

			float mapFileSize = 0.0f;

			if (mapSizeS != null && !mapSizeS.equals("")) {
				mapFileSize = Float.valueOf(mapSizeS);
			}

			// Bytes are shown in megabytes with two decimals, so 5242880 / 1048576 gives 5.00 Mb;
			// the decimal separator follows the default locale.
			vectorMapSizeTextView
					.setText(getString(R.string.map_type_size)
							+ String.format("%.2f",
									mapFileSize / (1024 * 1024)) + " Mb");

			/** Масштаб векторной карты. */
			String scale = "24";
			// The vector scale is the fixed value 24, not one read from preferences.
			vectorMapScaleTextView.setText(getString(R.string.map_type_scale)
					+ scale);

			String routing = getString(R.string.default_yes);
			vectorMapRoutingTextView.setText(getString(R.string.map_type_get_directions_offline)
					+ routing);

			vectorMapSelectTextView.setBackgroundColor(colorsManager
					.getTitleColor());

			vectorMapSelectTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					analytics.send(MapBuilder.createEvent("start", "vector map", "select", null)
							.build());
					/** Пользователь предпочитает векторную карту. */
					preferences.saveIntPreferences("map_setting_type_user", 2);

					// The vector choice is saved before this dialog, so cancelling still keeps
					// type 2 and opens the map, only without a download.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MapTypeActivity.this);

					builder.setMessage(getString(R.string.download_map));

					builder.setPositiveButton(getString(R.string.default_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {

									// The receiver is registered and the download queued before
									// the map activity is launched.
									startDownload();
									startMap();
								}
							});

					builder.setNegativeButton(
							getString(R.string.default_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {

									startMap();
								}
							});

					builder.show();
				}
			});

			String mapSizeStringMbtiles = preferences
					.loadStringPreferences("offline_map_file_size_mbtiles");

			float mapFileSizeMbtiles = 0.0f;
			if (mapSizeStringMbtiles != null && !mapSizeStringMbtiles.equals("")) {
				mapFileSizeMbtiles = Float.valueOf(mapSizeStringMbtiles);
			}

			String mapScaleStringMbtiles = preferences
					.loadStringPreferences("offline_map_scale_mbtiles");

			// The raster size uses the same megabyte conversion as the vector panel; the raster
			// scale text is appended exactly as stored.
			rastMapSizeTextView
					.setText(getString(R.string.map_type_size)
							+ String.format("%.2f",
									mapFileSizeMbtiles / (1024 * 1024)) + " Mb");

			rastMapScaleTextView.setText((getString(R.string.map_type_scale))
					+ mapScaleStringMbtiles);

			String routingMbtiles = getString(R.string.default_no);
			rastMapRoutingTextView.setText(getString(R.string.map_type_get_directions_offline)
					+ routingMbtiles);

			rastMapSelectTextView.setBackgroundColor(colorsManager
					.getTitleColor());

			rastMapSelectTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					analytics.send(MapBuilder.createEvent("start", "raster map", "select", null)
							.build());
					/** Пользователь предпочитает растровую карту. */
					preferences.saveIntPreferences("map_setting_type_user", 1);
					// The raster choice opens the map at once, with no download step.
					startMap();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			Log.d(tag, "home click");

			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(tag, "on Resume");

		final int sdk = android.os.Build.VERSION.SDK_INT;
		ActionBar actionbar = getSupportActionBar();
		final ColorsManager colorsManager = new ColorsManager(this);

		// Tints the support action bar with the title color each time the screen resumes, but only
		// when the bar exists.
		if (actionbar != null && sdk >= Build.VERSION_CODES.HONEYCOMB) {
			actionbar.setBackgroundDrawable(new ColorDrawable(colorsManager.getTitleColor()));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
