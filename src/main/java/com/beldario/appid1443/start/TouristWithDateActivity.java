/*
 * Lets the user choose a trip start date and end date, then confirm or skip. Each date button
 * opens a picker: a CalendarView inside an AlertDialog on API 17 and up, otherwise a
 * DatePickerDialog. A picked date is stored at once as a yyyy-MM-dd string, both in a field and in
 * preferences, and is shown on its button. The calendar field is scratch state that both pickers
 * and the display methods overwrite. Next requires both dates, parses them back, and rejects a
 * start after the end; otherwise it saves user status 4 and closes. Skip closes without changing
 * the status.
 */
package com.beldario.appid1443.start;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TouristWithDateActivity extends AppCompatActivity {

	MyPreferencesManager mPreferences;
	Button startDateButton;
	Button endDateButton;
	/**
	 * Scratch calendar shared by both pickers; each date button click replaces it. showStartDate
	 * and showEndDate move it to the date they display.
	 */
	Calendar calendar;
	/**
	 * Empty means not chosen. The fields are not read back from preferences here, so Next needs
	 * both dates to be picked on this screen.
	 */
	String startDate = "";
	String endDate = "";
	final String TAG = "TouristWithDateActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPreferences = new MyPreferencesManager(this);
        setContentView(R.layout.tourist_with_date);

        startDateButton = (Button) findViewById(R.id.tourist_with_date_start_date);
        startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts at today; if a start date is already picked, it moves there so the picker
				// opens on that day.
				calendar = Calendar.getInstance();
				Log.d(TAG,"calendar ="+calendar.getTimeInMillis());
				if (!startDate.equals("")) {
					setCalendarFromString(startDate);
				}
				// API 17 and up use a CalendarView in a dialog; older versions use the platform
				// DatePickerDialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					FrameLayout mainLayout = (FrameLayout)inflater.inflate(R.layout.calendar_dialog, null, false);
					CalendarView calendarWidget = (CalendarView) mainLayout.findViewById(R.id.calendar);
					calendarWidget.setDate(calendar.getTimeInMillis());
					// Each tap on a day stores, saves and shows the start date at once, without
					// waiting for OK.
					calendarWidget.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
						
						@Override
						public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
							setStartDate(year, month, dayOfMonth);
							mPreferences.saveStringPreferences("tourist_with_date_start_date", startDate);
							showStartDate();
						}
					});
					AlertDialog.Builder calendarDialog = new AlertDialog.Builder(TouristWithDateActivity.this);
					calendarDialog.setView(mainLayout);
				
					// OK has an effect only when no day was tapped: it commits the calendar's day,
					// which is today because no earlier start date exists.
					calendarDialog.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (startDate.equals("")) {
								setStartDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								mPreferences.saveStringPreferences("tourist_with_date_start_date", startDate);
								showStartDate();
							}
						}
					});
					
					calendarDialog.show();
					
			        }
			        else {
			        	// The picker's month is 0-based and is passed unchanged; setStartDate adds
			        	// one.
			        	new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {
			        	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			        	    	Log.d(TAG,year+"-"+monthOfYear+"-"+dayOfMonth);
			        	    	setStartDate(year, monthOfYear, dayOfMonth);
			        	    	mPreferences.saveStringPreferences("tourist_with_date_start_date", startDate);
								showStartDate();
			        	    }
			        	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			        	
					}
				}});
        endDateButton = (Button) findViewById(R.id.tourist_with_date_end_date);
        endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar = Calendar.getInstance();
				// With no end date yet, the picker opens one month after today, e.g. a picker
				// opened in March defaults to a day in April.
				calendar.add(Calendar.MONTH, 1);
				if (!endDate.equals("")) {
					setCalendarFromString(endDate);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					FrameLayout mainLayout = (FrameLayout)inflater.inflate(R.layout.calendar_dialog, null, false);
					CalendarView calendarWidget = (CalendarView) mainLayout.findViewById(R.id.calendar);
					calendarWidget.setDate(calendar.getTimeInMillis());
					calendarWidget.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
						
						@Override
						public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
							setEndDate(year, month, dayOfMonth);
							mPreferences.saveStringPreferences("tourist_with_date_end_date", endDate);
							showEndDate();
						}
					});
					AlertDialog.Builder calendarDialog = new AlertDialog.Builder(TouristWithDateActivity.this);
					calendarDialog.setView(mainLayout);
				
					// Same rule as for the start: OK commits the calendar's day only when no end
					// date has been picked.
					calendarDialog.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (endDate.equals("")) {
								setEndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								mPreferences.saveStringPreferences("tourist_with_date_end_date", endDate);
								showEndDate();
							}
						}
					});
					
					calendarDialog.show();
					
			        }
			        else {
			        	new DatePickerDialog(TouristWithDateActivity.this, new DatePickerDialog.OnDateSetListener() {
			        	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			        	    	setEndDate(year, monthOfYear, dayOfMonth);
			        	    	mPreferences.saveStringPreferences("tourist_with_date_end_date", endDate);
								showEndDate();
			        	    }
			        	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			        	
					}
				}});
        
        Button nextBut = (Button) findViewById(R.id.tourist_with_date_next);
        nextBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start is checked first, so when both dates are missing only the start-date
				// message appears.
				if (startDate == null || startDate.equals("")) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(TouristWithDateActivity.this);
					alertDialog.setMessage(
							"\""+getString(R.string.start_date)+"\""+
							" - "+
							getString(R.string.field_is_required));
					alertDialog.setPositiveButton(
							getString(R.string.default_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {}								
							}
					);
					alertDialog.show();
					return;
				}
				if (endDate == null || endDate.equals("")) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(TouristWithDateActivity.this);
					alertDialog.setMessage(
							"\""+getString(R.string.end_date)+"\""+
							" - "+
							getString(R.string.field_is_required));
					alertDialog.setPositiveButton(
							getString(R.string.default_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {}								
							}
					);
					alertDialog.show();
					return;
				}
					
				calendar = Calendar.getInstance();
				
				// Both strings are parsed back with the same pattern they were written in; a parse
				// failure ends the handler without any message.
				Calendar start = Calendar.getInstance();
				SimpleDateFormat sdf;
				try {
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					start.setTime(sdf.parse(startDate));
				} catch (ParseException e) {
					doNothing();
					return;
				}
				Calendar end = Calendar.getInstance();
				try {
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					end.setTime(sdf.parse(endDate));						
				} catch (ParseException e) {
					doNothing();
					return;
				} 
				
				// The check is strict, so equal dates pass as a one-day trip: a start on the 10th
				// with an end on the 9th is rejected, while both on the 10th is accepted.
				if (start.getTimeInMillis() > end.getTimeInMillis()) {
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(TouristWithDateActivity.this);
					alertDialog.setMessage("Invalid date!");
					alertDialog.setPositiveButton(
							getString(R.string.default_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {}								
							}
					);
					alertDialog.show();
					
				} else {
					// Replaces the status 1 that TouristOrResidentActivity saved before opening
					// this screen.
					mPreferences.saveIntPreferences("user_status_tourist_or_not", 4);
					finish();
				}
			}
		});

        TextView skipButton = (TextView) findViewById(R.id.tourist_with_date_skip);
        // Skip only closes the screen; the status and any dates already saved while picking stay
        // as they are.
        skipButton.setText(skipButton.getText().toString().toUpperCase());
        skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        
	}

	/**
	 * Has no body; the catch blocks call it so that parse failures are ignored.
	 */
	final void doNothing() {
		
	}

	/**
	 * Converts the 0-based month to 1-based and pads the month and day to two digits; e.g.
	 * monthOfYear 0 and dayOfMonth 5 give "-01-05" after the year. The year is not padded.
	 */
	final void setEndDate(int year, int monthOfYear, int dayOfMonth) {
		String month = String.valueOf(monthOfYear + 1);
		if (month.length() == 1) {
			month = "0"+month;
		}
		String day = String.valueOf(dayOfMonth);
		if (day.length() == 1) {
			day = "0"+day;
		}
		endDate = year+"-"+month+"-"+day;
	}
	
	/**
	 * Same formatting as setEndDate, written to startDate.
	 */
	final void setStartDate(int year, int monthOfYear, int dayOfMonth) {
		String month = String.valueOf(monthOfYear + 1);
		if (month.length() == 1) {
			month = "0"+month;
		}
		String day = String.valueOf(dayOfMonth);
		if (day.length() == 1) {
			day = "0"+day;
		}
		startDate = year+"-"+month+"-"+day;
	}
	
	/**
	 * Expects calendar to be non-null; that holds because only the picker paths call it, after a
	 * button click has assigned calendar. An empty or unparseable string leaves the calendar
	 * unchanged.
	 */
	final void setCalendarFromString(String date) {
		try {
			if (!date.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date tempDate;
				tempDate = sdf.parse(date);
				calendar.setTime(tempDate);
			}
		} catch (ParseException e) {
			doNothing();
		}
	}

	/**
	 * Re-parses startDate into the shared calendar, which moves it to that date. The button label
	 * is day, short month name in the default locale, then year, e.g. "5 Jan" followed by the
	 * year.
	 */
	final void showStartDate() {
		setCalendarFromString(startDate);
		String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		startDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH)+" "+month+" "+calendar.get(Calendar.YEAR));
	}
	
	/**
	 * End-date counterpart of showStartDate, with the same side effect on calendar.
	 */
	final void showEndDate() {
		setCalendarFromString(endDate);
		String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		endDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH)+" "+month+" "+calendar.get(Calendar.YEAR));
	}

	/**
	 * Reapplies the title color and the travel-dates title on every resume, but only when an
	 * action bar exists and the API level is at least Honeycomb.
	 */
	@Override
	public void onResume() {
		super.onResume();
		android.support.v7.app.ActionBar ab = getSupportActionBar();
    	ColorsManager colorsManager = new ColorsManager(this);
    	if (ab != null) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			ab.setBackgroundDrawable(new ColorDrawable(colorsManager.getTitleColor()));
    			ab.setTitle(getString(R.string.select_travel_dates));
    		}
    	}
	}

	
}
