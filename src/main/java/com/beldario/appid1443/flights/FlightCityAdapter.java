/*
 * Feeds a list of city choices to an AdapterView: each row inflates the city chooser item layout
 * once, then reuses it and fills its title with the name and code stored in that row's map.
 */
package com.beldario.appid1443.flights;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;

import java.util.HashMap;

public class FlightCityAdapter extends BaseAdapter
{
	Context context;
	/**
	 * Read with get(position), which looks up by key, so rows resolve only when the keys run from
	 * 0 to size-1.
	 */
	SparseArray<HashMap<String,String>> cities;
	TextView cityTitleView;
	
	public FlightCityAdapter(Context context, SparseArray<HashMap<String,String>> cities2)
	{
		this.context = context;
		cities = cities2;
	}
	
	@Override
	public int getCount()
	{
		return cities.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null )
        {
        	convertView = mInflater.inflate(R.layout.flights_city_chooser_item, null);
        }
        cityTitleView = (TextView)convertView.findViewById(R.id.flight_country_chooser_item_title);
        // Shows the map's name and code as, for example, Paris (PAR).
        cityTitleView.setText((String)cities.get(position).get("name")+" ("+(String)cities.get(position).get("code")+")");
		return convertView;
	}
}
