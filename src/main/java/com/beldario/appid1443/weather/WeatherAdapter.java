/*
 * Adapts a list of DailyTemperature to list rows. Each row shows a date computed from the calendar
 * taken when the adapter was created plus the row position in days, then the maximum and minimum
 * in both °C and °F. The fields hold references to the row views last filled in.
 */
package com.beldario.appid1443.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeatherAdapter extends BaseAdapter {

    Context context;
    ArrayList<DailyTemperature> temperatures;

    TextView dateView;
    TextView maxView;
    TextView minView;

    /**
     * Base date, captured once at construction, so row 0 is the day the adapter was created, and a
     * list kept open past midnight keeps the old dates.
     */
    Calendar calendar=Calendar.getInstance();

    public WeatherAdapter(Context context,ArrayList<DailyTemperature> temperatures)
    {
        this.temperatures=temperatures;
        this.context=context;
    }

    @Override
    public int getCount() {
        return temperatures.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // A recycled row keeps its inflated layout, and only its texts are overwritten below.
            convertView = inflater.inflate(R.layout.weather_adapter_item, null);
        }

        //GET ITEM AT THIS POSITION

        DailyTemperature dailyTemperature=temperatures.get(position);

        // FILLING INFORMATION

        dateView=(TextView)convertView.findViewById(R.id.weather_adapter_date);
        // offset from the base date, not from the previously shown row
        Calendar dayCalendar=(Calendar)calendar.clone();
        // Adding to DAY_OF_YEAR carries into the month and year, so position 3 from the 30th of a
        // 31-day month gives the 2nd of the next month.
        dayCalendar.add(Calendar.DAY_OF_YEAR,position);
        // Day and month names are the long forms for the device's default locale.
        String day=dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault());
        int dateNumber=dayCalendar.get(Calendar.DAY_OF_MONTH);
        String month=dayCalendar.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault());
        // Produces "weekday, day-number month", for example "Monday, 2 March" in an English
        // locale.
        String date=day+", "+String.valueOf(dateNumber)+" "+month;
        dateView.setText(date);

        maxView=(TextView)convertView.findViewById(R.id.weather_adapter_max);
        // Fahrenheit comes from getMaxF, which truncates, so 21°C shows as "21°C | 69°F".
        maxView.setText(dailyTemperature.getMaxC() +"°C | "+dailyTemperature.getMaxF()+"°F");

        minView=(TextView)convertView.findViewById(R.id.weather_adapter_min);
        minView.setText(dailyTemperature.getMinC()+"°C | "+dailyTemperature.getMinF()+"°F");


        return convertView;
    }
}
