/*
 * Collects an app id typed by the user and hands control to StartActivity. On the button press,
 * the field's current text is stored in preferences under APP_ID and StartActivity is launched.
 * The action bar is hidden before the layout is set on Ice Cream Sandwich and later, and only
 * after it on Honeycomb.
 */
package com.beldario.appid1443.start;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

public class EnterAppIdActivity extends Activity {

	final String tag = "EnterAppIdActivity";
	EditText appIdEditText;
	AlertDialog.Builder dialogBuilder;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Убираем ActionBar. */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().hide();

		setContentView(R.layout.enter_app_id);

		/** Убираем ActionBar. */
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().hide();

		appIdEditText = (EditText) findViewById(R.id.enter_app_id_editText);

		dialogBuilder = new AlertDialog.Builder(this);

		((Button) findViewById(R.id.enter_app_id_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						/** Сохраняем app_id. */
						MyPreferencesManager preferences = new MyPreferencesManager(
								EnterAppIdActivity.this);
						// The text is saved as typed, with no trimming or check, so an empty field
						// stores an empty id; this activity does not call finish() after launching
						// StartActivity.
						preferences.saveStringPreferences("APP_ID",
								appIdEditText.getText().toString());

						Intent login_intent = new Intent(
								EnterAppIdActivity.this, StartActivity.class);
						startActivity(login_intent);
					}
				});
	}
}
