/*
 * Downloads a raster map file from a URL into the mobotex folder on external storage while running
 * as a foreground service with a progress notification. onStartCommand stores the URL and file
 * name and posts a message with what 6544 to a RastrServiceHandler on a low-priority
 * HandlerThread; startDownload then runs downloadFile with those stored values. Each chunk read
 * updates progress through updateProgress, which refreshes the notification and, when the
 * preference isSuperMapActivityResumed is 1, messages the activity through replyMessenger. On
 * failure, stopDownload closes the shared streams, deletes the partial file and stops the service.
 */
package com.beldario.appid1443.map_module;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.NotificationActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class DownloadRastrMapService extends Service {

	/**
	 * Static so that stopDownload can close the streams that downloadFile opened; stopDownload
	 * closes each one that is non-null.
	 */
	static InputStream inputStream;
	static OutputStream outputStream;
	String downloadUrl;
	private String fileName = "";
	Messenger replyMessenger;
	private Looper serviceLooper;
	private RastrServiceHandler handler;
	/**
	 * This is the binder returned by onBind, so bound clients' messages reach this
	 * RastrServiceHandler. It is a different handler from the one built on the worker looper in
	 * onCreate.
	 */
	final Messenger messenger = new Messenger(
			new RastrServiceHandler(DownloadRastrMapService.this));
	boolean downloadFinished = false;
	static FileHandler logFileHandler;
	private static Logger logger = Logger
			.getLogger(DownloadRastrMapService.class.getName());
	NotificationCompat.Builder notificationBuilder;
	int contentLength;
	long lastBytes = 0;
	/**
	 * -1 means no progress has been reported yet. downloadFile's IOException handler checks it to
	 * spot a failure before the first chunk, and stopDownload restores it.
	 */
	float lastProgress = -1;
	String logPath = "/mobotex/log.txt";

	/**
	 * Rounds half up by adding 1 before truncating to an int. A decimalPlace of 1 or less still
	 * gives one decimal, and each extra place multiplies the scale by 10. Example: roundTo(37.46f,
	 * 1) gives d = 374.6; the 0.6 fraction pushes it to 375.6, truncation yields 375, and the
	 * result is 37.5.
	 */
	private static float roundTo(float value, int decimalPlace) {
		// Не меньше одного знака после запятой
		float power_of_ten = 10;
		while (--decimalPlace > 0)
			power_of_ten *= 10.0;
		float d = power_of_ten * value;
		int i = (int) d;
		d = d - i >= 0.5 ? d + 1 : d;
		i = (int) d;
		d = (float) i / (float) power_of_ten;
		return d;
	}

	private void updateProgress(float progress) {
		// Repeated values are skipped, and progress is rounded to tenths, so each new tenth of a
		// percent is sent at most once.
		if (progress != lastProgress) {
			notificationBuilder.setProgress(100, (int) progress, false);
			notificationBuilder.setContentText(progress + "%");
			// Reposting with the same id 8344 used in downloadFile replaces the foreground
			// notification instead of adding another.
			startForeground(8344, notificationBuilder.build());
			MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
					this);
			int mapActivityVisible = myPreferencesManager
					.loadIntPreferences("isSuperMapActivityResumed");
			if (replyMessenger != null && mapActivityVisible == 1) {
				Bundle msgData = new Bundle();
				msgData.putInt("progress", (int) progress);
				// Создание и отсылка сообщения через мессенджер в активность,
				// для показа прогрессбара
				Message msg = Message.obtain(null, 8344);
				msg.setData(msgData);
				try {
					replyMessenger.send(msg);
				} catch (RemoteException e) {
					logger.log(Level.SEVERE, "RemoteException", e);
					// A failed send during the transfer aborts the whole download; once
					// downloadFinished is set, the completed file is kept.
					if (!downloadFinished)
						stopDownload();
				}
			}
		}
		lastProgress = progress;
	}

	final void stopDownload() {
		logger.info("Stop download");
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException", e);
		}
		logger.info("Delete temp file");
		// Удаляем недозакаченный файл
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/mobotex/" + fileName);
		// The delete result is ignored, so a missing file is not treated as an error.
		boolean deleted = f.delete();

		stopForeground(true);
		stopSelf();

		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
				this);
		int mapActivityVisible = myPreferencesManager
				.loadIntPreferences("isSuperMapActivityResumed");
		if (mapActivityVisible == 1) {
			Message msg = Message.obtain(null, 8747);
			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				logger.log(Level.SEVERE, "RemoteException", e);
			}
		}

		// Reset so that a later download starts from the no-progress sentinel and its first value
		// is not suppressed as a duplicate.
		lastProgress = -1;
	}

	public void startDownload() {
		downloadFile(downloadUrl, fileName);
	}

	public void downloadFile(String downloadUrl, String filename) {
		downloadFinished = false;

		Intent notificationIntent = new Intent(this,
				NotificationActivity.class);
		// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier download.
		PendingIntent downloadProggressIntent = PendingIntent.getActivity(
				getBaseContext(), 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(getString(R.string.default_download_going))
				.setContentText(getText(R.string.default_download_prepare))
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(downloadProggressIntent);
		startForeground(8344, notificationBuilder.build());

		Messenger mMessenger = null;

		mMessenger = new Messenger(messenger.getBinder());
		byte data[] = new byte[1024 * 10];
		long total = 0;
		int count;
		try {
			URL url = new URL(downloadUrl);
			URLConnection conection = url.openConnection();
			// This connection supplies the content length, and the bytes are read from its
			// input stream below.
			conection.connect(); // this will be useful so that you can show a
									// typical 0-100% progress bar

			contentLength = conection.getContentLength();

			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/mobotex");
			if (!folder.isDirectory())
				folder.mkdir();

			inputStream = new BufferedInputStream(conection.getInputStream());
			outputStream = new FileOutputStream(
					Environment.getExternalStorageDirectory() + "/mobotex/"
							+ filename);

			float progress = 0;
			logger.info("Start download raster map");
			while ((count = inputStream.read(data)) != -1) {
				total += count;
				if (contentLength > 0) {
					// Percentage of bytes received so far. For example, 10,240 bytes of a
					// 2,048,000-byte file gives 0.5, which roundTo keeps as 0.5.
					progress = total * 100.0F / contentLength;
					progress = roundTo(progress, 1);
					updateProgress(progress);
				}
				outputStream.write(data, 0, count);

			}
			
			// This check only logs; a short download still continues to the completion steps
			// below.
			if (progress != 100)
				logger.info("Download error at progress = " + progress);
			else
				logger.info("Download finished successfully");
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			// Set before the final updateProgress so that a RemoteException there does not call
			// stopDownload and delete the finished file.
			downloadFinished = true;

			// If the loop already reported exactly 100, updateProgress sees no change and sends
			// nothing more.
			updateProgress(100);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException", e);
			MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
					this);
			int mapActivityVisible = myPreferencesManager
					.loadIntPreferences("isSuperMapActivityResumed");
			// Message 6484 goes out only when the failure came before any progress was reported
			// and the activity is marked as resumed.
			if (lastProgress == -1 && mapActivityVisible == 1) {
				Message msg = Message.obtain(null, 6484);
				try {
					replyMessenger.send(msg);
				} catch (RemoteException e1) {
				}
			}
			if (!downloadFinished)
				stopDownload();

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		try {
			// Allows up to 1,000,000 bytes in a single log file. If opening it fails, the error is
			// only logged and the service keeps running.
			logFileHandler = new FileHandler(
					Environment.getExternalStorageDirectory() + logPath,
					1000000, 1);
			SimpleFormatter simpleFormatter = new SimpleFormatter();
			logFileHandler.setFormatter(simpleFormatter);
			logger.addHandler(logFileHandler);
		} catch (SecurityException e) {
			logger.log(Level.SEVERE, "SecurityException", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException", e);
		}

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also lower its
		// priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		// Lowers the Java thread priority on top of the Process priority passed above.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		handler = new RastrServiceHandler(DownloadRastrMapService.this,
				serviceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Вызывается каждый раз, когда запускают сервис
		if (intent.getExtras() != null) {
			String url = intent.getData().toString();
			fileName = intent.getStringExtra("filename");
			downloadUrl = url;
		}

		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.what = 6544;
		handler.sendMessage(msg);

		// If we get killed, after returning from here, don't restart
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (serviceLooper != null)
			serviceLooper.quit();
		if (logFileHandler != null) {
			logger.removeHandler(logFileHandler);
			logFileHandler.close();
		}
	}

}
