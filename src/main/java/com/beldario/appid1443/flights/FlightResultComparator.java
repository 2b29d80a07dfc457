/*
 * Orders result maps by one numeric field chosen at construction, for use with a sort that takes a
 * Comparator. Both values are parsed as doubles after any decimal comma is turned into a point,
 * and the result is -1, 0 or 1 for ascending order.
 */
package com.beldario.appid1443.flights;

import android.util.Log;

import java.util.Comparator;
import java.util.Map;

class FlightResultComparator implements Comparator<Object> {
	private final String sortKey;
	final FlightsResultActivity activity;

	public FlightResultComparator(FlightsResultActivity activity, String sortKey) {
		this.activity = activity;
		this.sortKey = sortKey;
	}

	// Empty values count as 0, unparseable ones as 1000000
	public int compareNumericValue(final Map<String,String> one, final Map<String,String> another)
	{
		double oneDouble = (double)0;
		double anotherDouble = (double)0;
		if((one.get(sortKey)==null)||(one.get(sortKey).equals("")))
		{
			oneDouble = (double)0;
		}
		else
		{
			try
			{
				// A comma decimal separator is accepted: 12,5 is read as 12.5.
				String current = one.get(sortKey).replace(",", ".");
				oneDouble = Double.parseDouble(current);
			}
			catch (NumberFormatException e)
			{
				Log.d("FlightsResultActivity", "NumberFormatException MapComparator1= "+one.get(sortKey).replace(",", "."));
				oneDouble = (double)1000000;
			}
		}
		if((another.get(sortKey)==null)||(another.get(sortKey).equals("")))
		{
			anotherDouble = (double)0;
		}
		else
		{
			try
			{
				String current2 = another.get(sortKey).replace(",", ".");
				anotherDouble = Double.parseDouble(current2);
			}
			catch (NumberFormatException e)
			{
				Log.d("FlightsResultActivity", "NumberFormatException MapComparator2= "+another.get(sortKey).replace(",", "."));
				anotherDouble = (double)1000000;
			}
		}
		// Ascending: a map with 99 sorts before one with 120,5, and a missing field, counted as 0,
		// sorts before both.
		if(oneDouble>anotherDouble)
		{
			return 1;
		}
		else if(oneDouble<anotherDouble)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int compare(final Object one, final Object another)
	{
		// Both arguments are cast to Map, so anything else throws ClassCastException.
		return compareNumericValue((Map<String, String>) one, (Map<String, String>) another);
	}
}
