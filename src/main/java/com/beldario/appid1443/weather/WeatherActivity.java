/*
 * Reads the "maxTemps" and "minTemps" string arrays from the intent, pairs them by index into
 * DailyTemperature objects, and lists them through a WeatherAdapter, one row per day.
 */
package com.beldario.appid1443.weather;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.SubActivity;

import java.util.ArrayList;

public class WeatherActivity extends SubActivity {

	ArrayList<DailyTemperature> temperatures = new ArrayList<DailyTemperature>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);

		// Expects the intent to carry extras, since getExtras() is dereferenced at once.
		String[] maxTemps = getIntent().getExtras().getStringArray("maxTemps");
		String[] minTemps = getIntent().getExtras().getStringArray("minTemps");

		// If either array is missing, the list view gets no adapter and stays empty.
		if (maxTemps != null && minTemps != null) {

			// The count comes from maxTemps, so minTemps must be at least as long or indexing
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < maxTemps.length; i++) {

				DailyTemperature dailyTemperature = new DailyTemperature(maxTemps[i],
						minTemps[i]);

				temperatures.add(dailyTemperature);

            }

			ListView listView = (ListView) findViewById(R.id.listView);
			WeatherAdapter adapter = new WeatherAdapter(this, temperatures);
			listView.setAdapter(adapter);

		}

	}

	/**
	 * Left empty, so this screen sets no title of its own.
	 */
	@Override
	public void setActionBarTitle() {

	}

}
