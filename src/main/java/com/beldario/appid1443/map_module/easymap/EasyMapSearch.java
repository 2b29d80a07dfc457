/*
 * Finds places for the map screen's search box and shows them as a tappable list. A query moves
 * through a chain in which each background database lookup starts the next step from its
 * onPostExecute. searchCategories leads to searchByName, which adds named points and passes the
 * text to addPointFromText; that adds a point when the text is two numbers and then calls
 * searchByAddress. searchByAddress either asks the activity for an online lookup or runs
 * searchAddressOffline, whose results go to savePointsToDb, then onSearchFinished and
 * populateSearchList. The points list is the shared state: startSearch and startLoadingHistory
 * clear it, the search steps append to it on the UI thread, and savePointsToDb copies it into the
 * table that populateSearchList draws from.
 */
package com.beldario.appid1443.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.AddressTable;
import com.beldario.appid1443.database.AddressVirtualTable;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.EasySearchHistoryTable;
import com.beldario.appid1443.database.EasySearchTable;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.MarkersVirtualTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.map_module.GeoPoint2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The query helpers called inside doInBackground (searchAddressVirtual, searchMarkersByName,
 * searchMarkersFts and queryLocalAddresses) only read the database and return rows; none of them
 * touches points, which is appended to from onPostExecute callbacks.
 */
public class EasyMapSearch {
    /** Log tag */
    final String logTag = "EasyMapActivity";
    final String tableVersionLimit = "2";
    final String resultLimit = "250";

    /** Shortest query sent to the online address search */
    final int minAddressLength = 7;
    /**
     * Screen that owns the search. It supplies the database file name, the search bar, list and
     * loader views, pendingQuery and searchDone, and the actions that open points and categories
     * or run the online address search.
     */
    EasyMapActivity activity;
    /**
     * Analytics tracker. Events are sent when a five-character query starts and when a result row
     * opens a point or a category.
     */
    EasyTracker tracker;
    /** Data version read from the version table */
    int dbVersion = 0;
    /**
     * Constructor with Map activity as parameter. Activity uses for search and
     * adding points to map
     */
    public EasyMapSearch(EasyMapActivity activity, EasyTracker tracker2) {
        super();
        this.activity = activity;
        this.tracker = tracker2;

        // Reads the data version once, from the first row's sqlite column, and searchByName picks
        // its table by this value. A missing table or no rows leave it at 0, and a non-numeric
        // value makes Integer.valueOf throw out of the constructor.
        DbManager db = new VersionTable(activity, activity.mainDbFileName);
        if (db.isTableExists()) {
            SparseArray<HashMap<String, String>> mapList = db
                    .select(new String[] { "sqlite" });
            if (mapList != null && mapList.size() != 0)
                dbVersion = Integer.valueOf(mapList.get(0).get(
                        "sqlite"));
        }
        // Closed on both paths, whether or not the version table exists.
        db.closeDatabase();

    }
    /** Points found by the current search */
    ArrayList<GeoPoint2> points = new ArrayList<GeoPoint2>();

    /**
     * True while a search is running
     */
    protected boolean searching = false;

    /**
     * Search addresses in the full text table by word prefixes
     */
    SparseArray<HashMap<String, String>> searchAddressVirtual(
            String pQuery, AddressVirtualTable db) {
        // Callers need at least one word: an empty query gives an empty list, and get(0) then
        // throws.
        ArrayList<String> myQueries = splitWords(pQuery);
        Log.d(logTag, "queryByWords= " + myQueries);
        // Each word becomes an FTS prefix term, so "main st" gives "main* st*", which matches rows
        // whose msa_search has words starting with main and with st.
        String[] queryValues = new String[] { myQueries.get(0) + "*" };
        for (int i = 1; i < myQueries.size(); i++) {
            queryValues[0] = queryValues[0] + " " + myQueries.get(i) + "*";
        }
        Log.d(logTag, "queryValues= " + queryValues[0]);
        // Only latitude, longitude and msa_address are read; loadPointsAsync keeps just the first
        // two.
        SparseArray<HashMap<String, String>> mapList = db.select(
                new String[] { "latitude",
                        "longitude", "msa_address" },
                "msa_search MATCH ?", queryValues, null,
                null, null, "250");

        return mapList;
    }

    /**
     * Search points by name with LIKE when no virtual table exists
     */
    SparseArray<HashMap<String, String>> searchMarkersByName(
            String pQuery, MarkersTable db) {
        // Chosen by searchByName when dbVersion is nonzero and below 3; it runs inside
        // doInBackground.
        Log.d(logTag, "Search by name. No virtual table");
        // Returned values
        String[] resultColumns = new String[] { "latitude",
                "longitude", "name",
                "server_id" };
        // Split query to words
        ArrayList<String> myQueries = splitWords(pQuery);
        Log.d(logTag, "queryByWords= " + myQueries);
        // Case variants wrapped in % for LIKE. For ["main","st"] this yields "%main st%", "%Main
        // st%", "%MAIN ST%" and "%Main St%"; a single word yields only the first three.
        String[] queryValues = buildLikePatterns(myQueries, false);
        for (String s : queryValues)
            Log.d(logTag, "queryValues= " + s);
        // One LIKE term per pattern joined by OR, so four patterns give four placeholders and the
        // bind array lines up with them one to one.
        String querySelection = "name LIKE ?";
        for (int i = 1; i < queryValues.length; i++) {
            querySelection = querySelection + " OR name LIKE ?";
        }
        Log.d(logTag, "keyQuery= " + querySelection);
        // Select all information about point
        SparseArray<HashMap<String, String>> mapList = db.select(
                resultColumns, querySelection, queryValues, null, null, null,
                "250");

        return mapList;
    }

    /**
     * Search points by name in the virtual table
     */
    SparseArray<HashMap<String, String>> searchMarkersFts(
            String pQuery, MarkersVirtualTable db) {
        // Chosen by searchByName when dbVersion is 3 or more; it runs inside doInBackground.
        Log.d(logTag, "Search by name. Virtual table existing");
        // Returned values
        String[] resultColumns = new String[] { "latitude",
                "longitude", "name",
                "server_id" };
        // Split query to words by space
        ArrayList<String> myQueries = splitWords(pQuery);
        Log.d(logTag, "queryByWords= " + myQueries);
        // With fts set, the case variants come back folded into one MATCH expression of quoted
        // phrases joined by OR, each phrase ending in a prefix star. For ["main","st"] that is
        // "main st*" OR "Main st*" OR "MAIN ST*" OR "Main St*", each quoted.
        String[] queryValues = buildLikePatterns(myQueries, true);
        for (String s : queryValues)
            Log.d(logTag, "queryValues= " + s);
        // Select all information about point
        SparseArray<HashMap<String, String>> mapList = db.select(
                resultColumns, "name MATCH ?",
                queryValues, null, null, null, "250");

        return mapList;
    }

    /**
     * Runs on the UI thread from a result row's click. It stores the tapped row in the history
     * table and then opens it. The icon_url argument is what gets stored under server_id and, for
     * points, is passed to openPoint as the point id.
     */
    final void saveHistory(String icon_url, String name, String address,
                           String latitude, String longitude, String mapIdString) {
        ContentValues values = new ContentValues();
        values.put("name", name);// name
        values.put("address", address);// address
        values.put("server_id", icon_url);// server_id
        values.put("latitude", latitude);// latitude
        values.put("longitude", longitude);// longitude
        values.put("map_id", mapIdString);
        EasySearchHistoryTable mSearchHistoryTable = new EasySearchHistoryTable(
                activity);
        // createTableIfNotExists runs before insert so the insert has a table even when no history
        // was ever saved.
        mSearchHistoryTable.createTableIfNotExists();
        mSearchHistoryTable.insert(values);
        mSearchHistoryTable.closeDatabase();

        // A null or empty map id means the row is a point; any other value marks a category, and
        // the map id is opened instead.
        if (mapIdString == null || mapIdString.equals("")) {
            String iconUrl = icon_url;
            // A row with no server id has no point id to open. Rows from a parsed coordinate pair
            // or from the address table are examples, since their server_id was saved as an empty
            // string. In that case the id returned by activity.createPoint from the row's fields
            // is opened instead.
            if (iconUrl == null || iconUrl.equals(""))
                iconUrl = activity.createPoint(iconUrl, name, address,
                        latitude, longitude);
            openPoint(iconUrl);
        } else {
            openCategory(mapIdString);
        }

    }

    /**
     * Builds up to four case variants of the words: all lower, first word capitalised with the
     * rest lower, all upper, and every word capitalised. A one-word query drops the fourth
     * variant, which would equal the second. With fts false each variant becomes %text% for LIKE
     * and they are returned as separate values. With fts true each becomes a quoted phrase ending
     * in * and all are joined into one value.
     */
    private String[] buildLikePatterns(ArrayList<String> myQueries, boolean fts) {
        int queryValuesL = 4;
        if (myQueries.size() == 1)
            queryValuesL = 3;
        String[] queryValues = new String[queryValuesL];
        String tempQuery;
        for (int j = 0; j < queryValues.length; j++) {
            tempQuery = "";
            if (j == 0) {
                tempQuery = myQueries.get(0).toLowerCase();
                for (int i = 1; i < myQueries.size(); i++) {
                    tempQuery = tempQuery + " "
                            + myQueries.get(i).toLowerCase();
                }
            }
            if (j == 1) {
                // substring(0, 1) needs a non-empty first word; splitWords never adds an empty
                // word, so this holds for its output.
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase()
                        + myQueries.get(0).substring(1).toLowerCase();
                for (int i = 1; i < myQueries.size(); i++) {
                    tempQuery = tempQuery + " "
                            + myQueries.get(i).toLowerCase();
                }
            }
            if (j == 2) {
                tempQuery = myQueries.get(0).toUpperCase();
                for (int i = 1; i < myQueries.size(); i++) {
                    tempQuery = tempQuery + " "
                            + myQueries.get(i).toUpperCase();
                }
            }
            if (j == 3) {
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase()
                        + myQueries.get(0).substring(1).toLowerCase();
                for (int i = 1; i < myQueries.size(); i++) {
                    // Each later word is capitalised separately, so "main st" gives "Main St" here
                    // but "Main st" in the j == 1 variant.
                    tempQuery = tempQuery + " "
                            + myQueries.get(i).substring(0, 1).toUpperCase()
                            + myQueries.get(i).substring(1).toLowerCase();
                }
            }
            if (fts) {
                queryValues[j] = "\"" + tempQuery + "*" + "\"";
            } else {
                queryValues[j] = "%" + tempQuery + "%";
            }

        }
        // The MATCH callers bind a single ?, so the separate variants are replaced by a
        // one-element array holding them joined with OR.
        if (fts) {
            // Join all variants into one MATCH expression
            String[] patterns = queryValues;
            queryValues = new String[]{""};
            queryValues[0] = patterns[0];
            for (int i = 1; i < patterns.length; i++) {
                queryValues[0] = queryValues[0] + " OR " + patterns[i];
            }
        }
        return queryValues;
    }

    /**
     * Like searchAddressVirtual but on point names. Each word becomes a prefix term with the typed
     * case kept, so "Oak Pa" gives "Oak* Pa*".
     */
    final SparseArray<HashMap<String, String>> searchMarkersFtsPrefix(
            String pQuery, MarkersVirtualTable db) {
        Log.d(logTag, "Search by name for anglosaks. Virtual table existing");
        // Returned values
        String[] resultColumns = new String[] { "latitude",
                "longitude", "name",
                "server_id" };
        // Split query to words by space
        ArrayList<String> myQueries = splitWords(pQuery);
        Log.d(logTag, "queryByWords= " + myQueries);
        String[] queryValues = new String[] { myQueries.get(0) + "*" };
        for (int i = 1; i < myQueries.size(); i++) {
            queryValues[0] = queryValues[0] + " " + myQueries.get(i) + "*";
        }

        Log.d(logTag, "queryValues= " + queryValues[0]);
        // Select all information about point
        SparseArray<HashMap<String, String>> mapList = db.select(
                resultColumns, "name MATCH ?",
                queryValues, null, null, null, "250");

        return mapList;
    }

    /**
     * Runs on the UI thread after the name search. It adds a bare point when the text reads as two
     * numbers, then always moves on to the address search with the unchanged text.
     */
    final void addPointFromText(String thisAddress) {
        // If the text holds two numbers split by a space, keep them as a point
        char[] chars = thisAddress.replaceAll(",", ".").toCharArray();
        String thisLongitudeString = "";
        String thisLatitudeString = "";
        boolean checkNumbers = false;
        for (char c : chars) {
            if (c == ' ') {
                checkNumbers = true;
            }
            if (!checkNumbers) {
                thisLongitudeString += c;
            } else {
                thisLatitudeString += c;
            }
        }
        // -1 marks a failed parse. Double.parseDouble ignores surrounding whitespace, so the
        // leading space kept in the latitude part still parses.
        double thisNewLongitude = -1;
        try {
            thisNewLongitude = Double.parseDouble(thisLongitudeString);
        } catch (NumberFormatException e) {

        }
        double thisNewLatitude = -1;
        try {
            thisNewLatitude = Double.parseDouble(thisLatitudeString);
        } catch (NumberFormatException e) {

        }

        // Both parts must parse. A single word leaves the latitude text empty and adds nothing,
        // and an input of exactly -1 in either part is treated the same as a failed parse.
        if (thisNewLongitude != -1 && thisNewLatitude != -1) {
            GeoPoint2 newPoint = new GeoPoint2();
            newPoint.setLongitude(thisNewLongitude);
            newPoint.setLatitude(thisNewLatitude);
            // No name, address, server id or map id is set, so the saved row holds empty strings
            // there and populateSearchList labels it with its "lat,lng" text.
            points.add(newPoint);
        }
        // Continue with the address search
        searchByAddress(thisAddress);
    }

    /**
     * Opens the category selected in the search list
     */
    private void openCategory(String pMapId) {
        // Called only from saveHistory, once the tapped row is stored in the history table.
        tracker.send(MapBuilder.createEvent("easy search", "finished search success",
                "open category = " + pMapId, null).build());

        activity.closeSearchBar();
        activity.hideKeyboard();
        activity.showCategory(pMapId);
        activity.refreshMapData();
    }

    /**
     * Loads the saved search list in background and shows it when done
     */
    private void loadHistoryAsync() {
        // Reads every saved row ordered by _id in the background. onPostExecute does not use these
        // rows; onSearchFinished rebuilds the list by reading the same table again in
        // populateSearchList.
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> mapList = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected void onPreExecute() {
                Log.d(logTag, "onPreExecute");
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {

                onSearchFinished();
            }

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(
                    Void... params) {
                Log.d(logTag, "doInBackground");
                EasySearchTable db = new EasySearchTable(activity);
                SparseArray<HashMap<String, String>> tempMapList = db.select(db.ALL_COLUMNS, "_id ASC");
                db.closeDatabase();
                return tempMapList;
            }
        };
        // executeOnExecutor exists only from Honeycomb on, where plain execute() runs tasks one at
        // a time. Naming the thread pool lets this task run alongside the other search tasks,
        // while older releases fall back to execute().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mapList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            mapList.execute();
        }
    }

    /**
     * Open point details
     *
     */
    private void openPoint(String pPointId) {
        tracker.send(MapBuilder.createEvent("easy search", "finished search success",
                "open point = " + pPointId, null).build());

        activity.closeSearchBar();
        activity.hideKeyboard();
        activity.showPoint(pPointId);
        activity.refreshMapData();
    }

    /**
     * Fills the search list from the saved results, limited by screen height
     */
    private void populateSearchList() {
        Log.d(logTag, "setAdapter");
        // Do not populate list if search bar closed
        if (activity.searchBar.searchClosed) {
            return;
        }
        // Old rows are removed on every call, so repeated calls never stack duplicate rows.
        activity.searchList.removeAllViews();

        activity.searchList.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // points only decides whether anything is drawn. The rows themselves come from the easy
        // search table that savePointsToDb filled before calling onSearchFinished. A null or empty
        // points list leaves the list visible but empty.
        if (points != null && points.size() > 0) {
            // Example: 1920 px at density 3.0 is 640 dp, minus 50 is 590. The cast truncates that,
            // and integer division by 60 allows 9 rows, so a partial row is never drawn.
            DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
            // Screen height in dp without the bar; 60 - height of single item
            int drawSize = (int) (displaymetrics.heightPixels / displaymetrics.density - 50.0F) / 60;
            // Get point list from db sorted by id
            EasySearchTable db = new EasySearchTable(activity);
            SparseArray<HashMap<String, String>> mapList = db
                    .select(db.ALL_COLUMNS, "_id ASC");
            db.closeDatabase();

            // The row count is the smaller of what fits on screen and what the table holds.
            int listSize = drawSize;
            if (listSize > mapList.size()) {
                listSize = mapList.size();
            }
            for (int i = 0; i < listSize; i++) {
                View item = inflater.inflate(R.layout.action_bar_search,
                        activity.searchList, false);
                TextView tv = (TextView) item
                        .findViewById(R.id.action_bar_search_tv);
                ImageView iv = (ImageView) item
                        .findViewById(R.id.action_bar_search_icon);
                // SparseArray.get takes a key, not a position, so this reads the i-th row only
                // when select keys its rows from 0 upward.
                HashMap<String, String> map = mapList.get(i);

                String mapId = map.get("map_id");
                final String formatedAddress = map.get("name");
                final String formatedAddress2 = map.get("address");
                String lat = map.get("latitude");
                String lng = map.get("longitude");
                final String serverIdString = map
                        .get("server_id");

                // is_history chooses the icon: "1" shows the history icon. Otherwise an empty
                // map_id shows the place icon and any other map_id shows the layers icon.
                String isHistory = map.get("is_history");
                Log.d(logTag, "isHistory= " + isHistory);
                // Every row must carry is_history and map_id. savePointsToDb writes "1" or "0" and "" for
                // them, and equals() is called on both.
                if (isHistory.equals("1")) {
                    iv.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.ic_history_grey600_24dp));
                } else {
                    if (mapId.equals("")) {
                        iv.setImageDrawable(activity.getResources().getDrawable(
                                R.drawable.ic_place_grey600_24dp));
                    } else {
                        iv.setImageDrawable(activity.getResources().getDrawable(
                                R.drawable.ic_layers_grey600_24dp));
                    }
                }
                // Label fallback: name, else address, else the "lat,lng" text. equals is called on
                // both, so neither may be null; savePointsToDb stores empty strings for that
                // reason.
                if (!formatedAddress.equals("")) {
                    tv.setText(formatedAddress);
                } else {
                    if (!formatedAddress2.equals("")) {
                        tv.setText(formatedAddress2);
                    } else {
                        tv.setText(lat + "," + lng);
                    }

                }
                // Final copies for the click listener, which runs later on the UI thread and
                // passes all six values to saveHistory.
                final String finalMapId = mapId;
                final String finalLat = lat;
                final String finalLng = lng;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveHistory(serverIdString, formatedAddress,
                                formatedAddress2, finalLat, finalLng, finalMapId);
                    }
                });
                activity.searchList.addView(item);
            }
        } else {
            Log.d(logTag, "No results");
        }

    }
    /**
     * Search local db for categories, then search by name
     */
    private void searchCategories(String pQuery) {
        // Queries categories whose map_name contains the text, then continues with searchByName on
        // the UI thread once the query completes.
        Log.d(logTag, "Start search categories");
        final String finalQuery = pQuery;
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> mapList = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected void onPreExecute() {
                Log.d(logTag, "onPreExecute");
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                // The name search starts only after the category query has finished, which keeps
                // the stages in sequence.
                searchByName(finalQuery);
            }

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(
                    Void... params) {
                Log.d(logTag, "doInBackground");
                // Starts empty so a missing markers table still yields a non-null result.
                SparseArray<HashMap<String, String>> tempMapList = new SparseArray<HashMap<String, String>>();
                MarkersTable db = new MarkersTable(activity,
                        activity.mainDbFileName);
                if (db.isTableExists()) {
                    tempMapList = db.select(
                            new String[] { "map_id", "map_name" },
                            "map_name LIKE ?",
                            new String[] { "%" + finalQuery + "%" }, null, null,
                            null, "250");
                }
                db.closeDatabase();
                return tempMapList;
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mapList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            mapList.execute();
        }
    }

    /**
     * Splits text into words at spaces
     */
    private ArrayList<String> splitWords(String massString) {
        // Splits on spaces. Example: "main st" gives [main, st]. A space only ends a word when one
        // is in progress; a space met before any character is kept as the next word's first
        // character. So "a  b" gives [a, " b"], a leading space yields a word starting with a
        // space, and an empty string gives an empty list.
        ArrayList<String> myQueries = new ArrayList<String>();
        char[] ar = massString.toCharArray();
        String tempQuery = "";
        for (char c : ar) {
            if (c == ' ' && tempQuery.equals("")) {
                tempQuery += c;
            } else {
                if (c == ' ' && !tempQuery.equals("")) {
                    myQueries.add(tempQuery);
                    tempQuery = "";
                } else {
                    tempQuery += c;
                }
            }
        }
        // The last word has no trailing space to end it, so it is added here.
        if (!tempQuery.equals("")) {
            myQueries.add(tempQuery);
        }
        return myQueries;
    }

    /**
     * True when a network connection is active
     */
    private boolean isNetworkAvailable() {
        // Only checks that an active network entry exists; its connected state is not read.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Search point by name in local db
     *
     * @param query
     */
    final void searchByName(final String query) {
        // Queries names in the background, turns the rows into points on the UI thread, then hands
        // the raw query to addPointFromText.
        Log.d(logTag, "Start search by name");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> addressTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... args) {

                SparseArray<HashMap<String, String>> sparseArray = new SparseArray<HashMap<String, String>>();

                if (dbVersion == 0) {
                    // No local data yet
                    return sparseArray;
                }
                // Any nonzero version below 3, negatives included, searches the plain markers
                // table with LIKE. Version 3 and above uses MATCH on the virtual table.
                if (dbVersion < 3) {
                    // virtual table not exists
                    MarkersTable db2 = new MarkersTable(activity, activity.mainDbFileName);
                    // If the chosen table is absent, the empty array is returned and the chain
                    // still continues.
                    if (db2.isTableExists()) {
                        sparseArray = searchMarkersByName(query, db2);
                    }
                    db2.closeDatabase();
                } else {
                    MarkersVirtualTable db2 = new MarkersVirtualTable(activity, activity.mainDbFileName);
                    if (db2.isTableExists()) {
                        sparseArray = searchMarkersFts(query, db2);
                    }
                    db2.closeDatabase();
                }
                Log.d(logTag, "Current markers db version= " + dbVersion);
                return sparseArray;

            }

            @Override
            protected void onPostExecute(
                    SparseArray<HashMap<String, String>> result) {
                Log.d(logTag, "Finished EasyMap point searching by name");

                // Rows missing a coordinate or holding unparsable text are skipped one at a time,
                // so one bad row does not stop the rest.
                if (result != null) {
                    for (int i = 0; i < result.size(); i++) {
                        HashMap<String, String> map = result.get(i);
                        String lat = map.get("latitude");
                        String lng = map.get("longitude");
                        if (lat == null || lng == null) {
                            continue;
                        }
                        try {
                            GeoPoint2 point = new GeoPoint2();
                            point.setLongitude(Double.parseDouble(lng));
                            point.setLatitude(Double.parseDouble(lat));
                            point.setName(map.get("name"));
                            // map id is left unset, so when this row is tapped saveHistory treats
                            // it as a point and opens it by this server id.
                            point.setServerId(map.get("server_id"));
                            points.add(point);
                        } catch (NumberFormatException e) {
                            Log.d(logTag, "Wrong coordinates= " + lat + "," + lng);
                        }
                    }
                }
                // Runs on the UI thread after the points are added, and continues the chain even
                // when no names matched.
                addPointFromText(query);
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            addressTask.execute();
        }
    }

    /**
     * Search address online when connected and the query is long enough,
     * else in the local db
     *
     */
    private void searchByAddress(final String query) {

        // Example: "main st" has 7 characters counting the space, so with a network it goes to the
        // activity's online lookup. "oak 12" has 6 and stays offline even when a network is
        // present.
        if (isNetworkAvailable() && query.length() >= minAddressLength) {
            activity.searchAddressOnline(query);
        } else {
            searchAddressOffline(query);
        }
    }

    /**
     * Runs inside searchAddressOffline's doInBackground. The branch depends on the stored data. An
     * address table with version 5 or more is searched by normalised words in several orders. An
     * older address table is searched by msa_address. With no address table, marker addresses are
     * searched.
     */
    final SparseArray<HashMap<String, String>> queryLocalAddresses(
            String query) {
        SparseArray<HashMap<String, String>> mapList;
        // Example: "Oak Street" gives lowerQuery "oak_street" and newQuery "Oak_street". These are
        // used only in the branch for five or more words. There _ is LIKE's single-character
        // wildcard, so it matches the original space or any other one character.
        String lowerQuery = query.toLowerCase().replace(" ", "_");
        String newQuery = "";
        // An empty query skips the capitalisation, which would throw on substring of an empty
        // string, and leaves newQuery empty.
        if (!lowerQuery.equals("")) {
            newQuery = lowerQuery.substring(0, 1).toUpperCase()
                    + lowerQuery.substring(1);
            newQuery = newQuery.replace(" ", "_");
            Log.d(logTag, "newQuery= " + newQuery);
        }

        // The version is read again here instead of reusing dbVersion, with the same rule: 0 when
        // the table or a row is missing.
        int tableVersion = 0;
        DbManager db = new VersionTable(activity, activity.mainDbFileName);
        if (db.isTableExists()) {
            SparseArray<HashMap<String, String>> mapList2 = db
                    .select(new String[] { "sqlite" });
            if (mapList2 != null && mapList2.size() != 0)
                tableVersion = Integer.valueOf(mapList2.get(0).get(
                        "sqlite"));
        }
        db.closeDatabase();

        // Both tables are opened up front and both are closed at the end, whichever branch ran.
        MarkersTable markersTable = new MarkersTable(activity, activity.mainDbFileName);
        DbManager addressTable = new AddressTable(activity, activity.mainDbFileName);
        if (addressTable.isTableExists()) {
            if (tableVersion >= 5) {
                //for local address
                String addressByWords = query.toLowerCase();
                addressByWords = addressByWords.replace("-", "");
                addressByWords = addressByWords.replace(
                        " \u043f\u0440\u043e\u0441\u043f\u0435\u043a\u0442 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0443\u043b\u0438\u0446\u0430 ", " ");
                addressByWords = addressByWords.replace(
                        " \u043d\u0430\u0431\u0435\u0440\u0435\u0436\u043d\u0430\u044f ", " ");
                addressByWords = addressByWords.replace(
                        " \u043d\u0430\u0431\u0435\u0440\u0435\u0436\u043d\u0430\u044f ", " ");
                addressByWords = addressByWords.replace(
                        " \u0430\u043b\u043b\u0435\u044f ", " ");
                addressByWords = addressByWords.replace(
                        " \u0431\u0443\u043b\u044c\u0432\u0430\u0440 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0434\u043e\u0440\u043e\u0433\u0430 ", " ");
                addressByWords = addressByWords.replace(
                        " \u043b\u0438\u043d\u0438\u044f ", " ");
                addressByWords = addressByWords.replace(
                        " \u043b\u0443\u0447 ", " ");
                addressByWords = addressByWords.replace(
                        " \u043f\u0435\u0440\u0435\u0443\u043b\u043e\u043a ", " ");
                addressByWords = addressByWords.replace(
                        " \u043f\u043b\u043e\u0449\u0430\u0434\u044c ", " ");
                addressByWords = addressByWords.replace(
                        " \u043f\u0440\u043e\u0435\u0437\u0434 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0440\u0430\u0437\u044a\u0435\u0437\u0434 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0440\u044f\u0434 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f ", " ");
                addressByWords = addressByWords.replace(
                        " \u0442\u0440\u0430\u043a\u0442 ", " ");
                addressByWords = addressByWords.replace(
                        " \u0442\u0443\u043f\u0438\u043a ", " ");
                addressByWords = addressByWords.replace(
                        " \u0448\u043e\u0441\u0441\u0435 ", " ");
                addressByWords = addressByWords.replace(
                        " alley ", " ");
                addressByWords = addressByWords.replace(
                        " lane ", " ");
                addressByWords = addressByWords.replace(
                        " road ", " ");
                addressByWords = addressByWords.replace(
                        " avenue ", " ");
                addressByWords = addressByWords.replace(
                        " street ", " ");
                addressByWords = addressByWords.replace(
                        " stra\u00dfe ", " ");
                addressByWords = addressByWords.replace(
                        " calle ", " ");
                addressByWords = addressByWords.replace(
                        " rua ", " ");
                addressByWords = addressByWords.replace(
                        " rue ", " ");
                // Splits on spaces the same way splitWords does, including keeping a space that
                // begins a word after a double space.
                ArrayList<String> myQueries = new ArrayList<String>();
                char[] ar = addressByWords.toCharArray();
                String tempQuery = "";
                for (char c : ar) {
                    if (c == ' ') {
                        Log.d(logTag, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery += c;
                }
                if (!tempQuery.equals("")) {
                    myQueries.add(tempQuery);
                }
                // Columns read from the address table; searchAddressOffline labels these rows with
                // msa_address.
                String[] tables = new String[] { "latitude",
                        "longitude", "msa_address" };

                // Each word count from one to four gets its own pattern set. The second, looser
                // select runs only when the first returns no rows.
                if (myQueries.size() == 1) {
                    Log.d(logTag, "One word in query");
                    Log.d(logTag, "myQueries.get(0)= " + myQueries.get(0));
                    // With a single word the first try uses "%word", so msa_search must end with
                    // it; the retry "%word%" accepts it anywhere.
                    mapList = addressTable
                            .select(tables, "msa_search LIKE ?",
                                    new String[] { "%" + myQueries.get(0) }, null,
                                    null, null, "2");
                    if (mapList.size() == 0) {
                        mapList = addressTable
                                .select(tables, "msa_search LIKE ?",
                                        new String[] { "%" + myQueries.get(0) + "%" },
                                        null, null, null, "2");
                    }
                } else {
                    if (myQueries.size() == 2) {
                        Log.d(logTag, "Two words in query");
                        // Words are joined with no space, in both orders, as suffix patterns: "oak
                        // 12" gives "%oak12" and "%12oak".
                        mapList = addressTable
                                .select(tables,
                                        "msa_search LIKE ? OR msa_search LIKE ?",
                                        new String[] {
                                                "%" + myQueries.get(0)
                                                        + myQueries.get(1),
                                                "%" + myQueries.get(1)
                                                        + myQueries.get(0) }, null,
                                        null, null, "2");
                        // The retry adds a trailing % as well, so the joined words may appear
                        // anywhere in msa_search.
                        if (mapList.size() == 0) {
                            mapList = addressTable
                                    .select(tables,
                                            "msa_search LIKE ? OR msa_search LIKE ?",
                                            new String[] {
                                                    "%" + myQueries.get(0)
                                                            + myQueries.get(1)
                                                            + "%",
                                                    "%" + myQueries.get(1)
                                                            + myQueries.get(0)
                                                            + "%" }, null, null,
                                            null, "2");
                        }
                    } else {
                        if (myQueries.size() == 3) {
                            Log.d(logTag, "Three words in query");
                            // All six orders of three words are tried as suffix matches. "10 main
                            // 5" gives "%10main5", "%5main10", "%main105", "%105main", "%main510"
                            // and "%510main".
                            mapList = addressTable
                                    .select(tables,
                                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?",
                                            new String[] {
                                                    "%" + myQueries.get(0)
                                                            + myQueries.get(1)
                                                            + myQueries.get(2),
                                                    "%" + myQueries.get(2)
                                                            + myQueries.get(1)
                                                            + myQueries.get(0),
                                                    "%" + myQueries.get(1)
                                                            + myQueries.get(0)
                                                            + myQueries.get(2),
                                                    "%" + myQueries.get(0)
                                                            + myQueries.get(2)
                                                            + myQueries.get(1),
                                                    "%" + myQueries.get(1)
                                                            + myQueries.get(2)
                                                            + myQueries.get(0),
                                                    "%" + myQueries.get(2)
                                                            + myQueries.get(0)
                                                            + myQueries.get(1) }, null,
                                            null, null, "2");
                            // Same six orders with a trailing % added, so a match may sit anywhere
                            // in msa_search.
                            if (mapList.size() == 0) {
                                mapList = addressTable
                                        .select(tables,
                                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?",
                                                new String[] {
                                                        "%" + myQueries.get(0)
                                                                + myQueries.get(1)
                                                                + myQueries.get(2) + "%",
                                                        "%" + myQueries.get(2)
                                                                + myQueries.get(1)
                                                                + myQueries.get(0) + "%",
                                                        "%" + myQueries.get(1)
                                                                + myQueries.get(0)
                                                                + myQueries.get(2) + "%",
                                                        "%" + myQueries.get(0)
                                                                + myQueries.get(2)
                                                                + myQueries.get(1) + "%",
                                                        "%" + myQueries.get(1)
                                                                + myQueries.get(2)
                                                                + myQueries.get(0) + "%",
                                                        "%" + myQueries.get(2)
                                                                + myQueries.get(0)
                                                                + myQueries.get(1) + "%" },
                                                null, null, null, "2");
                            }
                        } else {
                            if (myQueries.size() == 4) {
                                // Four words permute only the first three, always with the fourth
                                // word last. "a b c d" gives "%abcd", "%cbad", "%bacd", "%acbd",
                                // "%bcad" and "%cabd".
                                mapList = addressTable
                                        .select(tables,
                                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?",
                                                new String[] {
                                                        "%" + myQueries.get(0)
                                                                + myQueries.get(1)
                                                                + myQueries.get(2) + myQueries.get(3),
                                                        "%" + myQueries.get(2)
                                                                + myQueries.get(1)
                                                                + myQueries.get(0) + myQueries.get(3),
                                                        "%" + myQueries.get(1)
                                                                + myQueries.get(0)
                                                                + myQueries.get(2) + myQueries.get(3),
                                                        "%" + myQueries.get(0)
                                                                + myQueries.get(2)
                                                                + myQueries.get(1) + myQueries.get(3),
                                                        "%" + myQueries.get(1)
                                                                + myQueries.get(2)
                                                                + myQueries.get(0) + myQueries.get(3),
                                                        "%" + myQueries.get(2)
                                                                + myQueries.get(0)
                                                                + myQueries.get(1) + myQueries.get(3) }, null, null, null,
                                                "2");
                                if (mapList.size() == 0) {
                                    // The retry puts % between the three permuted words and the
                                    // fourth, as in "%abc%d". Other text may then sit before the
                                    // fourth word, and the value must still end with it.
                                    mapList = addressTable
                                            .select(tables,
                                                    "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?",
                                                    new String[] {
                                                            "%" + myQueries.get(0)
                                                                    + myQueries.get(1)
                                                                    + myQueries.get(2) + "%"
                                                                    + myQueries.get(3),
                                                            "%" + myQueries.get(2)
                                                                    + myQueries.get(1)
                                                                    + myQueries.get(0) + "%"
                                                                    + myQueries.get(3),
                                                            "%" + myQueries.get(1)
                                                                    + myQueries.get(0)
                                                                    + myQueries.get(2) + "%"
                                                                    + myQueries.get(3),
                                                            "%" + myQueries.get(0)
                                                                    + myQueries.get(2)
                                                                    + myQueries.get(1) + "%"
                                                                    + myQueries.get(3),
                                                            "%" + myQueries.get(1)
                                                                    + myQueries.get(2)
                                                                    + myQueries.get(0) + "%"
                                                                    + myQueries.get(3),
                                                            "%" + myQueries.get(2)
                                                                    + myQueries.get(0)
                                                                    + myQueries.get(1) + "%"
                                                                    + myQueries.get(3) }, null,
                                                    null, null, "2");
                                }
                            } else {
                                // Five or more words, and also an empty word list, fall back to
                                // the whole query with spaces as _ wildcards, in lower case and
                                // with a capital first letter. An empty query gives "%%", which
                                // matches any non-null value.
                                mapList = addressTable
                                        .select(tables,
                                                "msa_search LIKE ? OR msa_search LIKE ?",
                                                new String[] { "%" + lowerQuery + "%",
                                                        "%" + newQuery + "%" }, null, null,
                                                null, "2");
                            }
                        }
                    }
                }

            } else {

                // Data older than version 5 matches the raw, unnormalised query inside
                // msa_address.
                mapList = addressTable.select(
                        new String[] { "latitude",
                                "longitude", "msa_address" },
                        "msa_address LIKE ? OR msa_address LIKE ?",
                        new String[] { "%" + query + "%" }, null, null, null, "2");
            }
        } else {

            // With no address table, the markers table is searched by its address column,
            // returning full point fields including name and server_id.
            mapList = markersTable.select(new String[] { "latitude",
                    "longitude", "name",
                    "icon_url", "server_id",
                    "more_info_url", "favorite",
                    "id", "map_id", "map_name",
                    "address" }, "address LIKE ? OR address LIKE ?",
                    new String[] { "%" + query
                    + "%" }, null, null, null, "2");
        }
        addressTable.closeDatabase();
        markersTable.closeDatabase();
        return mapList;
    }

    private void searchAddressOffline(final String query) {
        // Runs queryLocalAddresses off the UI thread, turns its rows into points on the UI thread,
        // then saves and shows everything collected so far.
        Log.d(logTag, "Start search by address offline");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> addressTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... args) {

                SparseArray<HashMap<String, String>> mapList = queryLocalAddresses(query);

                // A null result becomes an empty array so onPostExecute can loop without a null
                // check.
                if (mapList == null)
                    mapList = new SparseArray<HashMap<String, String>>();
                Log.d(logTag, "queryLocalAddresses= " + mapList);
                return mapList;

            }

            @Override
            protected void onPostExecute(
                    SparseArray<HashMap<String, String>> result) {
                for (int i = 0; i < result.size(); i++) {
                    HashMap<String, String> map = result.get(i);
                    String lat = map.get("latitude");
                    String lng = map.get("longitude");
                    // Rows without coordinates are skipped, and bad numbers are caught per row
                    // below.
                    if (lat == null || lng == null) {
                        continue;
                    }
                    try {
                        GeoPoint2 point = new GeoPoint2();
                        point.setLongitude(Double.parseDouble(lng));
                        point.setLatitude(Double.parseDouble(lat));
                        // an address hit is labelled by its text; a marker found by its address keeps its name and id
                        point.setName(map.get("name") != null ? map.get("name") : map.get("msa_address"));
                        point.setServerId(map.get("server_id"));
                        // The address comes from msa_address for address rows and from the address
                        // column for marker rows.
                        point.setAddress(map.get("msa_address") != null ? map.get("msa_address") : map.get("address"));
                        points.add(point);
                    } catch (NumberFormatException e) {
                        Log.d(logTag, "Wrong coordinates= " + lat + "," + lng);
                    }
                }

                Log.d(logTag, "Finished EasyMap point searching by address");
                // Ends the offline chain. savePointsToDb(false) writes every collected point,
                // including those from the name and coordinate steps, and then finishes the
                // search.
                savePointsToDb(false);
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            addressTask.execute();
        }
    }

    /**
     * Calls delete on the easy search table only when that table exists, and closes it either way.
     * savePointsToDb runs this on the calling thread before its inserts begin.
     */
    protected void clearHistory() {
        EasySearchTable db = new EasySearchTable(activity);
        if (db.isTableExists()) {
            db.delete();
        }
        db.closeDatabase();
    }

    /**
     * Looks the query up in the address virtual table, then adds the hits to points as bare
     * coordinates before saving and showing them.
     */
    public void loadPointsAsync(String query, int mapId) {
        final String finalQuery = query;
        AsyncTask<Void, Void, ArrayList<GeoPoint2>> mapList = new AsyncTask<Void, Void, ArrayList<GeoPoint2>>() {

            @Override
            protected void onPreExecute() {
                Log.d(logTag, "onPreExecute");
            }

            @Override
            protected void onPostExecute(ArrayList<GeoPoint2> result) {

                // Appends on the UI thread, after the background lookup has finished, then saves
                // the whole list.
                int counter = result.size();
                Log.d(logTag, "counter= " + counter);
                points.addAll(result);
                savePointsToDb(false);
            }

            @Override
            protected ArrayList<GeoPoint2> doInBackground(Void... params) {
                // A local list that shadows the field, so the background thread never writes the
                // shared points list.
                ArrayList<GeoPoint2> points = new ArrayList<GeoPoint2>();

                AddressVirtualTable db = new AddressVirtualTable(activity, activity.mainDbFileName);
                SparseArray<HashMap<String, String>> found = new SparseArray<HashMap<String, String>>();
                // Without the virtual table, found stays empty and nothing is added, but the list
                // is still saved and redrawn.
                if (db.isTableExists()) {
                    found = searchAddressVirtual(finalQuery, db);
                }
                db.closeDatabase();

                for (int i = 0; i < found.size(); i++) {
                    HashMap<String, String> map = found.get(i);
                    String lat = map.get("latitude");
                    String lng = map.get("longitude");
                    if (lat == null || lng == null) {
                        continue;
                    }
                    try {
                        GeoPoint2 point = new GeoPoint2();
                        point.setLongitude(Double.parseDouble(lng));
                        point.setLatitude(Double.parseDouble(lat));
                        // Only coordinates are kept and msa_address is not copied, so these rows
                        // are labelled with their "lat,lng" text.
                        points.add(point);
                    } catch (NumberFormatException e) {
                        Log.d(logTag, "Wrong coordinates= " + lat + "," + lng);
                    }
                }

                return points;

            }

        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mapList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            mapList.execute();
        }
    }

    /**
    * Save found points to the easy search table and show them
    *
    * @param restoreSearchFlag
    * - clear the pending query after the list is shown
    */
    protected void savePointsToDb(boolean restoreSearchFlag) {
        Log.d(logTag, "savePointsToDb");
        // clearHistory runs synchronously before the task starts, so the old rows are gone before
        // any insert in doInBackground.
        clearHistory();

        final boolean finalRestoreSearch = restoreSearchFlag;

        AsyncTask<Void, Void, Void> mapList = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Log.d(logTag, "onPreExecute");
            }

            @Override
            protected void onPostExecute(Void result) {

                // onSearchFinished runs only after every insert, so populateSearchList reads a
                // complete table.
                onSearchFinished();

                // Runs after onSearchFinished, so any pending query has already been started
                // before it is cleared here.
                if (finalRestoreSearch) {
                    activity.pendingQuery = null;
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(logTag, "doInBackground");
                EasySearchTable esTable = new EasySearchTable(activity);
                // Iterates the shared points list on the background thread. Each point becomes one
                // row with coordinates stored as String.valueOf text; 60.1 is stored as "60.1".
                for (GeoPoint2 mp : points) {
                    ContentValues values = new ContentValues();
                    // A missing name, address, server id or map id is stored as an empty string, and
                    // is_history as "1" or "0", as populateSearchList expects.
                    values.put("name", mp.getName() != null ? mp.getName() : "");
                    values.put("address", mp.getAddress() != null ? mp.getAddress() : "");
                    values.put("server_id", mp.getServerId() != null ? mp.getServerId() : "");
                    values.put("latitude",
                            String.valueOf(mp.getLatitude()));
                    values.put("longitude",
                            String.valueOf(mp.getLongitude()));
                    values.put("map_id", mp.getMapId() != null ? mp.getMapId() : "");
                    values.put("is_history", mp.isHistory() ? "1" : "0");
                    esTable.insert(values);
                }
                esTable.closeDatabase();

                return null;
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mapList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        } else {
            mapList.execute();
        }
    }

    /**
     * Start searching. Alter interface state
     *
     */
    protected void startSearch(String query) {

        // The start event is sent only when the query is exactly five characters long.
        if (query.length() == 5) {
            tracker.send(MapBuilder.createEvent("easy search", "start search", query, null).build());
        }

        // searching, the loader and searchDone are set before any work starts. onSearchFinished
        // resets searching and hides the loader, but leaves searchDone as it is.
        searching = true;
        activity.searchBar.searchLoader.setVisibility(View.VISIBLE);
        activity.searchDone = false;

        // Points from the previous search are dropped so results never mix across queries.
        points.clear();

        new SearchMapsByNameTask(this, query).execute();
    }

    /**
     * Applies the same interface state and reset as startSearch, without the analytics event, and
     * runs LoadHistoryTask instead of a query search.
     */
    protected void startLoadingHistory() {
        searching = true;
        activity.searchBar.searchLoader.setVisibility(View.VISIBLE);
        activity.searchDone = false;

        points.clear();

        // Start loading history
        new LoadHistoryTask(this).execute();
    }

    /**
     * Common end of the search paths: hides the loader, empties the list, starts any pending
     * query, then redraws from the table.
     */
    protected void onSearchFinished() {
        Log.d(logTag, "searchFinished");

        activity.searchBar.searchLoader.setVisibility(View.GONE);
        // The list is emptied here and again in populateSearchList, so it is blank even when
        // populateSearchList returns early for a closed search bar.
        activity.searchList.removeAllViews();

        searching = false;

        // If new query exists - start new search
        if (activity.pendingQuery != null) {
            Log.d(logTag, "New query= " + activity.pendingQuery);
            startSearch(activity.pendingQuery);
            // Cleared after startSearch has taken the value, so the same query is not started a
            // second time.
            activity.pendingQuery = null;
        }

        populateSearchList();
    }

    /**
     * Parses a geocoder response body in the background; source 0 is Yandex, 1 is Bing. A null
     * body adds no points and still finishes the search.
     */
    public void onSearchResponse(String body, int source) {
        new ParseAddressesTask(this, body, source).execute();
    }
}
