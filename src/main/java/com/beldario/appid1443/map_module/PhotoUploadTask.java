/*
 * Uploads one photo as a multipart POST to the URL given to execute, while a dialog shows a
 * horizontal progress bar. doInBackground sends the file as image/jpeg together with a type field
 * of photo and the server id. It returns 0 on success and 1 on an encoding or IO error. A progress
 * listener turns bytes sent into percent updates, and a watchdog thread aborts the request if it
 * has not finished after 15 seconds. onPostExecute closes the dialog, logs a success or error
 * event and notifies the owning ContactPageActivity.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.beldario.appid1443.helper.CustomMultipartEntity;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.map_module.contact_page.ContactPageActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class PhotoUploadTask extends AsyncTask<String, Integer, Integer> {
	ProgressBar progressBar;
	AlertDialog progressDialog;
	String photoPath = "", extra="";
	Logger logger = Helper.getMyLog(PhotoUploadTask.class.getName());
	String serverId;
	Activity activity;
	EasyTracker tracker;
	HttpPost request;
	/**
	 * Set in onPostExecute and read by the watchdog thread to decide whether to abort.
	 */
	boolean uploadDone;

	/**
	 * activity must be a ContactPageActivity, because onPostExecute casts it to call
	 * onPhotoUploaded.
	 */
	public PhotoUploadTask(Activity activity, String serverId, String photoPath, String extra) {
		this.photoPath = photoPath;
		this.extra = extra;
		this.serverId = serverId;
		this.activity = activity;
		tracker = EasyTracker.getInstance(this.activity);
	}

	@Override
	protected void onPreExecute() {
		// begin upload - show progress
		tracker.send(MapBuilder.createEvent("contact page", "photo", "start upload", null).build());
		progressDialog = new AlertDialog.Builder(activity).create();
		progressBar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleHorizontal);
		progressDialog.setMessage("Uploading...");
		progressDialog.setView(progressBar);
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Send POST request to the given URL
		logger.info("Start upload photo for serverId= " + serverId);
		HttpClient mHttpClient = new DefaultHttpClient();
		mHttpClient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// Socket read and connect timeouts are 2000 ms each; the watchdog adds a 15 s cap on the
		// whole request.
		mHttpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 2000);
		mHttpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
		mHttpClient.getParams().setParameter(
				CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

		// params[0] is the upload URL, so execute needs at least one string.
		request = new HttpPost(params[0]);
		final File file = new File(photoPath);
		CustomMultipartEntity mutipartEntity = new CustomMultipartEntity(
				new UploadProgressListener(this, file));
		mutipartEntity.addPart("image", new org.apache.http.entity.mime.content.FileBody(file, "image/jpeg"));
		// If a StringBody throws, the client is shut down and 1 is returned before any request is
		// sent.
		try {
			mutipartEntity.addPart("type", new org.apache.http.entity.mime.content.StringBody("photo"));
			mutipartEntity.addPart("server_id", new org.apache.http.entity.mime.content.StringBody(serverId));
		} catch (UnsupportedEncodingException e1) {
			logger.log(Level.SEVERE, "UnsupportedEncodingException", e1);
			mHttpClient.getConnectionManager().shutdown();
			return 1;
		}
		request.setEntity(mutipartEntity);
		logger.info("Executing request to server "
				+ request.getRequestLine());
		
		
		
		// The watchdog starts just before execute, so its 15 seconds cover sending the request and
		// reading the response.
		Thread timer = new UploadTimeoutThread(this);

		timer.start();		
		
		try {
			HttpResponse response = mHttpClient.execute(request);
			HttpEntity resultEntity = response.getEntity();
		
			// Read data from entity
			HttpEntity entity = new BufferedHttpEntity(resultEntity);
			InputStream content = entity.getContent();
			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(content));
			String data = "";
			StringBuilder builder = new StringBuilder();
			while ((data = buffer.readLine()) != null) {
				builder.append(data + "\n");
			}
			content.close();
			String jsonFromServer = builder.toString();
			logger.info("Upload result = " + jsonFromServer);

		} catch (IOException e) {
			// An abort by the watchdog also ends up here as an IOException, so that case returns
			// 1.
			logger.log(Level.SEVERE, "IOException", e);
			return 1;
		} finally {
			// Runs on both success and IO error, releasing the client's connections.
			mHttpClient.getConnectionManager().shutdown();
		}
		
		return 0;
	}

	// lets the progress listener publish progress from outside the task
	void publishUploadProgress(Integer... values) {
		publishProgress(values);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Only the first value is used. It is a percentage, which fits the bar's default maximum
		// of 100.
		progressBar.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Set before the dialog closes, so a later watchdog check sees the request as finished and
		// does not abort it.
		uploadDone = true;
		progressDialog.cancel(); // hide progressDialog if completed
		if (result == 1) { // Error
			tracker.send(MapBuilder.createEvent("contact page", "photo", "upload error", null)
					.build());
			logger.info("Error upload photo");
		} else {
			tracker.send(MapBuilder.createEvent("contact page", "photo", "end upload success", null)
					.build());
		}
		((ContactPageActivity) activity).onPhotoUploaded();
	}

	// reports the photo upload progress to the task
	static class UploadProgressListener implements
			CustomMultipartEntity.ProgressListener {
		final PhotoUploadTask task;
		final File file;

		UploadProgressListener(PhotoUploadTask task, File file) {
			this.task = task;
			this.file = file;
		}

		@Override
		public void transferred(long num) {
			// Percent is bytes sent divided by file length, times 100, cut to an int; for example,
			// 350000 of 1000000 bytes gives 35.
			task.publishUploadProgress(new Integer[] { (int) ((num / (float) file
					.length()) * 100F) });
		}
	}

	/**
	 * Watchdog thread that sleeps 15000 ms, then aborts the task's request unless uploadDone is
	 * set. The check sits in finally, so an interrupted sleep still reaches it, only sooner.
	 */
	static class UploadTimeoutThread extends Thread
	{

		public void run()
		{
			try
			{
				sleep(15000L);
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
			finally
			{
				// abort the request if the upload has not finished after 15 seconds
				if (!task.uploadDone)
					task.request.abort();
			}
		}

		UploadTimeoutThread(PhotoUploadTask task)
		{
			this.task = task;
		}

		final PhotoUploadTask task;
	}
}
