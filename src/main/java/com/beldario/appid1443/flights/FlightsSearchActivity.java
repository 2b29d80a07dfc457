/*
 * Runs the flight search form: the user picks start and end cities through a chooser activity,
 * picks departure and return dates in a calendar dialog, and sets passenger counts and cabin
 * class. Choices are saved to preferences as they are made and read back in onCreate, so the form
 * reopens filled in. A search first needs this device's IP address, which is requested in onCreate
 * and again before searching if still empty. startSearch validates the fields and dates, then
 * builds a FlightSearchRequest. onSearchIdReceived opens the results screen once a search_id comes
 * back. The shared calendar field is reused by the pickers, the date labels and startSearch.
 */
package com.beldario.appid1443.flights;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.network.JsonSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity shown inside the SubActivity drawer. Holds the form state in plain fields, which
 * onCreate fills from preferences and the pickers and onActivityResult update.
 */
public class FlightsSearchActivity extends SubActivity {

    /**
     * Log tag used by every Log.d call in this class.
     */
    final String TAG = "FlightsSearchActivity" ;

    /**
     * Containers of the passenger and cabin spinners; they are hidden and shown together with the
     * buttons by hideControls and showControls.
     */
    LinearLayout controlsLayout, controlsLayout2 ;
    /**
     * RoboSpice manager that runs the IP request; it is started in onStart and asked to stop in
     * onStop.
     */
    protected SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class) ;
    /**
     * Single request object reused by fetchIpAddress and fetchIpAndSearch; both differ only in the
     * listener attached.
     */
    private com.octo.android.robospice.request.simple.SimpleTextRequest ipRequest =
            new com.octo.android.robospice.request.simple.SimpleTextRequest("http://api.ipify.org/?format=json") ;
    EasyTracker tracker ;

    /**
     * Form state: the empty string means "not chosen yet", and startSearch and onCreate test for
     * it.
     */
    String startCityName = "" ;
    String startCityCode = "" ;
    /**
     * Both date fields are held as "yyyy-MM-dd" text, the format written by setDepartureDate and
     * setReturnDate and parsed by setCalendarDate and startSearch.
     */
    String departureDate = "" ;
    String returnDate = "" ;
    String endCityName = "" ;
    String endCityCode = "" ;
    /**
     * Filled by the IP callbacks; startSearch will not send a search while it is null or empty.
     */
    String ipAddress = "" ;

    MyPreferencesManager preferences ;
    /**
     * True when the form should be shown on resume; startSearch clears it when a request is sent
     * and onSearchIdReceived sets it again before opening results.
     */
    boolean controlsVisible = true ;
    /**
     * Mirrors the one-way check box; when true the return date is hidden and neither checked nor
     * sent.
     */
    boolean oneWayTrip = false ;
    TextView startPointButton, endPointButton, departureDateButton, returnDateButton ;
    TextView generateRouteButton, titleView ;
    /**
     * Shared scratch calendar; each date handler resets it before use, so its value between calls
     * carries no meaning.
     */
    Calendar calendar ;
    CheckBox oneWayCheckBox ;
    ProgressBar loader ;
    Spinner adultSpinner, childrenSpinner, infantsSpinner, cabinSpinner ;
    /**
     * Spinner items where the position equals the count, so position 1 reads "1"; the same array
     * is looked up by position when searching.
     */
    String[] passengerCounts = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"} ;
    /**
     * Localised cabin names built in onCreate; the selected text itself is passed to the search.
     */
    String[] cabinClasses ;

    /**
     * Updates return date view
     */
    final void updateReturnDateView() {
        // Loads returnDate into calendar and shows it as "day shortMonth year", with the month
        // name in the default locale. With an empty returnDate the calendar is left as it was, so
        // the label shows whatever it last held.
        setCalendarDate(returnDate) ;
        String displayName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        returnDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + displayName + " " +
                calendar.get(Calendar.YEAR));
    }

    /**
     * Formats the start date into the search format
     */
    final void setDepartureDate(int year, int month, int day) {
        // Calendar months start at 0, so one is added; e.g. month 0 and day 5 become "01" and
        // "05", giving "YYYY-01-05". Months 9 to 11 give two digits and are not padded.
        String tempString = String.valueOf(month + 1) ;
        if (tempString.length() == 1) {
            tempString = "0" + tempString ;
        }
        String tempDay = String.valueOf(day) ;
        if (tempDay.length() == 1) {
            tempDay = "0" + tempDay ;
        }
        departureDate = year + "-" + tempString + "-" + tempDay ;
    }

    /**
     * Set calendar date from string
     * @param date String with date in YYYY-MM-DD format
     */
    private void setCalendarDate(String date) {
        // An empty string leaves calendar untouched. A parse failure also leaves it unchanged
        // after handleError.
        if (!date.equals("")) {
            try {
                // Pattern must match the one built by setDepartureDate and setReturnDate, or saved
                // dates will not parse.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) ;
                Date date1 = sdf.parse(date);
                calendar.setTime(date1);
            } catch (ParseException e) {
                handleError() ;
            }
        }
    }

    /**
     * Show departure date
     */
    final void updateDepartureDateView() {
        // Same display path as updateReturnDateView but for departureDate; it rewrites the shared
        // calendar as a side effect.
        setCalendarDate(departureDate) ;
        String displayName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        departureDateButton.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + displayName + " " +
                calendar.get(Calendar.YEAR));
    }

    /**
     * Formats the end date into the search format
     */
    final void setReturnDate(int year, int month, int day) {
        // Same zero-padding as setDepartureDate, writing returnDate instead; month 11 and day 30
        // give "YYYY-12-30".
        String tempString = String.valueOf(month + 1) ;
        if (tempString.length() == 1) {
            tempString = "0" + tempString ;
        }
        String tempDay = String.valueOf(day) ;
        if (tempDay.length() == 1) {
            tempDay = "0" + tempDay ;
        }
        returnDate = year + "-" + tempString + "-" + tempDay ;
    }

    /**
     * Fetch our IP address
     */
    final void fetchIpAddress() {
        // Sends the IP request without a search; the Primary listener is handed this activity.
        if (spiceManager != null) {
            // The cache key "ipRequest" and the 60000 ms duration are passed through to
            // RoboSpice's cache handling.
            spiceManager.execute(ipRequest, "ipRequest", 60000L, new FlightsSearchPrimaryListener(this));
        }
    }

    /**
     * Fetch our IP address and run search
     */
    final void fetchIpAndSearch() {
        // Hides the form before the request so it is not edited while the address is being
        // fetched.
        hideControls() ;
        if (spiceManager != null) {
            // Same request as fetchIpAddress but with the Secondary listener;
            // onIpAddressReceivedAndSearch, once it has stored the address, calls startSearch
            // again, now past the IP check.
            spiceManager.execute(ipRequest, "ipRequest", 60000L, new FlightsSearchSecondaryListener(this));
        }
    }

    /**
     * Start search for flights
     */
    final void startSearch() {
        // Entry point of the Search button. The IP address is checked first; the remaining checks
        // run in order from, to, departure, return, and only the first failing one shows a dialog.
        if (ipAddress == null || ipAddress.equals("")) {
            fetchIpAndSearch() ;
        } else {
            // Each missing-field branch only shows an alert with the field label and returns to
            // the form; nothing is sent.
            if (startCityCode == null || startCityCode.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("\"" + getString(R.string.routing_from) + "\" - " +
                        getString(R.string.field_is_required));
                builder.setPositiveButton(getString(R.string.default_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //called when user clicks ok
                            }
                        });

                builder.show();
            }
            else if (endCityCode == null || endCityCode.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("\"" + getString(R.string.routing_to) + "\" - " +
                        getString(R.string.field_is_required));
                builder.setPositiveButton(getString(R.string.default_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //called when user clicks ok
                            }
                        });

                builder.show();
            }
            else if (departureDate == null || departureDate.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("\"" + getString(R.string.departure_date) + "\" - " +
                        getString(R.string.field_is_required));
                builder.setPositiveButton(getString(R.string.default_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //called when user clicks ok
                            }
                        });

                builder.show();
            }
            else if (!oneWayTrip && (returnDate == null || returnDate.equals(""))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("\"" + getString(R.string.departure_date) + "\" - " +
                        getString(R.string.field_is_required));
                builder.setPositiveButton(getString(R.string.default_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //called when user clicks ok
                            }
                        });

                builder.show();
            }
            else {
                // check date
                calendar = Calendar.getInstance() ;
                calendar.set(Calendar.HOUR_OF_DAY, 0) ;
                calendar.set(Calendar.MINUTE, 0) ;
                calendar.set(Calendar.SECOND, 0) ;
                calendar.set(Calendar.MILLISECOND, 0) ;
                // Holds the departure date; parse errors stop the search here.
                Calendar calendar1 = Calendar.getInstance() ;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date date = sdf.parse(departureDate);
                    calendar1.setTime(date) ;
                } catch (ParseException e) {
                    handleError() ;
                    return ;
                }

                // "Now" is cut back to local midnight to match the parsed departure date, so only
                // a departure before today is rejected here.
                if (calendar.getTimeInMillis() > calendar1.getTimeInMillis()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Invalid date!");
                    builder.setPositiveButton(getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //called when user clicks ok
                                }
                            });

                    builder.show();
                }
                else {
                    // For a round trip the return must not be before the departure; equal dates
                    // give equal millis and pass.
                    if (!oneWayTrip) {
                        Calendar calendar2 = Calendar.getInstance() ;
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date date = sdf.parse(returnDate);
                            calendar2.setTime(date) ;
                        } catch (ParseException e) {
                            handleError() ;
                            return ;
                        }

                        // Example: departure "YYYY-03-10" and return "YYYY-03-09" gives a larger
                        // departure time, so the alert is shown and the method returns.
                        if (calendar1.getTimeInMillis() > calendar2.getTimeInMillis()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Invalid date!");
                            builder.setPositiveButton(getString(R.string.default_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //called when user clicks ok
                                        }
                                    });
                            builder.show();
                            return ;
                        }
                    }

                    // Request is built with the IP address already known; it reports back through
                    // this activity.
                    FlightSearchRequest flightSearchRequest = new FlightSearchRequest(this, ipAddress) ;
                    // Form is hidden and controlsVisible cleared so onResume keeps it hidden while
                    // the search runs.
                    hideControls() ;
                    controlsVisible = false ;
                    if (!oneWayTrip) {
                        // Analytics label records the route, both dates and the adult count; the
                        // one-way branch omits the return date.
                        tracker.send(MapBuilder.createEvent("flights", "start search",
                                "From " + startCityCode + " "
                                        + "to " + endCityCode + ", "
                                        + "at " + departureDate + " "
                                        + "and " + returnDate + ". "
                                        + "Adults = " + passengerCounts[adultSpinner.getSelectedItemPosition()], null).build());
                        // Spinner positions index straight into the arrays, so adults at position
                        // 2 send "2" and the cabin is the selected localised name; loader is
                        // passed along to the request.
                        flightSearchRequest.searchFlights(startCityCode, endCityCode, departureDate, returnDate, cabinClasses[cabinSpinner.getSelectedItemPosition()],
                                passengerCounts[adultSpinner.getSelectedItemPosition()], passengerCounts[childrenSpinner.getSelectedItemPosition()],
                                passengerCounts[infantsSpinner.getSelectedItemPosition()], loader) ;
                    }
                    else {
                        tracker.send(MapBuilder.createEvent("flights", "start search",
                                "From " + startCityCode + " "
                                        + "to " + endCityCode + ", "
                                        + "at " + departureDate + ". "
                                        + "Adults = " + passengerCounts[adultSpinner.getSelectedItemPosition()], null).build());
                        // One-way search passes null in place of the return date.
                        flightSearchRequest.searchFlights(startCityCode, endCityCode, departureDate, null, cabinClasses[cabinSpinner.getSelectedItemPosition()],
                                passengerCounts[adultSpinner.getSelectedItemPosition()], passengerCounts[childrenSpinner.getSelectedItemPosition()],
                                passengerCounts[infantsSpinner.getSelectedItemPosition()], loader) ;
                    }
                }
            }
        }
    }

    /**
     * Updates return date visibility based on one way or roundtrip trip
     */
    final void updateReturnDateVisibility() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the box is toggled.
        if (oneWayTrip) {
            returnDateButton.setVisibility(View.INVISIBLE);
        } else {
            returnDateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Generic error handler
     */
    private void handleError() {
    }

    /**
     * Hide controls
     */
    private void hideControls() {
        // INVISIBLE keeps every view's space, so showing them again restores the same layout.
        startPointButton.setVisibility(View.INVISIBLE);
        endPointButton.setVisibility(View.INVISIBLE);
        departureDateButton.setVisibility(View.INVISIBLE);
        returnDateButton.setVisibility(View.INVISIBLE);
        generateRouteButton.setVisibility(View.INVISIBLE);
        oneWayCheckBox.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        controlsLayout.setVisibility(View.INVISIBLE);
        controlsLayout2.setVisibility(View.INVISIBLE);
    }

    /**
     * Show controls
     */
    private void showControls() {
        // The return button's visibility is set from oneWayTrip here, so a one-way form stays
        // without it.
        updateReturnDateVisibility();
        startPointButton.setVisibility(View.VISIBLE);
        endPointButton.setVisibility(View.VISIBLE);
        departureDateButton.setVisibility(View.VISIBLE);
        if (!oneWayTrip) {
            returnDateButton.setVisibility(View.VISIBLE);
        }
        generateRouteButton.setVisibility(View.VISIBLE);
        oneWayCheckBox.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        controlsLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * First request returns IP address that will be used for search.
     * @param result Result
     */
    public void onIpAddressReceived(Object result) {
        // Expects a JSON object with an "ip" key; a null result goes to handleError and ipAddress
        // keeps its old value.
        org.json.simple.JSONObject answer = (org.json.simple.JSONObject) result ;
        if (answer != null) {
            // Stored for later use by startSearch; this path does not start a search.
            ipAddress = answer.get("ip").toString() ;
            Log.d(TAG, "ipAddress= " + ipAddress) ;
        } else {
            handleError() ;
        }
    }

    /**
     * Second request returns IP address that will be used for search.
     * @param result Result
     */
    public void onIpAddressReceivedAndSearch(Object result) {
        // Same parsing as onIpAddressReceived, then re-enters startSearch with the address now
        // set.
        org.json.simple.JSONObject answer = (org.json.simple.JSONObject) result ;
        if (answer != null) {
            ipAddress = answer.get("ip").toString() ;
            Log.d(TAG, "ipAddressAndStart= " + ipAddress) ;
            // startSearch now passes its IP check and goes on to the field checks.
            startSearch() ;
        } else {
            handleError() ;
        }
    }

    /**
     * JSON Object with search_id key to run search
     * @param result JSON Object
     */
    protected void onSearchIdReceived(Object result) {
        // Proceeds only when the result is a non-null JSON object with a non-null "search_id";
        // every other case ends in handleError.
        if (result != null) {
            org.json.simple.JSONObject answer = (org.json.simple.JSONObject) result;
            if (answer != null) {
                Object searchId = answer.get("search_id") ;
                if (searchId != null) {
                    // The results screen gets the trip type and the search id as extras.
                    Intent intent = new Intent(this, FlightsResultActivity.class) ;
                    intent.putExtra("is_this_one_way_trip", oneWayTrip) ;
                    intent.putExtra("search_id", searchId.toString()) ;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) ;
                    // Set before leaving so the form is shown again when the user returns here and
                    // onResume runs.
                    controlsVisible = true ;
                    startActivity(intent);
                    // Return skips the handleError call below, which serves every failure path.
                    return ;
                }
            }
        }
        handleError();
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both city choosers; request codes 7345 and 4156 match the ones passed to
        // startActivityForResult in onCreate.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data) ;
        if (requestCode == 7345) {
            if (resultCode == RESULT_OK) {
                // City name and code come from the chooser's result extras; the code is what
                // startSearch checks and sends.
                startCityName = data.getStringExtra("city_name");
                startCityCode = data.getStringExtra("city_code") ;
                startPointButton.setText(startCityName + " (" + startCityCode + ")");
                tracker.send(MapBuilder.createEvent("flights", "search activity start", startCityName + " (" + startCityCode + ")", null).build());
                // Saved under the same keys onCreate reads, so the choice survives a restart.
                preferences.saveStringPreferences("flights_search_start_city_name", startCityName);
                preferences.saveStringPreferences("flights_search_start_city_code", startCityCode);
            }
        }

        if (requestCode == 4156) {
            if (resultCode == RESULT_OK) {
                // Same handling for the destination, with its own preference keys.
                endCityName = data.getStringExtra("city_name");
                endCityCode = data.getStringExtra("city_code");
                endPointButton.setText(endCityName + " (" + endCityCode + ")") ;
                tracker.send(MapBuilder.createEvent("flights", "search activity end", endCityName + " (" + endCityCode + ")", null).build());
                preferences.saveStringPreferences("flights_search_end_city_name", endCityName);
                preferences.saveStringPreferences("flights_search_end_city_code", endCityCode);
            }
        }
    }

    /**
     * Inflates the flights layout into the drawer and sets up the search form
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flights layout is inserted at index 0 of the drawer supplied by SubActivity.
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.flights, null, false);
        mDrawer.addView(contentView, 0);

        // Tracker is kept in a field for the search and city events sent later.
        tracker = EasyTracker.getInstance(this);
        tracker.send(MapBuilder.createEvent("flights", "search activity", "loads", null).build());

        preferences = new MyPreferencesManager(this);
        // Calendar must exist before any date label or picker uses it.
        calendar = Calendar.getInstance() ;

        controlsLayout = (LinearLayout) findViewById(R.id.flights_control) ;
        controlsLayout2 = (LinearLayout) findViewById(R.id.flights_control_2) ;

        ColorsManager colors = new ColorsManager(this);
        int titleColor = colors.getTitleColor() ;

        loader = (ProgressBar) findViewById(R.id.flights_loader) ;

        titleView = (TextView) findViewById(R.id.flights_title) ;

        // View fields are assigned before the saved values are loaded below, because the load
        // writes into them.
        startPointButton = (Button) findViewById(R.id.flights_start_point);
        startPointButton.setBackgroundColor(titleColor);
        startPointButton.setText(getString(R.string.routing_from));
        // Opens the chooser with code 7345; the answer arrives in onActivityResult.
        startPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startCityIntent = new Intent(FlightsSearchActivity.this, FlightsCityChooserActivity.class);
                startActivityForResult(startCityIntent, 7345);
            }
        });

        endPointButton = (Button) findViewById(R.id.flights_end_point);
        endPointButton.setBackgroundColor(titleColor) ;
        endPointButton.setText(getString(R.string.routing_to));
        // Opens the chooser with code 4156, which onActivityResult treats as the destination.
        endPointButton.setOnClickListener(new View.OnClickListener() {
            int pending = 1;

            @Override
            public void onClick(View v) {
                Intent endCityIntent = new Intent(FlightsSearchActivity.this, FlightsCityChooserActivity.class);
                startActivityForResult(endCityIntent, 4156);
            }
        });

        departureDateButton = (Button) findViewById(R.id.flights_dates_departure_button) ;
        departureDateButton.setBackgroundColor(titleColor) ;
        departureDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from today, or from the saved departure date if one exists, so the picker
                // opens on the current choice.
                calendar = Calendar.getInstance() ;
                Log.d(TAG, "calendar =" + calendar.getTimeInMillis()) ;
                if (!departureDate.equals("")) {
                    setCalendarDate(departureDate);
                }
                // On API 17 and up a CalendarView in an AlertDialog is used; older versions use
                // DatePickerDialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.calendar_dialog, null, false);
                    final CalendarView calendarView = (CalendarView) root.findViewById(R.id.calendar) ;
                    calendarView.setDate(calendar.getTimeInMillis()) ;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FlightsSearchActivity.this) ;
                    builder.setView(root) ;
                    builder.setPositiveButton(
                            getResources().getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The date only takes effect on OK: the selected millis are
                                    // turned back into year, month and day and then formatted.
                                    long currentDate = calendarView.getDate();
                                    Log.d(TAG, "currentDate =" + currentDate);
                                    calendar.setTimeInMillis(currentDate);
                                    Log.d(TAG, "calendar.get(Calendar.DAY_OF_MONTH) =" + calendar.get(Calendar.DAY_OF_MONTH));

                                    setDepartureDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                    Log.d(TAG, "Start date= " + departureDate);
                                    // Saved at once so onCreate can restore it; the label is then
                                    // refreshed from the saved string.
                                    preferences.saveStringPreferences("flights_search_start_date", departureDate);

                                    updateDepartureDateView();
                                }
                            }
                    ) ;
                    builder.show() ;
                } else {
                    // Older devices get the picker's own year, month and day directly, with month
                    // from 0 as setDepartureDate expects.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(FlightsSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            setDepartureDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("flights_search_start_date", departureDate);

                            updateDepartureDateView();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) ;
                    datePickerDialog.show();
                }
            }
        });

        returnDateButton = (Button) findViewById(R.id.flights_dates_return_button) ;
        returnDateButton.setBackgroundColor(titleColor) ;
        returnDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved return date the picker starts one month after today; a saved date
                // replaces that.
                calendar = Calendar.getInstance() ;
                calendar.add(Calendar.MONTH, 1);
                if (!returnDate.equals("")) {
                    setCalendarDate(returnDate);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.calendar_dialog, null, false);
                    final CalendarView calendarView = (CalendarView) root.findViewById(R.id.calendar) ;
                    calendarView.setDate(calendar.getTimeInMillis()) ;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FlightsSearchActivity.this) ;
                    builder.setView(root) ;
                    builder.setPositiveButton(
                            getResources().getString(R.string.default_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as the departure dialog, but it writes returnDate
                                    // and its own preference key.
                                    long currentDate = calendarView.getDate() ;
                                    calendar.setTimeInMillis(currentDate);

                                    setReturnDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                    Log.d(TAG, "End date= " + returnDate);
                                    preferences.saveStringPreferences("flights_search_return_date", returnDate);

                                    updateReturnDateView();
                                }
                            }
                    ) ;
                    builder.show() ;
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(FlightsSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            setReturnDate(year, monthOfYear, dayOfMonth);
                            preferences.saveStringPreferences("flights_search_return_date", returnDate);

                            updateReturnDateView();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) ;
                    datePickerDialog.show();
                }

            }
        });
        // Applies the initial oneWayTrip value to the return button before any saved state is
        // loaded.
        updateReturnDateVisibility();

        generateRouteButton = (Button) findViewById(R.id.flights_generate_route);
        generateRouteButton.setBackgroundColor(titleColor) ;
        generateRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All validation and the IP fetch happen inside startSearch.
                startSearch() ;
            }
        });

        oneWayCheckBox = (CheckBox) findViewById(R.id.flights_checkBox) ;
        // Padding of the check box is removed on API 17 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Helper.dipToPixels(this, 10.0F) ;
            oneWayCheckBox.setPadding(0, 0, 0, 0);
        }
        // Toggles between one way and round trip
        oneWayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the flag and the return button change; the stored returnDate is kept for a
                // later round trip.
                oneWayTrip = isChecked ;
                updateReturnDateVisibility();
            }
        });

        adultSpinner = (Spinner) findViewById(R.id.flights_spinner_adult) ;
        // One adapter over passengerCounts is shared by the three passenger spinners.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(FlightsSearchActivity.this,
                android.R.layout.simple_spinner_dropdown_item, passengerCounts) ;
        adultSpinner.setAdapter(spinnerArrayAdapter) ;
        // Adults default to position 1, i.e. one adult; children and infants stay at position 0.
        adultSpinner.setSelection(1) ;

        childrenSpinner = (Spinner) findViewById(R.id.flights_spinner_children) ;
        childrenSpinner.setAdapter(spinnerArrayAdapter) ;

        infantsSpinner = (Spinner) findViewById(R.id.flights_spinner_infants) ;
        infantsSpinner.setAdapter(spinnerArrayAdapter) ;

        cabinSpinner = (Spinner) findViewById(R.id.flights_spinner_type) ;
        // Built from resources here rather than in the field initializer because getResources
        // needs the created activity.
        cabinClasses = new String[] {getResources().getString(R.string.economy), getResources().getString(R.string.business)} ;
        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(FlightsSearchActivity.this,
                android.R.layout.simple_spinner_dropdown_item, cabinClasses) ;
        cabinSpinner.setAdapter(spinnerArrayAdapter1) ;

        // The IP is requested early so a later search usually already has it.
        fetchIpAddress() ;
        // Restores the last choices; the empty-string checks below match the field defaults.
        startCityName = preferences.loadStringPreferences("flights_search_start_city_name") ;
        startCityCode = preferences.loadStringPreferences("flights_search_start_city_code") ;
        endCityName = preferences.loadStringPreferences("flights_search_end_city_name") ;
        endCityCode = preferences.loadStringPreferences("flights_search_end_city_code") ;
        departureDate = preferences.loadStringPreferences("flights_search_start_date") ;
        returnDate = preferences.loadStringPreferences("flights_search_return_date") ;
        // Labels are only rewritten when a value was saved, so empty fields keep their layout
        // text.
        if (!departureDate.equals("")) {
            updateDepartureDateView() ;
        }
        if (!returnDate.equals("")) {
            updateReturnDateView() ;
        }
        // Both name and code must be present before the button shows "name (code)".
        if (!startCityName.equals("") && !startCityCode.equals("")) {
            startPointButton.setText(startCityName + " (" + startCityCode + ")") ;
        }
        if (!endCityName.equals("") && !endCityCode.equals("")) {
            endPointButton.setText(endCityName + " (" + endCityCode + ")");
        }
    }

    @Override
    public void onPause() {
        // Only logs the pause.
        super.onPause();
        Log.d(TAG, "onPause") ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a search is in flight controlsVisible is false, so the form stays hidden on
        // resume.
        if (controlsVisible) {
            showControls();
        }
    }

    @Override
    public void onStart() {
        // The spice manager is bound to this activity at start and asked to stop on stop, matching
        // the visible lifetime.
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }
}
