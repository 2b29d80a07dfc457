/*
 * Renders flight search results, one map of strings per row, into a fixed layout with up to six
 * leg blocks. getView inflates or reuses the row, looks up all its views into shared fields and
 * hides every block. It then walks the legs backwards from the row's hash_map_counter value,
 * showing each block and filling its date, times, airport names and duration. Dates and airports
 * arrive as ids and are turned back into display text by searching the dateIds and airportIds maps
 * by value. The per-leg helpers pick a view from the shared fields by leg index, so they act on
 * the row most recently bound.
 */
package com.beldario.appid1443.flights;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FlightResultAdapter extends BaseAdapter
{
	Context context;
	ArrayList<HashMap<String,String>> results;
	/**
	 * These hold the views of the row being bound; every getView call overwrites them before any
	 * helper reads them.
	 */
	TextView titleView, departureDateView1, departureDateView2, departureDateView3, departureDateView4, departureDateView5, departureDateView6, departureTimeView1, departureTimeView2, departureTimeView3, departureTimeView4, departureTimeView5, departureTimeView6, arrivalTimeView1, arrivalTimeView2, arrivalTimeView3, arrivalTimeView4, arrivalTimeView5, arrivalTimeView6, departureNameView1, departureNameView2, departureNameView3, departureNameView4, departureNameView5, departureNameView6, arrivalNameView1, arrivalNameView2, arrivalNameView3, arrivalNameView4, arrivalNameView5, arrivalNameView6, durationView1, durationView2, durationView3, durationView4, durationView5, durationView6, priceView, priceValueView;
	final String logTag = "FlightsResultAdapter";
	HashMap<String, Integer> dateIds;
	HashMap<String, Integer> airportIds;
	LinearLayout blockView1, blockView2, blockView3, blockView4, blockView5, blockView6;
	/**
	 * Background for the price label, read once from ColorsManager in the constructor.
	 */
	int titleColor;
	/**
	 * Reused for every date conversion; setTime replaces its time before each use.
	 */
	Calendar calendar = Calendar.getInstance();
	
	//keys are the displayed values, values are the ids used in the results
	
	public FlightResultAdapter(final Context context, final ArrayList<HashMap<String,String>> results, final HashMap<String,Integer> dateIds, final HashMap<String,Integer> airportIds)
	{
		this.context = context;
		
		final ColorsManager colorsManager = new ColorsManager(this.context);
		titleColor = colorsManager.getTitleColor();
		this.results = results;
		this.dateIds = dateIds;
		this.airportIds = airportIds;
	}
	
	@Override public int getCount(){return results.size();}
	@Override public Object getItem(final int texture){return null;}
	@Override public long getItemId(final int id){return 0;}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup)
	{
        final LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflating with the parent but attachToRoot false lets the row take the list's layout
        // params without being added to the list.
        if(convertView == null ) {convertView = mInflater.inflate(R.layout.flights_result_item, viewGroup, false);}
        
        // The lookups run on every call, recycled rows included, because the helpers below read
        // these fields and must point at this row's views.
        priceValueView = (TextView)convertView.findViewById(R.id.flights_result_item_price_value);
        titleView = (TextView)convertView.findViewById(R.id.flights_result_item_title);
        priceView = (TextView)convertView.findViewById(R.id.flights_result_item_price);
        priceView.setBackgroundColor(titleColor);
        departureDateView1 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_1);
        departureDateView2 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_2);
        departureDateView3 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_3);
        departureDateView4 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_4);
        departureDateView5 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_5);
        departureDateView6 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_date_6);
        arrivalTimeView1 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_1);
        arrivalTimeView2 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_2);
        arrivalTimeView3 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_3);
        arrivalTimeView4 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_4);
        arrivalTimeView5 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_5);
        arrivalTimeView6 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_time_6);
        arrivalNameView1 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_1);
        arrivalNameView2 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_2);
        arrivalNameView3 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_3);
        arrivalNameView4 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_4);
        arrivalNameView5 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_5);
        arrivalNameView6 = (TextView)convertView.findViewById(R.id.flights_result_item_arrival_name_6);
        departureTimeView1 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_1);
        departureTimeView2 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_2);
        departureTimeView3 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_3);
        departureTimeView4 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_4);
        departureTimeView5 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_5);
        departureTimeView6 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_time_6);
        departureNameView1 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_1);
        departureNameView2 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_2);
        departureNameView3 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_3);
        departureNameView4 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_4);
        departureNameView5 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_5);
        departureNameView6 = (TextView)convertView.findViewById(R.id.flights_result_item_departure_name_6);
        durationView1 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_1);
        durationView2 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_2);
        durationView3 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_3);
        durationView4 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_4);
        durationView5 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_5);
        durationView6 = (TextView)convertView.findViewById(R.id.flights_result_item_duration_6);
        blockView1 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_1);
        blockView2 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_2);
        blockView3 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_3);
        blockView4 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_4);
        blockView5 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_5);
        blockView6 = (LinearLayout)convertView.findViewById(R.id.flights_result_block_6);
        
        final HashMap<String,String> current = this.results.get(position);
       	// Price is cleared when either part is missing, so a recycled row does not keep the previous
       	// row's price.
       	if((current.get("price") != null)&&(current.get("currency") != null))
       	{
       		priceValueView.setText(current.get("price")+" "+current.get("currency").toUpperCase(Locale.getDefault()));
  		}
       	else
       	{
       		priceValueView.setText("");
       	}
    	// Blocks are hidden first so a recycled row that showed more legs does not keep them; only
    	// the current row's legs are then made visible.
    	hideAllBlocks();
    	if(current.get("hash_map_counter") != null)
    	{
    		String aviaCompanies = "";
    		final String hashMapCounter = current.get("hash_map_counter");
    		// An empty counter leaves every block hidden and the title unchanged.
    		if(!hashMapCounter.equals(""))
    		{
	    		// The counter must be a decimal integer; Integer.parseInt throws on anything else.
	    		final int counter = Integer.parseInt(hashMapCounter);
	    		// i runs from counter down to 0, so the leg index num runs from counter-1 down to
	    		// -1. With a counter of 2 the loop visits num 1, 0 and -1; for -1 showBlock
	    		// matches no case and the key lookups use the suffix -1.
	    		for(int i = counter; i!=-1;i--)
	    		{
	    			final int num = i - 1;
	 	    		showBlock(num);
	    			// Carriers are added once each. The check compares whole names already
	    			// added and skips an empty name. Because the loop runs
	    			// backwards, names come out in reverse order.
	    			if((current.get("operating_carrier_name_"+num) != null)&&(!current.get("operating_carrier_name_"+num).equals(""))&&(!Arrays.asList(aviaCompanies.split(", ")).contains(current.get("operating_carrier_name_"+num))))
	    			{
	    				if(aviaCompanies.equals(""))
	    				{
	    					aviaCompanies = current.get("operating_carrier_name_"+num);
	    				}
	    				else
	    				{
	    					aviaCompanies = aviaCompanies+", "+current.get("operating_carrier_name_"+num);
	    				}
	    			}
	       	    	if(current.get("departure_date_"+num)!=null)
	       	    	{
	       	    		Date date = null;
	       	    		try
	       	    		{
	       	    			final String currentId = current.get("departure_date_"+num);
	       	    			String dateValueFinish = "";
	       	    			// Reverse lookup: the row stores an id, so the map is scanned for the
	       	    			// entry whose Integer value prints the same; if several match, the
	       	    			// last one iterated wins.
	       	    			for (final Map.Entry<String,Integer> entry : dateIds.entrySet())
	       	    			{
	    	    	    		if(entry.getValue().toString().equals(currentId))
	    	    	    		{
	    	    	    			dateValueFinish = entry.getKey();
	    	    	    		}
	    	    	    	}
	       	    			// With no match the string stays empty, parse throws ParseException,
	       	    			// date stays null and the date view is cleared below.
	       	    			date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateValueFinish);
	       	    		} catch (final ParseException ignored) {}
	       	    		if(date!=null)
	       	    		{
	       	    			calendar.setTime(date);
		    				// Shown as the day of month followed by the short month name of the
		    				// default locale.
		    				final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		    				final int calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
		    				departureDateView(num).setText(calendarDay+" "+month);
	       	    		}
	       	    		else
	       	    		{
	       	    			departureDateView(num).setText("");
	       	    		}
	       	    	}
	       	    	// Times are shown exactly as stored, with no formatting.
	       	    	if(current.get("departure_"+num)!=null){departureTimeView(num).setText((CharSequence) current.get("departure_"+num));}
	       	    	if(current.get("departure_name_"+num)!=null)
	       	    	{
	       	    		final String currentId = current.get("departure_name_"+num);
	       	    		String nameValueFinish = "";
	       	    		// Same reverse id lookup as for dates, over airportIds; an unknown id sets
	       	    		// empty text.
	       	    		for (final Map.Entry<String,Integer> entry : airportIds.entrySet())
	       	    		{
	    	    	    	if(entry.getValue().toString().equals(currentId))
	    	    	    	{
	    	    	    		nameValueFinish = entry.getKey();
	    	    	    	}
	    	    	    }
	       	    		departureNameView(num).setText(nameValueFinish);
	       	    	}
	       	    	if(current.get("arrival_"+num)!=null){arrivalTimeView(num).setText((CharSequence) current.get("arrival_"+num));} 
	       	    	if(current.get("arrival_name_"+num)!=null)
	       	    	{
	       	    		final String currentId = current.get("arrival_name_"+num);
	       	    		String nameValueFinish = "";
	       	    		for (final Map.Entry<String,Integer> entry : airportIds.entrySet())
	       	    		{
	    	    	    	if(entry.getValue().toString().equals(currentId))
	    	    	    	{
	    	    	    		nameValueFinish = entry.getKey();
	    	    	    	}
	    	    	    }
	       	    		arrivalNameView(num).setText(nameValueFinish);
	       	    	}
	       	    	if(current.get("duration_"+num)!=null)
	       	    	{
	       	    		// The stored duration is a count of minutes; formatDuration turns it into
	       	    		// h:mm.
	       	    		durationView(num).setText(formatDuration(current.get("duration_"+num)));
	       	    	}
	    		}
	    		// Set after the loop so the title holds every distinct carrier collected across
	    		// the legs.
	    		titleView.setText(aviaCompanies);
    		}
    	}
		return convertView;
	}
	
	/**
	 * Called before any showBlock in getView so visibility always starts with all six blocks gone.
	 */
	private void hideAllBlocks() 
	{
		blockView1.setVisibility(View.GONE);
		blockView2.setVisibility(View.GONE);
		blockView3.setVisibility(View.GONE);
		blockView4.setVisibility(View.GONE);
		blockView5.setVisibility(View.GONE);
		blockView6.setVisibility(View.GONE);
	}

	/**
	 * Maps leg index 0 to 5 to that block's arrival-name view; any other index returns the first
	 * block's view.
	 */
	private TextView arrivalNameView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = arrivalNameView1;
				break;
			case 1:
				textView = arrivalNameView2;
				break;
			case 2:
				textView = arrivalNameView3;
				break;
			case 3:
				textView = arrivalNameView4;
				break;
			case 4:
				textView = arrivalNameView5;
				break;
			case 5:
				textView = arrivalNameView6;
				break;
			default:
				textView = arrivalNameView1;
		}
		return textView;
	}
	
	/**
	 * Same index mapping for the duration views, falling back to the first block.
	 */
	private TextView durationView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = durationView1;
				break;
			case 1:
				textView = durationView2;
				break;
			case 2:
				textView = durationView3;
				break;
			case 3:
				textView = durationView4;
				break;
			case 4:
				textView = durationView5;
				break;
			case 5:
				textView = durationView6;
				break;
			default:
				textView = durationView1;
		}
		return textView;
	}
	
	/**
	 * Same index mapping for the arrival-time views, falling back to the first block.
	 */
	private TextView arrivalTimeView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = arrivalTimeView1;
				break;
			case 1:
				textView = arrivalTimeView2;
				break;
			case 2:
				textView = arrivalTimeView3;
				break;
			case 3:
				textView = arrivalTimeView4;
				break;
			case 4:
				textView = arrivalTimeView5;
				break;
			case 5:
				textView = arrivalTimeView6;
				break;
			default:
				textView = arrivalTimeView1;
		}
		return textView;
	}
	
	/**
	 * Same index mapping for the departure-name views, falling back to the first block.
	 */
	private TextView departureNameView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = departureNameView1;
				break;
			case 1:
				textView = departureNameView2;
				break;
			case 2:
				textView = departureNameView3;
				break;
			case 3:
				textView = departureNameView4;
				break;
			case 4:
				textView = departureNameView5;
				break;
			case 5:
				textView = departureNameView6;
				break;
			default:
				textView = departureNameView1;
		}
		return textView;
	}

	/**
	 * Same index mapping for the departure-time views, falling back to the first block.
	 */
	private TextView departureTimeView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = departureTimeView1;
				break;
			case 1:
				textView = departureTimeView2;
				break;
			case 2:
				textView = departureTimeView3;
				break;
			case 3:
				textView = departureTimeView4;
				break;
			case 4:
				textView = departureTimeView5;
				break;
			case 5:
				textView = departureTimeView6;
				break;
			default:
				textView = departureTimeView1;
		}
		return textView;
	}
	
	/**
	 * Same index mapping for the departure-date views, falling back to the first block.
	 */
	private TextView departureDateView(final int num)
	{
		final TextView textView;
		switch(num)
		{
			case 0:
				textView = departureDateView1;
				break;
			case 1:
				textView = departureDateView2;
				break;
			case 2:
				textView = departureDateView3;
				break;
			case 3:
				textView = departureDateView4;
				break;
			case 4:
				textView = departureDateView5;
				break;
			case 5:
				textView = departureDateView6;
				break;
			default:
				textView = departureDateView1;
		}
		return textView;
	}
	
	 /**
	  * Makes the block for leg 0 to 5 visible; other indexes match no case and change nothing.
	  */
	 private void showBlock(final int num)
	 {
		switch(num)
		{
			case 0:
				blockView1.setVisibility(View.VISIBLE);
				break;
			case 1:
				blockView2.setVisibility(View.VISIBLE);
				break;
			case 2:
				blockView3.setVisibility(View.VISIBLE);
				break;
			case 3:
				blockView4.setVisibility(View.VISIBLE);
				break;
			case 4:
				blockView5.setVisibility(View.VISIBLE);
				break;
			case 5:
				blockView6.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * A null list is ignored and the current results are kept; otherwise the new list replaces
	 * them and notifyDataSetChanged makes the list redraw.
	 */
	protected void setResults(final ArrayList<HashMap<String, String>> mapArray)
	 {
		if(mapArray!=null)
		{
			this.results = mapArray;
			notifyDataSetChanged();
			Log.d(logTag, "new array size= "+results.size());
		}
	 }
	 
	 /**
	  * Turns a minute count into h:mm; null, empty or non-numeric input gives 0:00.
	  */
	 private String formatDuration(final String current)
	 {
		String durationFinish = "0:00";
		 if((current!=null)&&(!current.equals("")))
		 {
			 try
			 {
				 // Example: 135 gives minutes 15 and hours 2, so 2:15; 65 gives minutes 5, padded
				 // to 05, so 1:05.
				 final int durationInt = Integer.valueOf(current);
				 final int minutes = durationInt%60;
				 String minutesString = String.valueOf(minutes);
				 if(minutesString.length()==1)
				 {
					 minutesString = "0"+minutesString;
				 }
				 // Hours are not padded or capped, so 605 becomes 10:05.
				 final int hours = durationInt/60;
				 final String hoursString = String.valueOf(hours);
				 durationFinish = hoursString+":"+minutesString;
			 } catch(final Exception ignored) {}
		 }
		return durationFinish;
	}
}
