/*
 * Shows the map settings screen as a ListView with one entry, the map-type label, whose rows come
 * from MapSettingsAdapter.
 */
package com.beldario.appid1443.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.SubActivity;

/**
 * Класс реализует функциональность активити управления настройками карты.
 */
public class MapSettingsActivity extends SubActivity {
	final String tag = "MapSettingsActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(tag, "onCreate");

		setContentView(R.layout.map_settings_activity);

		// This array is all the data the adapter gets, so one label gives one row.
		String[] choices = { getString(R.string.map_settings_type) };
		
		ListView mapSettingsLv = (ListView) findViewById(R.id.map_settings_lv);
		MapSettingsAdapter settingsAdapter = new MapSettingsAdapter(this, choices);
		mapSettingsLv.setAdapter(settingsAdapter);
	}

	@Override
	public void setActionBarTitle() {
	}
}
