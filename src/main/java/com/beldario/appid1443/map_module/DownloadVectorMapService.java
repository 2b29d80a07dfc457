/*
 * Downloads a zipped vector map into the mobotex folder on external storage as a foreground
 * service, then extracts it beside the archive and deletes the zip. onStartCommand records the URL
 * and file name and posts what 6544 to a VectorServiceHandler on a HandlerThread; startDownload
 * runs downloadFile with the stored values. The transfer fills the first 90 percent of progress
 * through updateProgress, which refreshes notification 4165 and messages the activity when
 * isSuperMapActivityResumed is 1. After extraction, a final 100 is sent to the activity directly.
 * Any failure goes through stopDownload, which closes the shared streams, deletes the partial file
 * and stops the service.
 */
package com.beldario.appid1443.map_module;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.NotificationActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadVectorMapService extends Service {

	static InputStream inputStream;
	static OutputStream outputStream;
	String downloadUrl;
	private String fileName = "";
	Messenger replyMessenger;
	private Looper serviceLooper;
	private VectorServiceHandler handler;
	final Messenger messenger = new Messenger(
			new VectorServiceHandler(DownloadVectorMapService.this));
	boolean downloadFinished = false;
	boolean unzipFailed = false;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * A double because progress is scaled by 0.9. The value -1 marks that nothing has been
	 * reported yet, which the IOException handler uses to detect a failure before the first chunk.
	 */
	double lastProgress = -1;
	Logger logger = Helper.getMyLog(BaseMapActivity.class.getName());

	/**
	 * Half-up rounding. Example: roundTo(40.75, 1) scales to 407.5, the 0.5 fraction bumps it to
	 * 408.5, truncation gives 408, and the result is 40.8.
	 */
	private static double roundTo(double value, int decimalPlace) {
		// Не меньше одного знака после запятой
		double power_of_ten = 10;
		while (--decimalPlace > 0)
			power_of_ten *= 10.0;
		double d = power_of_ten * value;
		int i = (int) d;
		d = d - i >= 0.5 ? d + 1 : d;
		i = (int) d;
		d = (double) i / power_of_ten;
		return d;
	}

	private void updateProgress(double progress) {
		// Only a changed value reaches the notification and the activity, so each tenth of a
		// percent is sent at most once.
		if (progress != lastProgress) {
			// 1) Обновление прогресса в нотификейшн
			notificationBuilder.setProgress(100, (int) progress, false);
			notificationBuilder.setContentText(progress + "%");
			startForeground(4165, notificationBuilder.build());
			// 2) Обновление прогресса в активности
			MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
					this);
			int mapActivityVisible = myPreferencesManager
					.loadIntPreferences("isSuperMapActivityResumed");
			if (replyMessenger != null && mapActivityVisible == 1) {
				Bundle msgData = new Bundle();
				msgData.putInt("progress", (int) progress);
				// Создание и отсылка сообщения через мессенджер в активность,
				// для показа прогрессбара
				Message msg = Message.obtain(null, 4165);
				msg.setData(msgData);
				try {
					replyMessenger.send(msg);
				} catch (RemoteException e) {
					Log.d("DownloadMapService", "RemoteException");
					// A failed send to the activity aborts the transfer unless downloadFinished is
					// already set.
					if (!downloadFinished)
						stopDownload();
				}
			}
		}
		lastProgress = progress;
	}

	/**
	 * Directory entries become directories. File entries get their parent created first, then are
	 * written to the resolved path. Every path goes through resolveEntryFile, so an entry outside
	 * outPath throws IOException and ends extraction.
	 */
	private void extractEntry(ZipFile zipFile, ZipEntry entry, String outPath)
			throws IOException {
		if (entry.isDirectory()) {
			File dir = resolveEntryFile(outPath, entry);
			if (!dir.exists()) {
				makeDirectory(dir);
			}
		} else {
			File outFile = resolveEntryFile(outPath, entry);
			if (!outFile.getParentFile().exists()) {
				makeDirectory(outFile.getParentFile());
			}
			Log.d("DownloadMapService", "Extracting: " + entry);
			BufferedInputStream bufIS = new BufferedInputStream(
					zipFile.getInputStream(entry));
			BufferedOutputStream bufOS = new BufferedOutputStream(
					new FileOutputStream(outFile));
			try {
				org.apache.commons.io.IOUtils.copy(bufIS, bufOS);
			} finally {
				bufOS.close();
				bufIS.close();
			}
		}
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the check. With base
	 * /sdcard/mobotex, entry ../x resolves to /sdcard/x and is rejected. The separator is appended
	 * so a sibling such as /sdcard/mobotex2/a is not taken for a child; the base itself is
	 * allowed.
	 */
	private static File resolveEntryFile(String outPath, ZipEntry entry)
			throws IOException {
		File base = new File(outPath).getCanonicalFile();
		File target = new File(base, entry.getName()).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry is outside of the target dir: "
					+ entry.getName());
		}
		return target;
	}

	final void stopDownload() {
		try {
			// Each existing stream is closed, which releases the file before it is deleted below.
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("DownloadMapService", "Удалим недозакаченный файл");
		// Удаляем недозакаченный файл
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/mobotex/" + fileName);
		boolean deleted = f.delete();

		stopForeground(true);
		stopSelf();

		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
				this);
		int mapActivityVisible = myPreferencesManager
				.loadIntPreferences("isSuperMapActivityResumed");
		// Message 1236 goes out only while the activity is marked as resumed, and a send failure
		// is ignored.
		if (mapActivityVisible == 1) {
			Message msg = Message.obtain(null, 1236);
			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}

		// Reset so the next download's first value is not skipped as a duplicate.
		lastProgress = -1;
	}

	private void makeDirectory(File dir) {
		Log.d("DownloadMapService", "Creating dir " + dir.getName());
		// A false result from mkdirs becomes a RuntimeException, which unzipFile catches, ending
		// extraction at that entry.
		if (!dir.mkdirs()) {
			throw new RuntimeException("Can not create dir " + dir);
		}
	}

	public void startDownload() {
		downloadFile(downloadUrl, fileName);
	}

	public void unzipFile(File file) {
		String outputDir;

		// Entries are extracted into the folder that holds the archive, which for downloadFile is
		// the mobotex folder.
		outputDir = file.getParent();
		unzipFailed = false;
		ZipFile zipFolder = null;
		try {
			Log.d("DownloadMapService", "zipFile= " + file);
			zipFolder = new ZipFile(file);
			Log.d("DownloadMapService", "zipFolder= " + zipFolder.getName());
			Enumeration<? extends ZipEntry> enumeration = zipFolder.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				extractEntry(zipFolder, zipEntry, outputDir);
			}
		} catch (IOException e) {
			unzipFailed = true;
			logger.log(Level.SEVERE, "IOException", e);
		} catch (Exception e) {
			unzipFailed = true;
			logger.log(Level.SEVERE, "Exception", e);
		} finally {
			if (zipFolder != null) {
				try {
					zipFolder.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IOException", e);
				}
			}
		}
	}

	public void downloadFile(String downloadUrl, String filename) {
		// Нотификейшн прогресса
		Intent notificationIntent = new Intent(this,
				NotificationActivity.class);
		// Unlike the raster service, this notification intent carries map_trigger set to
		// offline_map.
		notificationIntent.putExtra("map_trigger", "offline_map");
		PendingIntent downloadProggressIntent = PendingIntent.getActivity(
				getBaseContext(), 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(getString(R.string.default_download_going))
				.setContentText(getText(R.string.default_download_prepare))
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(downloadProggressIntent);
		startForeground(4165, notificationBuilder.build());

		Messenger mMessenger = null;

		mMessenger = new Messenger(messenger.getBinder());
		byte data[] = new byte[1024 * 10];
		long total = 0;
		int count;
		double progress = 0;
		downloadFinished = false;
		try {
			URL url = new URL(downloadUrl);
			URLConnection conection = url.openConnection();
			conection.connect(); // this will be useful so that you can show a
									// typical 0-100% progress bar

			int fileLength = conection.getContentLength();

			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/mobotex");
			if (!folder.isDirectory())
				folder.mkdir();

			inputStream = new BufferedInputStream(conection.getInputStream());
			outputStream = new FileOutputStream(
					Environment.getExternalStorageDirectory() + "/mobotex/"
							+ filename);

			while ((count = inputStream.read(data)) != -1) {
				total += count;
				if (fileLength > 0) {
					// Example: 5,000,000 of 10,000,000 bytes gives 50, which becomes 45.0 after
					// scaling and rounding.
					progress = total * 100.0 / fileLength;
					// пропорционально делаем 90, а остальные 10% осталось на
					// разархивирование
					progress = progress * 0.9;
					progress = roundTo(progress, 1);
					updateProgress(progress);
				}
				outputStream.write(data, 0, count);
			}

			// This only logs; a short transfer still proceeds to extraction.
			if (progress != 90)
				Log.d("DownloadMapService", "Загрузка НЕ окончена. Progress= "
						+ progress);
			else
				Log.d("DownloadMapService", "Загрузка окончена");

			outputStream.flush();
			outputStream.close();
			inputStream.close();
			Log.d("DownloadMapService", "Соединения закрыты");
			// Разархивирование
			File fileZip = new File(Environment.getExternalStorageDirectory()
					+ "/mobotex/" + filename);
			unzipFile(fileZip);
			if (unzipFailed) {
				stopDownload();
				return;
			}
			// The zip is deleted after unzipFile extracted every entry.
			fileZip.delete();
			// Set before the final send so that a failure of that send does not trigger
			// stopDownload.
			downloadFinished = true;
			Bundle msgData = new Bundle();
			msgData.putInt("progress", 100);
			Message msg = Message.obtain(null, 4165);
			msg.setData(msgData);
			// The 100 goes straight to replyMessenger, bypassing updateProgress and its
			// resumed-activity check, so the notification stays at the last scaled value. A send
			// failure lands in the RemoteException handlers below.
			replyMessenger.send(msg);

		} catch (IOException e) {
			Log.d("DownloadMapService", "IOException");
			Log.d("DownloadMapService", "last progress= " + lastProgress);
			MyPreferencesManager myPreferencesManager = new MyPreferencesManager(
					this);
			int mapActivityVisible = myPreferencesManager
					.loadIntPreferences("isSuperMapActivityResumed");
			if (lastProgress == -1 && mapActivityVisible == 1) {
				Message msg = Message.obtain(null, 1154);
				try {
					replyMessenger.send(msg);
				} catch (RemoteException e1) {
					logger.log(Level.SEVERE, "RemoteException", e1);
				}
			}
			if (!downloadFinished)
				stopDownload();
		} catch (DeadObjectException e) {
			Log.d("DownloadMapService", "DeadObjectException");
			if (!downloadFinished)
				stopDownload();
		} catch (RemoteException e) {
			Log.d("DownloadMapService", "RemoteException");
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
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also lower its
		// priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		// Unlike the raster service, there is no extra setPriority call, so only the Process
		// priority passed above applies.
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		handler = new VectorServiceHandler(DownloadVectorMapService.this,
				serviceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Вызывается каждый раз, когда запускают сервис
		if (intent.getExtras() != null) {
			String url = intent.getData().toString();
			fileName = intent.getStringExtra("filename");
			Log.d("DownloadMapService", url);
			Log.d("DownloadMapService", fileName);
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
		Log.d("DownloadMapService", "onDestroy");
		serviceLooper.quit();
	}

}
