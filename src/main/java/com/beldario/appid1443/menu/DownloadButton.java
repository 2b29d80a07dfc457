package com.beldario.appid1443.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.MapOsmDroidFragment;
import com.beldario.appid1443.preferences.SettingsActivity;

import java.io.File;

/**
 * Button whose click action depends on the type set by setType: "delete", "startDownload" or
 * "cancel".
 */
public class DownloadButton extends Button {
	final String logTag = "DownloadButton";

	public DownloadButton(Context context) {
		super(context);
	}

	public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	String type;

	/**
	 * This method sets click action
	 * 
	 * @param activity
	 *            Activity that calls this method
	 * @param owner
	 *            Object that owns the button
	 * @param file
	 *            Map file or folder that is removed on delete
	 * @param easyTracker
	 *            Tracker for the download event
	 * @param startDownload
	 *            Selects which download of the settings screen is handled
	 */
	public void setClickAction(final Activity activity, final Object owner, final File file,
			final EasyTracker easyTracker, final boolean startDownload) {
		setOnClickListener(new View.OnClickListener() {
			// Owner references are kept in fields since the owner type
			// varies
			MapOsmDroidFragment mapFragment;
			SettingsActivity settingsActivity;
			BaseMapActivity mapActivity;

			// The owner is cast on every click; it is checked first, and the activity is used only
			// when the owner is neither a MapOsmDroidFragment nor a SettingsActivity.
			@Override
			public void onClick(View v) {
				// Cast an object to correct type
				if (owner instanceof MapOsmDroidFragment)
					mapFragment = (MapOsmDroidFragment) owner;
				else if (owner instanceof SettingsActivity)
					settingsActivity = (SettingsActivity) owner;
				else if (activity instanceof BaseMapActivity)
					mapActivity = (BaseMapActivity) activity;

				// setType must be called before the first click, since type is null until then.
				if (type.equals("delete")) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					final ProgressBar bar = new ProgressBar(activity);
					// 8 is View.GONE; the spinner stays hidden until deletion is confirmed.
					bar.setVisibility(8);
					final String message = activity.getString(R.string.map_delete_offline_map);
					alertDialog.setMessage(message);
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 0 is View.VISIBLE.
							bar.setVisibility(0);
							deleteRecursively(file);
							// Refresh the download state shown by the owner
							if (mapFragment != null)
								mapFragment.updateDownloadState();
							else if (settingsActivity != null) {
								// For SettingsActivity the startDownload flag picks between the
								// main and the secondary download views.
								if (startDownload)
									settingsActivity.updateVectorButton();
								else
									settingsActivity.updateFileButton();
							} else if (mapActivity != null)
								mapActivity.updateOfflineStatus();
						}
					});
					alertDialog.setView(bar);
					alertDialog.setNegativeButton(activity.getString(R.string.default_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					alertDialog.show();
				} else if (type.equals("startDownload"))
				{
					// Track that user use "Start downloading" button
					if (mapFragment != null) {
						// Only the MapOsmDroidFragment path sends the tracking event.
						easyTracker.send(MapBuilder.createEvent("map", "raster", "start download", null).build());
						mapFragment.startDownload();
					} else if (settingsActivity != null) {
						if (startDownload)
							settingsActivity.startVectorDownload();
						else
							settingsActivity.startFileDownload();
					} else if (mapActivity != null) {
						mapActivity.startDownload();
					}
				} else if (type.equals("cancel"))
				{
					// MapOsmDroidFragment always stops download 1; SettingsActivity stops 0 for the main
					// download and 1 for the secondary one.
					if (mapFragment != null)
						mapFragment.downloadHelper.stopDownload(1);
					else if (settingsActivity != null) {
						if (startDownload)
							settingsActivity.downloadHelper.stopDownload(0);
						else
							settingsActivity.downloadHelper.stopDownload(1);
					} else if (mapActivity != null)
						mapActivity.stopDownload();
					if (mapFragment != null)
						mapFragment.updateDownloadState();
					else if (settingsActivity != null) {
						// Refresh the download state shown by the owner
						if (startDownload)
							settingsActivity.updateVectorButton();
						else
							settingsActivity.updateFileButton();
					} else if (mapActivity != null)
						mapActivity.updateOfflineStatus();
				}
			}
		});
	}

	/**
	 * This method removes all files and subfolders of map folder including
	 * itself
	 * 
	 * @param fileOrDirectory
	 *            Directory that will be processed
	 */
	void deleteRecursively(File fileOrDirectory) {
		// Children are removed first because a directory is deleted only once it is empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);
		fileOrDirectory.delete();
	}

	/**
	 * Any type other than "startDownload" or "cancel" gets the delete label; percents is shown
	 * only on cancel.
	 */
	public void setType(String type, int percents) {
		this.type = type;
		Log.d(logTag, "setType= " + this.type);
		if (this.type.equals("startDownload"))
			setText(getResources().getString(R.string.default_download));
		else if (this.type.equals("cancel"))
			setText(getResources().getString(R.string.default_cancel) + " (" + percents + "%)");
		else
			setText(getResources().getString(R.string.default_delete));
	}

	public void setBackGround(int color) {
		ColorDrawable colorDrawable = new ColorDrawable(color);
		ColorDrawable pressedDrawable = new ColorDrawable(getResources().getColor(R.color.LightBlue));
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(StateSet.WILD_CARD, colorDrawable);
		// setBackground exists from API 16; older versions need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(stateListDrawable);
		else
			setBackgroundDrawable(stateListDrawable);
	}
}
