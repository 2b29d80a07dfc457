/*
 * Gates entry to MainActivity behind a code typed into a text field. The button handler compares
 * the field's text with a fixed string. A match launches MainActivity; anything else shows an
 * error dialog from the shared builder, whose message and close button are set again before each
 * show.
 */
package com.beldario.appid1443.start;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;

public class SecurityStartActivity extends Activity {

	final String tag = "SecurityStartActivity";
	EditText passwordEditText;
	AlertDialog.Builder dialogBuilder;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Убираем ActionBar. */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().hide();

		setContentView(R.layout.security_start);

		/** Убираем ActionBar. */
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().hide();

		passwordEditText = (EditText) findViewById(R.id.security_start_editText);

		/** Диалог ошибки входа. */
		dialogBuilder = new AlertDialog.Builder(this);

		((Button) findViewById(R.id.security_start_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The comparison is exact, with no trimming, so surrounding spaces make it
						// fail; this activity does not call finish() after a match.
						if (passwordEditText.getText().toString()
								.equals("5555")) {
							Intent login_intent = new Intent(
									SecurityStartActivity.this,
									MainActivity.class);
							startActivity(login_intent);
						} else {
							dialogBuilder.setMessage(getResources().getString(R.string.security_start_error_enter));
							dialogBuilder.setPositiveButton("Закрыть",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

							// Each failed attempt creates and shows a new dialog from the same
							// builder, and its button only dismisses it.
							dialogBuilder.show();
						}
					}
				});
	}
}
