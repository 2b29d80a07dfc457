/*
 * Handles DownloadManager broadcasts for the database download started by StartActivity. On
 * completion it looks up the download whose id DownloadHelper returns from getEnqueue(2) and reads
 * its status. On success it starts CopyDatabaseService with the stored hash and unregisters
 * itself. On failure it reports the reason code and, when its host is a StartActivity, unregisters
 * and falls back to checkDatabase. In both cases it clears the activity's receiver field so later
 * cleanup skips it, and other statuses leave it registered.
 */
package com.beldario.appid1443.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.logging.Logger;

public class StartDownloadReceiver extends BroadcastReceiver {
	
	final String logTag = "StartDownloadReceiver";
	Activity activity;
	DownloadHelper downloadHelper;
	EasyTracker analytics;
	MyPreferencesManager preferences;
	/**
	 * Empty until setNewHash; it is sent to the copy service as the "newHash" extra.
	 */
	String hash;
	
	Logger logger = Helper.getMyLog(StartDownloadReceiver.class.getName());
	
	public StartDownloadReceiver(EasyTracker analytics2, Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferences) {
		super();
		this.hash = "";
		this.analytics = analytics2;
		this.downloadHelper = downloadHelper;
		this.preferences = preferences;
		this.activity = activity;
	}

	/**
	 * Only the hash is set here; the activity, helper, preferences and analytics stay null.
	 */
	public StartDownloadReceiver() {
		super();
		this.hash = "";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// проверка на успешную загрузку
		String action = intent.getAction();
		
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			analytics.send(MapBuilder.createEvent("start", "db updater", "finish download action is COMPLETE", null).build());
			// смотрим на статус
			Cursor cursor = queryDownloadStatus();
			// A cursor with no rows sends "cursor is null" and leaves the receiver registered.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);

				if (DownloadManager.STATUS_SUCCESSFUL == status) {
					Log.d(logTag, "Все успешно скачали");

					analytics.send(MapBuilder.createEvent("start", "db updater", "finish download success", null).build());
					startCopyService();
					// The service is started before unregistering, using the activity as context.
					activity.unregisterReceiver(this);
					if (activity instanceof StartActivity)
						((StartActivity)activity).downloadReceiver = null;
				} else if (DownloadManager.STATUS_FAILED == status) {
					reportDownloadError(cursor, columnIndex);
					
				}
			} else {
				analytics.send(MapBuilder.createEvent("start", "db updater", "cursor is null", null).build());
			}
			cursor.close();
		}
		// A notification click is only logged.
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Log.d(logTag, "ACTION_NOTIFICATION_CLICKED");
		}
	}
	
	/**
	 * Запуск сервиса для копирования БД
	 */
	private void startCopyService() {
		Intent intent = new Intent(activity, CopyDatabaseService.class);
		intent.putExtra("newHash", hash);
		activity.startService(intent);								
	}
	
	private void reportDownloadError(Cursor cursor, int columnIndex) {
		// ошибка загрузки
		analytics.send(MapBuilder.createEvent("start", "db updater", "finish download with error", null).build());
		
		analytics.send(MapBuilder.createEvent("start", "db updater", "finish download with error="+cursor.getInt(columnIndex)+", device name= " + Build.MODEL + "(" + 
    	    	Build.MANUFACTURER + Build.PRODUCT+")", null).build());
		
		//проверяем, есть ли БД локально
		if (activity instanceof StartActivity) {
			activity.unregisterReceiver(this);
			((StartActivity)activity).downloadReceiver = null;
			((StartActivity)activity).checkDatabase();
		}
	}	
	
	private Cursor queryDownloadStatus() {
		DownloadManager.Query q = new DownloadManager.Query();
		long downloadId = this.downloadHelper
				.getEnqueue(2);

		// The query is limited to this one id, so the cursor has at most one row.
		q.setFilterById(downloadId);
		Cursor cursor = downloadHelper.getDownloadManager()
				.query(q);
		return cursor;
	}

	public void setNewHash(String pendingHash) {
		this.hash = pendingHash;
		
	}
}
