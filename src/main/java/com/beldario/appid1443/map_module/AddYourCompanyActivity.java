/*
 * Registers a company from a form holding a name and an email address. The click handler checks
 * fieldsEmpty first, then isValidEmail, and only then calls submit. submit reads the app id and
 * field values on the UI thread, and an AsyncTask sends them with the device language as form data
 * on a worker thread. onPostExecute then shows either a dialog whose OK finishes the activity or a
 * network error dialog that leaves the form open for another try.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.io.IOException;
import java.util.Locale;

public class AddYourCompanyActivity extends SubActivity {
	/**
	 * Prefix for the log lines written while the request is sent.
	 */
	final String tag = "AddYourCompanyActivity";
	EditText emailField;
	EditText nameField;
	
	public void setActionBarTitle() {
	}
	
	/**
	 * The OK listener is empty, so pressing it only dismisses the dialog and the form stays filled
	 * in.
	 */
	final void showNetworkError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.network_error));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Only this dialog finishes the activity; the error dialogs leave it open.
	 */
	final void showRegistered() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.you_are_registered_check_your_email));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
	
	final void submit() {
		Settings settings = new Settings();
		// The app id and field text are captured as finals here on the UI thread, because
		// doInBackground runs on a worker thread and must not read the views.
		final String appId = settings.getAppId(AddYourCompanyActivity.this);
		final String name = nameField.getText().toString();
		final String email = emailField.getText().toString();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return sendContactRequest(params);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}
			
			protected Boolean sendContactRequest(Void... params) {
				com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
				com.squareup.okhttp.FormEncodingBuilder formBuilder = new com.squareup.okhttp.FormEncodingBuilder();
		    	formBuilder = formBuilder.add("name", name);
		    	formBuilder = formBuilder.add("email", email);
		    	formBuilder = formBuilder.add("app_id", appId);
		    	// getLanguage yields the device language as a code such as "en".
		    	formBuilder = formBuilder.add("lang", Locale.getDefault().getLanguage());
		    	com.squareup.okhttp.RequestBody formBody = formBuilder.build();
				com.squareup.okhttp.Request.Builder requestBuilder = new com.squareup.okhttp.Request.Builder().url("http://api.maps.example/contactUs/api/contactSender");
				requestBuilder = requestBuilder.post(formBody);
				com.squareup.okhttp.Request request = requestBuilder.build();
				com.squareup.okhttp.Response response;
				// Any IOException on the way to a response is turned into false, which leads to
				// the network error dialog instead of a crash.
				try {
					response = client.newCall(request).execute();
					Log.d(tag, "response.message() = " + response.message());
					Log.d(tag, "response.body() = " + response.body());
					// This boolean becomes the task result: true shows the registered dialog,
					// false the network error dialog.
					return response.isSuccessful();
				} catch (IOException e) {
					return false;
				}
			}
			
			// Runs from onPostExecute, so it is on the UI thread and may show dialogs, unless the
			// screen was left or destroyed (rotated) meanwhile: a dialog on it would fail.
			protected void handleResult(Boolean result) {
				if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
					return;
				}
				if (result) {
					showRegistered();
				} else {
					showNetworkError();
				}
			}
			
		}.execute();
	}
	
	/**
	 * True when either field is exactly the empty string; text made only of spaces counts as
	 * filled in.
	 */
	final boolean fieldsEmpty() {
		return (emailField.getText().toString().equals("") || nameField.getText().toString().equals(""));
	}
	
	/**
	 * Checks only for an "@" anywhere in the text: "a@" passes, "example.com" fails.
	 */
	final boolean isValidEmail() {	
		return emailField.getText().toString().contains("@");
	}
	
	final void showAllFieldsRequired() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.all_fields_required));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	final void showInvalidEmail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Invalid email");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View text = inflater.inflate(R.layout.addyourcompany, null, false);
		// The form is inserted at index 0 of mDrawer, ahead of any views mDrawer already holds.
		mDrawer.addView(text, 0);
		easyTracker.send(MapBuilder.createEvent("add your company", "loads counter", "loads", null).build());
		ColorsManager colorsManager = new ColorsManager(this);
		// findViewById can find these fields only because the inflated form was added to mDrawer
		// just above.
		emailField = (EditText)findViewById(R.id.addyourcompany_edittext);
		nameField = (EditText)findViewById(R.id.addyourcompany_name_et);
		Button send = (Button)findViewById(R.id.addyourcompany_send);
		send.setBackgroundColor(colorsManager.getTitleColor());
	    send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptiness is checked first, so a blank email shows the all-fields message rather
				// than the invalid-email one.
				if (fieldsEmpty()) {
					showAllFieldsRequired();
					return;
				}
				if (!isValidEmail()) {
					showInvalidEmail();
					return;
				}
				easyTracker.send(MapBuilder.createEvent("add your company", "send press", emailField.getText().toString(), null).build());
				submit();
			}
		});
	}
	
}
