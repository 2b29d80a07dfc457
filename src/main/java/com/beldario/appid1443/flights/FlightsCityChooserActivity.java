package com.beldario.appid1443.flights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldario.appid1443.database.FlightsCities;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

/**
 * Lists the airports of the main database and returns the picked one as "city_name" and
 * "city_code".
 */
public class FlightsCityChooserActivity extends Activity
{
	FlightsCities citiesTable;
	SparseArray<HashMap<String,String>> cities;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);

		citiesTable = new FlightsCities(this, new Settings().getDbFileName(this));
		showCities();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				data.putExtra("city_name", cities.get(position).get("name"));
				data.putExtra("city_code", cities.get(position).get("code"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Shows the airports by name.
	 */
	void showCities()
	{
		if (!citiesTable.isTableExists())
		{
			cities = new SparseArray<HashMap<String,String>>();
		}
		else
		{
			cities = citiesTable.select(new String[]{"name", "code"}, "name");
		}
		listView.setAdapter(new FlightCityAdapter(this, cities));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		citiesTable.closeDatabase();
	}
}
