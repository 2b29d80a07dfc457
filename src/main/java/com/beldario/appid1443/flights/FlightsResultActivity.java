/*
 * Polls a flight search by its id, turns each batch of raw proposals into flat string maps, and
 * shows them in a list sorted by price, with a filter drawer. onCreate starts a refresh loop on
 * the UI thread and sends the first request, which goes to FlightResultListener.
 * processSearchResults parses a batch on a worker thread into allResults; when it completes it
 * copies the rows into results, refreshes the list and requests again. After maxRequests rounds,
 * onSearchFinished stops the loop and builds the drawer, whose price, stops and departure-hour
 * controls run applyFilters over results into filteredResults. Tapping a row sends a click request
 * built from the search id and that row's url value.
 */
package com.beldario.appid1443.flights;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.AirlineNames;
import com.beldario.appid1443.database.FlightsCities;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.network.FlightsGetResultContributor;
import com.beldario.appid1443.network.FlightsGetResultsRequest;
import com.beldario.appid1443.network.FlightsGetResultsService;
import com.beldario.appid1443.network.RobospiceInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * easyTracker and mainDbFileName are used below without being declared here, so they are inherited
 * members.
 */
public class FlightsResultActivity extends SubActivity implements RobospiceInterface
{
    /**
     * Runs requests through FlightsGetResultsService. It is started in onCreate before the first
     * request goes out, and it is told to stop in onDestroy.
     */
    protected com.octo.android.robospice.SpiceManager spiceManager = new com.octo.android.robospice.SpiceManager(
            FlightsGetResultsService.class);
    TextView titleView;
    TextView errorView;
    ListView listView;
    ProgressBar progressBar;
    ProgressBar loaderBar;
    Handler handler;
    DrawerLayout drawerLayout;
    RangeSeekBar<Integer> priceRangeBar;
    TextView resultsView;
    TextView priceFromView;
    TextView priceToView;
    CheckBox directCheckBox;
    CheckBox oneStopCheckBox;
    CheckBox twoStopCheckBox;
    /**
     * Stays null until the first applyFilters call. While it is null, the click handler and the
     * counters use results instead, so its positions must always match the list the adapter was
     * last given.
     */
    ArrayList<HashMap<String, String>> filteredResults;
    final String TAG = "FlightsResultActivity";
    String searchId;
    FlightResultAdapter resultsAdapter;
    /**
     * User-chosen price bounds from the price bar. When both are 0 there is no price filter, and
     * isInPriceRange accepts every row.
     */
    int priceMax;
    int priceMin;
    /**
     * Counts calls to requestResults. With maxRequests at 8, the calls made at counts 0 to 7 each
     * send a request and the call made at count 8 ends the search.
     */
    int requestCounter = 0;
    final int maxRequests = 8;
    /**
     * Milliseconds between refresh ticks of refreshRunnable.
     */
    int refreshDelay = 2000;
    /**
     * Soft cap on stored rows. Once allResults holds this many, a new term is kept only if its
     * price is below 1.1 times the lowest price seen.
     */
    final int maxResultsCount = 1000;
    /**
     * These serve two purposes. During parsing they track the lowest and highest parsed price,
     * which later become the price bar's bounds. During filtering, applyFilters zeroes them and
     * isInPriceRange tracks the extremes of the rows it keeps. A value of 0 means not set yet.
     */
    double minPrice = 0;
    double maxPrice = 0;
    /**
     * Inclusive departure-hour window checked against the first flight of each row. The range 0 to
     * 24 lets every hour through.
     */
    int outboundHourFrom = 0;
    int outboundHourTo = 24;
    int defaultOutboundHourFrom = 0;
    int defaultOutboundHourTo = 24;
    /**
     * Set by onSearchFinished. The filter menu item opens the drawer only when this is true.
     */
    boolean searchFinished = false;
    /**
     * Read from the intent in onCreate. It changes how matchesStops maps flight counts onto the
     * three stop boxes.
     */
    boolean oneWayTrip = false;
    /**
     * Holds every accepted row from all polling rounds so far, keyed 0, 1, 2 and so on in
     * insertion order, because each put uses the current size as its key. copyAndSortResults
     * relies on these keys being contiguous.
     */
    SparseArray<HashMap<String, String>> allResults = new SparseArray<>();
    /**
     * Sorted copy of allResults that the list and the filters read. It keeps its rows when
     * onSearchFinished clears allResults, so the list stays filled.
     */
    ArrayList<HashMap<String, String>> results = new ArrayList<>();
    /**
     * Maps date strings, both arrival and departure dates, to small integers that are stored in
     * the row maps. The counter holds the next free index, so the first new date gets 0 and the
     * next new one gets 1.
     */
    HashMap<String, Integer> arrivalDateIndex = new HashMap<>();
    int arrivalDateCounter = 0;
    /**
     * Uses the same scheme for city names and is shared by departure and arrival names.
     */
    HashMap<String, Integer> departureNameIndex = new HashMap<>();
    int departureNameCounter = 0;

    /**
     * Hands a list to the adapter. Until showResults has created the adapter, this call does
     * nothing.
     */
    private void setAdapterData(ArrayList<HashMap<String, String>> results)
    {
        if (resultsAdapter != null)
        {
            resultsAdapter.setResults(results);
        }
    }

    @Override
    public void setActionBarTitle()
    {
        // The default cheap-flights title is set only when the intent carries no "title" extra;
        // with the extra present, this method leaves the title alone.
        String defaultTitle = getIntent().getStringExtra("title");
        if (defaultTitle == null)
        {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(getString(R.string.cheap_flights));
            }
        }
    }

    /**
     * Performs one polling step. On the very first call it swaps the title and small progress bar
     * for the full loader. Each call then either sends one more results request for the search id
     * or, once maxRequests requests have gone out, ends the search.
     */
    protected void requestResults(String searchId)
    {
        if (requestCounter == 0)
        {
            titleView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loaderBar.setVisibility(View.VISIBLE);
        }
        if (requestCounter < maxRequests)
        {
            FlightsGetResultsRequest request = new FlightsGetResultsRequest(searchId);
            System.gc();
            spiceManager.execute(request, "github", -1L,
                    new FlightResultListener(this));
        }
        else
        {
            onSearchFinished();
        }
        // The post-increment in this log line is the only place requestCounter grows. Without it
        // the count would never reach maxRequests, and polling would never end through
        // onSearchFinished.
        Log.d(TAG, "Request counter= " + requestCounter++);
    }

    /**
     * Shows the rows, or the error state when results is empty. During polling,
     * processSearchResults calls this only for a non-empty list, so the error state can appear
     * only through onSearchFinished. The adapter and its click handler are created once, on the
     * first non-empty call; later calls only hand it the list.
     */
    private void showResults(boolean fininsh)
    {
        if (results != null && results.size() > 0)
        {
            // This runs only mid-search, with a counter of 1 to 7 (the literal 8 here equals
            // maxRequests) and not finishing. Once rows exist, the loader gives way to the title
            // and the small progress bar.
            if (requestCounter > 0 && requestCounter < 8 && !fininsh)
            {
                titleView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loaderBar.setVisibility(View.GONE);
            }
            Log.d(TAG, "Find= " + results.size());
            if (resultsAdapter != null)
            {
                resultsAdapter.setResults(results);
            }
            else
            {
                // The adapter gets the two index maps along with the rows, because the rows hold
                // only indexes for dates and city names.
                resultsAdapter = new FlightResultAdapter(this, results, arrivalDateIndex, departureNameIndex);
                listView.setAdapter(resultsAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        HashMap<String, String> gate;
                        // The tapped position refers to whichever list the adapter was last given:
                        // filteredResults once filters have run, and results before that.
                        if (filteredResults != null)
                        {
                            gate = filteredResults.get(i);
                        }
                        else
                        {
                            gate = results.get(i);
                        }
                        // A row can be clicked through only if it has a url, which
                        // processSearchResults sets only for accepted terms, and only if a search
                        // id is known.
                        if (gate != null && gate.get("url") != null && searchId != null)
                        {
                            easyTracker.send(MapBuilder.createEvent("flights", "result activity click", "loads", null).build());
                            // The click path combines the search id with the row's integer url id.
                            // MyTaskGet then fetches it in the background.
                            String link = "https://api.travelpayouts.com/v1/flight_searches/" + searchId
                                    + "/clicks/" + gate.get("url") + ".json";
                            Log.d(TAG, "url= " + link);
                            new MyTaskGet(FlightsResultActivity.this, TAG).execute(link);
                        }
                    }
                });
            }
            if (fininsh)
            {
                listView.setScrollContainer(true);
            }
        }
        else
        {
            Log.d(TAG, "Nothing find");
            showErrorState();
        }
    }

    /**
     * Reads the "departure_0" value, which processSearchResults builds as the first flight's
     * departure_time, a space, and the airport code. Its first two characters are parsed as the
     * hour. A value starting with "09" gives 9, which passes a window of 6 to 12 because both ends
     * are inclusive. A non-numeric start rejects the row.
     */
    private boolean isInOutboundHours(HashMap<String, String> result)
    {
        String time = result.get("departure_" + 0);
        time = time.substring(0, 2);
        boolean returnState = false;
        int hour = 0;
        try
        {
            hour = Integer.parseInt(time);
            if (outboundHourFrom <= hour && outboundHourTo >= hour)
            {
                returnState = true;
            }
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        return returnState;
    }

    /**
     * Makes three passes over results: stops first, then departure hour, then price, each
     * narrowing the previous list. minPrice and maxPrice are zeroed before the price pass so that
     * isInPriceRange can record the extremes of the rows it keeps. The final list is sorted,
     * counted and shown.
     */
    private void applyFilters(boolean stopApply)
    {
        ArrayList<HashMap<String, String>> first = new ArrayList<>();
        for (int i = 0; i < results.size(); i++)
        {
            HashMap<String, String> gate = results.get(i);
            boolean canAdd = matchesStops(gate);
            if (canAdd)
            {
                first.add(gate);
            }
        }

        ArrayList<HashMap<String, String>> second = new ArrayList<>();
        for (int i = 0; i < first.size(); i++)
        {
            HashMap<String, String> gate = first.get(i);
            boolean canAdd = isInOutboundHours(gate);
            if (canAdd)
            {
                second.add(gate);
            }
        }

        first.clear();
        filteredResults = new ArrayList<>();
        minPrice = 0;
        maxPrice = 0;

        for (int i = 0; i < second.size(); i++)
        {
            HashMap<String, String> gate = second.get(i);
            boolean canAdd = isInPriceRange(gate);
            if (canAdd)
            {
                filteredResults.add(gate);
            }
        }

        // stopApply is true only from the price bar's own listener, so the thumbs the user has
        // just set are not moved. A stops or hour change does move them. For example, with the bar
        // at 100 to 500, if the cheapest row left after unticking direct costs 140, the low thumb
        // moves to 140.
        if (!stopApply)
        {
            updatePriceRange();
        }
        second.clear();
        Collections.sort(filteredResults, new FlightResultComparator(this, "price"));
        updateResultsCount();
        setAdapterData(filteredResults);
    }

    private boolean isInPriceRange(HashMap<String, String> result)
    {
        // With no bounds set, the row is accepted without touching minPrice or maxPrice. Both then
        // stay 0, and updatePriceRange leaves the bar alone.
        if (priceMin == 0 && priceMax == 0)
        {
            return true;
        }
        String price = result.get("price");
        int intPrice;
        try
        {
            // processSearchResults formats prices with the default locale's decimal separator,
            // which may be a comma. The value is truncated, so "199,99" becomes 199 and passes
            // bounds of 100 to 199.
            double dPrice = Double.parseDouble(price.replace(",", "."));
            intPrice = (int) dPrice;
            Log.d(TAG, "price int= " + intPrice);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (priceMin <= intPrice && priceMax >= intPrice)
        {
            Log.d(TAG, "price return true");

            // Each accepted price widens the range of the kept rows, starting from the zeros that
            // applyFilters has just set.
            if (minPrice == 0 || intPrice < minPrice)
            {
                minPrice = intPrice;
                Log.d(TAG, "currentMinPrice= " + minPrice);
            }
            if (maxPrice == 0 || intPrice > maxPrice)
            {
                maxPrice = intPrice;
                Log.d(TAG, "currentMaxPrice= " + maxPrice);
            }
            return true;
        }
        return false;
    }

    // "hash_map_counter" holds the number of flights in the proposal
    private boolean matchesStops(HashMap<String, String> result)
    {
        // A one-way trip counts as direct with 1 flight, one stop with 2, and two or more stops
        // with more than 2. A round trip counts the flights of both directions: 2 is direct, 3 or
        // 4 is one stop, and more than 4 is two or more. A missing or non-numeric count stays 0,
        // matches no box, and drops the row. The checkbox fields are null until setupFilterDrawer
        // runs.
        int stopsCount = 0;
        boolean returnState = false;
        String stops = result.get("hash_map_counter");
        try
        {
            stopsCount = Integer.parseInt(stops);
        }
        catch (NumberFormatException e)
        {
        }
        if (oneWayTrip)
        {
            if (directCheckBox.isChecked() && stopsCount == 1)
            {
                returnState = true;
            }
            else if (oneStopCheckBox.isChecked() && stopsCount == 2)
            {
                returnState = true;
            }
            else if (twoStopCheckBox.isChecked() && stopsCount > 2)
            {
                returnState = true;
            }
        }
        else
        {
            if (directCheckBox.isChecked() && stopsCount == 2)
            {
                returnState = true;
            }
            else if (oneStopCheckBox.isChecked() && (stopsCount == 3 || stopsCount == 4))
            {
                returnState = true;
            }
            else if (twoStopCheckBox.isChecked() && stopsCount > 4)
            {
                returnState = true;
            }
        }

        return returnState;
    }

    // auto refresh list
    Runnable refreshRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            refreshTick();
            // The runnable posts itself again, so ticks repeat every refreshDelay milliseconds on
            // the UI thread, where the handler was created, until stopAutoRefresh removes the
            // pending post.
            handler.postDelayed(refreshRunnable, refreshDelay);
        }

    };

    final void refreshTick()
    {
        // While rows exist, the title shows the "(shown/total)" counter. With no rows yet, it
        // shows the plain cheap-flights title.
        if (allResults != null && allResults.size() != 0)
        {
            if (allResults.size() < maxResultsCount)
            {
                updateResultsCount();
            }
            else
            {
                updateResultsCount();
            }
        }
        else
        {
            titleView.setText(getResources().getString(R.string.cheap_flights));
        }
    }

    final void onSearchFinished()
    {
        // This is the only call to stopAutoRefresh; onDestroy also ends the loop by coming through
        // here. Clearing allResults leaves the displayed rows in results untouched.
        stopAutoRefresh();
        allResults.clear();
        titleView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loaderBar.setVisibility(View.GONE);
        // Setting this before showResults skips the mid-search view switch and allows the filter
        // drawer to open. setupFilterDrawer then uses the minPrice and maxPrice gathered during
        // parsing as the price bar's bounds.
        searchFinished = true;
        showResults(searchFinished);
        setupFilterDrawer();
    }

    void startAutoRefresh()
    {
        // Runs the first tick directly and synchronously, and that tick schedules the rest. The
        // handler must already exist, and onCreate creates it first.
        refreshRunnable.run();
    }

    void stopAutoRefresh()
    {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Rebuilds results from allResults and sorts it by price. This runs on the UI thread at the
     * end of each polling round.
     */
    final void copyAndSortResults()
    {
        Log.d(TAG, "updateAndSorArray");
        // When allResults is empty, as it is after onSearchFinished, results is left untouched.
        if (allResults != null && allResults.size() > 0)
        {
            Log.d(TAG, "array.size() = " + allResults.size());
            // Rebuilt from scratch each round because allResults holds the rows of every round,
            // not just the newest batch.
            results.clear();
            if (results != null)
            {
                for (int i = 0; i < allResults.size(); i++)
                {
                    HashMap<String, String> result = allResults.get(i);
                    results.add(i, result);
                }
                Collections.sort(results, new FlightResultComparator(this, "price"));
            }
        }
    }

    /**
     * Writes "(shown/total)" into both the drawer header and the title. For example, 37 of 120
     * rows passing the filters gives "(37/120)". Before any filtering, both numbers are the total.
     */
    private void updateResultsCount()
    {
        if (results != null)
        {
            if (filteredResults != null)
            {
                resultsView.setText(getString(R.string.results) + " (" + filteredResults.size() + "/"
                        + results.size() + ")");
                titleView.setText(getString(R.string.results) + " (" + filteredResults.size() + "/"
                        + results.size() + ")");
            }
            else
            {
                resultsView.setText(getString(R.string.results) + " (" + results.size() + "/" + results
                        .size() + ")");
                titleView.setText(getString(R.string.results) + " (" + results.size() + "/" + results
                        .size() + ")");
            }
        }
    }

    /**
     * Moves the price bar's thumbs and labels to minPrice and maxPrice. This is skipped when both
     * are 0, which happens when no price bounds are set or when no row passed. The labels show the
     * double as text, so 140 appears as "140.0".
     */
    private void updatePriceRange()
    {
        if (priceRangeBar != null)
        {
            if (minPrice != 0 || maxPrice != 0)
            {
                priceRangeBar.setSelectedMinValue((int) minPrice);
                priceFromView.setText(minPrice + "");
                priceRangeBar.setSelectedMaxValue((int) maxPrice);
                priceToView.setText(maxPrice + "");
            }
        }
    }

    /**
     * Builds the drawer's controls after the search is over, looking up views from the
     * flights_result layout. The stop checkbox fields stay null until this runs, and matchesStops
     * reads them, so no filter may fire before it.
     */
    private void setupFilterDrawer()
    {
        LinearLayout drawer = (LinearLayout) findViewById(R.id.flights_result_right_drawer);
        // An empty click listener makes the drawer clickable, so taps on its blank areas stop
        // there instead of reaching the list behind it.
        drawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        // Price range
        priceFromView = (TextView) findViewById(R.id.flights_result_right_drawer_price_from);
        priceToView = (TextView) findViewById(R.id.flights_result_right_drawer_price_to);
        priceFromView.setText(((int) minPrice) + "");
        priceToView.setText(((int) maxPrice) + "");
        // The price bar spans the lowest and highest prices seen while parsing, truncated to whole
        // units. For example, 89.9 to 1530.4 gives a range of 89 to 1530.
        priceRangeBar = new RangeSeekBar<>((int) minPrice, (int) maxPrice, this);

        priceRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar
                .OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer
                    maxValue)
            {
                // Storing the bounds turns on the price check in isInPriceRange. Passing true
                // keeps applyFilters from resetting the thumbs the user has just set.
                priceMin = minValue;
                priceMax = maxValue;
                priceFromView.setText(minValue + "");
                priceToView.setText(maxValue + "");
                easyTracker.send(MapBuilder.createEvent("flights", "result activity", "price filter apply", null).build());
                applyFilters(true);
            }
        });

        LinearLayout priceLinear = (LinearLayout) findViewById(R.id
                .flights_result_right_drawer_price_container);
        priceLinear.addView(priceRangeBar);

        // checkboxes
        directCheckBox = (CheckBox) findViewById(R.id.flights_result_right_drawer_direct);
        // All three stop boxes follow one rule: any change refilters everything and lets the price
        // thumbs move to the extremes of the rows left. The checked state itself is read later, in
        // matchesStops.
        directCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                easyTracker.send(MapBuilder.createEvent("flights", "result activity", "direct filter apply", null).build());
                applyFilters(false);
            }
        });

        oneStopCheckBox = (CheckBox) findViewById(R.id.flights_result_right_drawer_one_stop);
        oneStopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                easyTracker.send(MapBuilder.createEvent("flights", "result activity", "one stop filter apply", null).build());
                applyFilters(false);
            }
        });

        twoStopCheckBox = (CheckBox) findViewById(R.id.flights_result_right_drawer_two_stop);
        twoStopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                easyTracker.send(MapBuilder.createEvent("flights", "result activity", "two stops filter apply", null).build());
                applyFilters(false);
            }
        });

        final TextView outboundFromTitle = (TextView) findViewById(R.id
                .flights_result_right_drawer_outbound_form);
        final TextView outboundToTitle = (TextView) findViewById(R.id
                .flights_result_right_drawer_outbound_to);
        // The bar spans hours 0 to 24. isInOutboundHours compares with both ends inclusive, so the
        // initial range admits every row with a parseable hour.
        final RangeSeekBar<Integer> outboundRangeBar = new RangeSeekBar<>(0, 24, this);
        outboundRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar
                .OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer
                    maxValue)
            {
                easyTracker.send(MapBuilder.createEvent("flights", "result activity", "outbound filter apply", null).build());
                outboundHourTo = maxValue;
                outboundHourFrom = minValue;
                // The labels show whole hours, so bounds of 6 and 14 read "6:00" and "14:00".
                outboundFromTitle.setText(minValue + ":00");
                outboundToTitle.setText(maxValue + ":00");
                applyFilters(false);
            }
        });

        final LinearLayout outboundLinear = (LinearLayout) findViewById(R.id
                .flights_result_right_drawer_outbound_seek_container);
        outboundLinear.addView(outboundRangeBar);
    }


    public void showErrorState()
    {
        // Detaches the adapter and hides both progress indicators, leaving only the error text.
        listView.setAdapter(null);
        errorView.setVisibility(View.VISIBLE);
        loaderBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Parses one response batch off the UI thread, then refreshes the list on the UI thread and
     * asks for the next round. Each proposal yields one row per accepted gate term, with its own
     * price, currency and url, and shared flight details. Carrier and airport names are looked up
     * in the two database tables, and the results are cached for the batch in airlinesNamesMap.
     */
    protected void processSearchResults(final FlightsGetResultContributor.List contributorList)
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] param)
            {
                Log.d(TAG, "Start background work= " + contributorList.size());
                FlightsCities citiesTable = new FlightsCities(FlightsResultActivity.this,
                        mainDbFileName);
                AirlineNames airlinesNames = new AirlineNames(FlightsResultActivity.this,
                        mainDbFileName);
                HashMap<String, String> airlinesNamesMap = new HashMap<>();

                for (int i = 0; i < contributorList.size(); i++)
                {
                    FlightsGetResultContributor contributor = contributorList.get(i);
                    if (contributor != null)
                    {
                        ArrayList<String> gateIdList = new ArrayList<>();
                        LinkedTreeMap meta = contributor.meta;
                        Log.d(TAG, "meta= " + meta);
                        if (meta != null)
                        {
                            // Collects the ids of gates whose good_count is above 0; only their
                            // terms are read below. Gson stores JSON numbers in these maps as
                            // Double, so an id of 12 arrives as 12.0 and is turned into "12" to
                            // match the keys of a proposal's terms.
                            ArrayList gatesMeta = (ArrayList) meta.get("gates");
                            if (gatesMeta != null && gatesMeta.size() > 0)
                            {
                                for (int a = 0; a < gatesMeta.size(); a++)
                                {
                                    LinkedTreeMap k = (LinkedTreeMap) gatesMeta.get(a);
                                    if (k != null)
                                    {
                                        Object good = k.get("good_count");
                                        if (good != null)
                                        {
                                            double goodCount = 0;
                                            try
                                            {
                                                // A good_count that fails to parse stays 0, which
                                                // leaves that gate out.
                                                goodCount = Double.parseDouble(good.toString());
                                            }
                                            catch (NumberFormatException ignored)
                                            {
                                                Log.d(TAG, "NumberFormatException2");
                                            }
                                            if (goodCount > 0)
                                            {
                                                Object id = k.get("id");
                                                if (id != null)
                                                {
                                                    try
                                                    {
                                                        double double1 = Double.parseDouble(id.toString());
                                                        String gateId = String.valueOf((int) double1);
                                                        gateIdList.add(gateId);
                                                    }
                                                    catch (NumberFormatException ignored)
                                                    {
                                                        Log.d(TAG, "NumberFormatException3");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            meta.clear();
                        }

                        ArrayList proposals = contributor.proposals;
                        if (proposals != null && proposals.size() > 0)
                        {
                            // One map is created per accepted gate term. Segment fields are
                            // written to the most recently created map and then copied to the
                            // proposal's other maps. The url goes to the map of its own term. A
                            // proposal with no accepted term leaves this null, and its segments
                            // are skipped.
                            HashMap<String, String> resultHashMap = null;
                            // Process this proposal
                            for (int a = 0; a < proposals.size(); a++)
                            {
                                resultHashMap = null;
                                ArrayList<HashMap<String, String>> proposalMaps = new ArrayList<>();

                                LinkedTreeMap proposal = (LinkedTreeMap) proposals.get(a);
                                if (proposal != null)
                                {
                                    LinkedTreeMap terms = (LinkedTreeMap) proposal.get("terms");
                                    // With no gate ids, no term is read and resultHashMap stays
                                    // null, so the whole proposal is dropped.
                                    if (terms != null && gateIdList.size() > 0)
                                    {
                                        for (int z = 0; z < gateIdList.size(); z++)
                                        {
                                            LinkedTreeMap hashMap = (LinkedTreeMap) terms.get(gateIdList.get
                                                    (z));
                                            if (hashMap != null)
                                            {
                                                Object currency = hashMap.get("currency");
                                                // When the device language is Russian, terms in any
                                                // currency other than RUB are skipped. In other
                                                // languages every currency passes here, but a null
                                                // currency still fails the check that creates a row.
                                                if (currency != null && Locale.getDefault()
                                                        .getLanguage()
                                                        .equals("ru"))
                                                {
                                                    if (!currency.toString().toUpperCase().equals("RUB"))
                                                    {
                                                        continue;
                                                    }
                                                }
                                                Object price = hashMap.get("price");
                                                boolean termAccepted = false;
                                                double doublePrice;
                                                if (price != null && !price.equals(""))
                                                {
                                                    try
                                                    {
                                                        doublePrice = Double.parseDouble(price.toString()
                                                                .replace(",", "."));

                                                        // The running extremes are widened before the cap
                                                        // check below, so the current term's own price
                                                        // already counts as the lowest seen.
                                                        if (minPrice == 0 || minPrice > doublePrice)
                                                        {
                                                            minPrice = doublePrice;
                                                        }

                                                        if (maxPrice == 0 || maxPrice < doublePrice)
                                                        {
                                                            maxPrice = doublePrice;
                                                        }

                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        Log.d(TAG, "NumberFormatException= " + price);
                                                        continue;
                                                    }
                                                    // Find min price cell
                                                    if ((allResults.size() < maxResultsCount || doublePrice <
                                                            (minPrice * 1.1)) && currency != null)
                                                    {
                                                        resultHashMap = new HashMap<>();
                                                        // Rounds to at most two decimals and uses the
                                                        // default locale's separator, so 1234.567 becomes
                                                        // "1234.57" or "1234,57".
                                                        DecimalFormat df = new DecimalFormat("#.##");
                                                        String dd = df.format(doublePrice);
                                                        resultHashMap.put("price", dd);
                                                        resultHashMap.put("currency", currency.toString());
                                                        // Using the current size as the key keeps the keys
                                                        // of allResults contiguous from 0, as
                                                        // copyAndSortResults needs.
                                                        allResults.put(allResults.size(), resultHashMap);
                                                        proposalMaps.add(resultHashMap);
                                                        termAccepted = true;
                                                    }
                                                }

                                                Object url = hashMap.get("url");
                                                // termAccepted stops this term's url from landing in
                                                // an earlier term's row when this term itself was
                                                // rejected.
                                                if (url != null && resultHashMap != null && termAccepted)
                                                {
                                                    try
                                                    {
                                                        // The url id also arrives as a Double; 845.0 becomes
                                                        // "845", the form used in the click request path.
                                                        double double1 = Double.parseDouble(url.toString());
                                                        String intUrlId = String.valueOf((int) double1);
                                                        resultHashMap.put("url", intUrlId);
                                                    }
                                                    catch (NumberFormatException ignored)
                                                    {
                                                        Log.d(TAG, "NumberFormatException4");
                                                    }
                                                }
                                            }
                                        }
                                        terms.clear();
                                    }

                                    if (resultHashMap != null)
                                    {
                                        // segmentCounter numbers flights across all segments, not
                                        // the segments themselves. With two segments of one and
                                        // two flights, the keys run _0, _1 and _2, and
                                        // hash_map_counter ends as "3".
                                        int segmentCounter = 0;
                                        ArrayList segments = (ArrayList) proposal.get("segment");
                                        if (segments != null)
                                        {
                                            for (int s = 0; s < segments.size(); s++)
                                            {
                                                LinkedTreeMap segment = (LinkedTreeMap) segments.get(s);
                                                if (segment != null)
                                                {
                                                    ArrayList flights = (ArrayList) segment.get("flight");
                                                    if (flights != null)
                                                    {
                                                        for (int f = 0; f < flights.size(); f++)
                                                        {
                                                            LinkedTreeMap flight = (LinkedTreeMap) flights.get
                                                                    (f);
                                                            Object arrivalDate = flight.get("arrival_date");
                                                            if (arrivalDate != null)
                                                            {
                                                                // A date seen before, in this batch or an earlier
                                                                // one, reuses its index, so equal dates in different
                                                                // rows get equal strings.
                                                                if (arrivalDateIndex.get(arrivalDate.toString()) ==
                                                                        null)
                                                                {
                                                                    arrivalDateIndex.put(arrivalDate.toString(),
                                                                            arrivalDateCounter);
                                                                    arrivalDateCounter++;
                                                                }
                                                                resultHashMap.put("arrival_date_" +
                                                                                segmentCounter,
                                                                        arrivalDateIndex.get(arrivalDate.toString())
                                                                                .toString());
                                                            }
                                                            Object duration = flight.get("duration");
                                                            if (duration != null)
                                                            {
                                                                int intDuration = 0;
                                                                try
                                                                {
                                                                    double double1 = Double.parseDouble(duration
                                                                            .toString());
                                                                    intDuration = (int) double1;
                                                                }
                                                                catch (NumberFormatException ignored)
                                                                {
                                                                }
                                                                // A duration that fails to parse is stored as "0".
                                                                resultHashMap.put("duration_" + segmentCounter,
                                                                        String.valueOf(intDuration));
                                                            }
                                                            Object airline = flight.get("operating_carrier");
                                                            if (airline != null)
                                                            {
                                                                String airlineName = airlinesNamesMap.get(airline
                                                                        .toString());
                                                                // Each carrier code is queried at most once per
                                                                // batch. A code with no matching row is cached as an
                                                                // empty string so the query is not repeated. If the
                                                                // table does not exist, the name stays null and null
                                                                // is stored.
                                                                if (airlineName == null && airlinesNames
                                                                        .isTableExists())
                                                                {
                                                                    SparseArray<HashMap<String, String>> selectArray =
                                                                            airlinesNames
                                                                                    .select(new String[]{"name"}
                                                                                            , "code LIKE ?",
                                                                                            new String[]{airline
                                                                                                    .toString()});
                                                                    if (selectArray != null && selectArray
                                                                            .size() > 0)
                                                                    {
                                                                        airlineName = selectArray.get(0).get
                                                                                ("name");
                                                                    }
                                                                    else
                                                                    {
                                                                        airlineName = "";
                                                                    }
                                                                    airlinesNamesMap.put(airline.toString(),
                                                                            airlineName);
                                                                }
                                                                resultHashMap.put("operating_carrier_name_" +
                                                                        segmentCounter, airlineName);
                                                            }
                                                            Object departure = flight.get("departure");
                                                            if (departure != null)
                                                            {
                                                                String cityName = airlinesNamesMap.get(departure
                                                                        .toString());
                                                                // City names come from the cities table and are
                                                                // cached in the same map as carrier names, keyed by
                                                                // airport code.
                                                                if (cityName == null && citiesTable
                                                                        .isTableExists())
                                                                {
                                                                    SparseArray<HashMap<String, String>> selectArray =
                                                                            citiesTable
                                                                                    .select(new String[]{"name"
                                                                                            }, "code LIKE ?", new
                                                                                            String[]{departure
                                                                                            .toString()});
                                                                    if (selectArray != null && selectArray
                                                                            .size() > 0)
                                                                    {
                                                                        cityName = selectArray.get(0).get
                                                                                ("name");
                                                                    }
                                                                    else
                                                                    {
                                                                        cityName = "";
                                                                    }
                                                                    airlinesNamesMap.put(departure.toString(),
                                                                            cityName);
                                                                }
                                                                // With no cities table, the name stays null and no
                                                                // departure_name key is written, but the departure
                                                                // time below is still stored.
                                                                if (cityName != null)
                                                                {
                                                                    if (departureNameIndex.get(cityName) == null)
                                                                    {
                                                                        departureNameIndex.put(cityName,
                                                                                departureNameCounter);
                                                                        departureNameCounter++;
                                                                    }
                                                                    resultHashMap.put("departure_name_" +
                                                                                    segmentCounter,
                                                                            departureNameIndex.get(cityName)
                                                                                    .toString());
                                                                }


                                                                Object departureDate = flight.get
                                                                        ("departure_time");
                                                                if (departureDate != null)
                                                                {
                                                                    // Stored as the departure time, a space, and the
                                                                    // airport code. isInOutboundHours reads the hour
                                                                    // from the first two characters of the _0 entry.
                                                                    resultHashMap.put("departure_" +
                                                                            segmentCounter, departureDate
                                                                            .toString() + " " + departure
                                                                            .toString());
                                                                }
                                                            }

                                                            Object arrival = flight.get("arrival");
                                                            if (arrival != null)
                                                            {
                                                                String cityName = airlinesNamesMap.get(arrival
                                                                        .toString());
                                                                if (cityName == null && citiesTable
                                                                        .isTableExists())
                                                                {
                                                                    SparseArray<HashMap<String, String>> selectArray =
                                                                            citiesTable
                                                                                    .select(new String[]{"name"
                                                                                            }, "code LIKE ?", new
                                                                                            String[]{arrival
                                                                                            .toString()});
                                                                    if (selectArray != null && selectArray
                                                                            .size() > 0)
                                                                    {
                                                                        cityName = selectArray.get(0).get
                                                                                ("name");
                                                                    }
                                                                    else
                                                                    {
                                                                        cityName = "";
                                                                    }
                                                                    airlinesNamesMap.put(arrival.toString(),
                                                                            cityName);
                                                                }
                                                                if (cityName != null)
                                                                {
                                                                    // Arrival cities share departureNameIndex, so a city
                                                                    // gets the same index whether it appears as a
                                                                    // departure or an arrival.
                                                                    if (departureNameIndex.get(cityName) == null)
                                                                    {
                                                                        departureNameIndex.put(cityName,
                                                                                departureNameCounter);
                                                                        departureNameCounter++;
                                                                    }
                                                                    resultHashMap.put("arrival_name_" +
                                                                                    segmentCounter,
                                                                            departureNameIndex.get(cityName)
                                                                                    .toString());
                                                                }

                                                                Object arrivalTime = flight.get
                                                                        ("arrival_time");
                                                                if (arrivalTime != null)
                                                                {
                                                                    // Stored in the same form as the departure value:
                                                                    // the arrival time, a space, and the airport code.
                                                                    resultHashMap.put("arrival_" +
                                                                            segmentCounter, arrivalTime
                                                                            .toString() + " " + arrival
                                                                            .toString());
                                                                }
                                                            }

                                                            Object departDate = flight.get("departure_date");
                                                            if (departDate != null)
                                                            {
                                                                // Departure dates go into the same arrivalDateIndex
                                                                // as arrival dates, so one index scheme covers both.
                                                                if (arrivalDateIndex.get(departDate.toString()) ==
                                                                        null)
                                                                {
                                                                    arrivalDateIndex.put(departDate.toString(),
                                                                            arrivalDateCounter);
                                                                    arrivalDateCounter++;
                                                                }
                                                                resultHashMap.put("departure_date_" +
                                                                                segmentCounter,
                                                                        arrivalDateIndex.get(departDate.toString())
                                                                                .toString());
                                                            }
                                                            segmentCounter++;
                                                            // Rewritten after each flight, so the final value is
                                                            // the proposal's total flight count, which
                                                            // matchesStops reads.
                                                            resultHashMap.put("hash_map_counter", String.valueOf
                                                                    (segmentCounter));
                                                        }
                                                    }
                                                }
                                            }
                                            segments.clear();
                                        }
                                        // After this loop, every row of the proposal carries the
                                        // same flight keys, while each keeps its own price,
                                        // currency and url.
                                        for (HashMap<String, String> gateMap : proposalMaps)
                                        {
                                            if (gateMap != resultHashMap)
                                            {
                                                for (Map.Entry<String, String> entry : resultHashMap.entrySet())
                                                {
                                                    String key = entry.getKey();
                                                    if (!key.equals("price") && !key.equals("currency")
                                                            && !key.equals("url"))
                                                    {
                                                        gateMap.put(key, entry.getValue());
                                                    }
                                                }
                                            }
                                        }
                                        proposal.clear();
                                    }
                                }
                            }
                            // The raw proposals have all been turned into row maps by now, and
                            // this empties the list they came in.
                            proposals.clear();
                        }
                    }
                }
                // The list is cleared after all its contributors are handled.
                contributorList.clear();
                // Both table helpers are closed only after the last lookup of the batch.
                airlinesNames.closeDatabase();
                citiesTable.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Object o)
            {
                // Runs on the UI thread. The list is refreshed only when rows exist, so an empty
                // round mid-search does not show the error state. The next request is sent every
                // time, which keeps polling going until requestResults reaches maxRequests.
                copyAndSortResults();
                if (results != null && results.size() > 0)
                {
                    searchFinished = false;
                    showResults(searchFinished);
                }
                requestResults(searchId);
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.flights_result);
        // Must start before requestResults below sends the first request.
        spiceManager.start(this);

        easyTracker.send(MapBuilder.createEvent("flights", "result activity", "loads", null).build());

        // Created on the UI thread before startAutoRefresh, which posts to it.
        handler = new Handler();

        progressBar = (ProgressBar) findViewById(R.id.flights_result_progressBar);
        loaderBar = (ProgressBar) findViewById(R.id.flights_result_loader);
        listView = (ListView) findViewById(R.id.flights_result_listView);
        errorView = (TextView) findViewById(R.id.flights_result_error);
        titleView = (TextView) findViewById(R.id.flights_result_title);

        drawerLayout = (DrawerLayout) findViewById(R.id.flights_result_drawer);
        // Swiping cannot open the filter drawer; it opens only from the filter menu item, after
        // the search has finished.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        resultsView = (TextView) findViewById(R.id.flights_result_right_drawer_results);

        Intent intent = getIntent();
        searchId = intent.getStringExtra("search_id");
        // Defaults to a round trip when the extra is absent.
        oneWayTrip = intent.getBooleanExtra("is_this_one_way_trip", false);

        // Starts the refresh loop and the first poll. With a missing or empty search id, the
        // search screen is opened instead.
        if (searchId != null && !searchId.equals(""))
        {
            Log.d(TAG, "searchId= " + searchId);
            startAutoRefresh();
            requestResults(searchId);
        }
        else
        {
            // go search screen
            Intent accIntent = new Intent(this, FlightsSearchActivity.class);
            startActivity(accIntent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flights_result, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the request service and, through onSearchFinished, removes the pending refresh
        // post so that no tick runs after destruction.
        spiceManager.shouldStop();
        onSearchFinished();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int id = item.getItemId();


        switch (id)
        {
            case R.id.flights_filter:
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                else
                {
                    // The drawer's controls are created only in onSearchFinished, so before then a
                    // dialog explains that the search is still running.
                    if (searchFinished)
                    {
                        easyTracker.send(MapBuilder.createEvent("flights", "result activity", "open filter", null).build());
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                    else
                    {
                        easyTracker.send(MapBuilder.createEvent("flights", "result activity",
                                "try open filter, but searching not finished", null).build());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.search_is_not_finished));
                        builder.setPositiveButton(getString(R.string.default_ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                    }
                                });
                        builder.show();
                    }
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void openGateUrl(Object object)
    {
        Log.d(TAG, "Object= " + object);
        if (object != null)
        {
            // Expects an org.json.simple.JSONObject with a "url" entry and opens it with
            // ACTION_VIEW. Any other non-null type fails this cast with a ClassCastException, and
            // a null object or a missing url does nothing.
            org.json.simple.JSONObject map = (org.json.simple.JSONObject) object;
            Object url = map.get("url");
            if (url != null)
            {
                Log.d(TAG, "gate url= " + url);
                String appLink = url.toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                startActivity(intent);
            }
        }
    }

}
