/*
 * Searches for addresses and lists the matches, either offline against the app's SQLite tables or
 * online through the Yandex or Bing geocoders. Text from the search box goes into queryText. The
 * text watcher and the search key then pick a path from connectivity and the two radio buttons.
 * The offline path runs queryDatabase on an AsyncTask and turns the rows into GeoAddress entries.
 * The online path sends requests through RoboSpice below Lollipop, whose callbacks call
 * parseYandexResponse or parseBingResponse, and through MyTaskGet from Lollipop on. Each path that
 * produces data fills the shared results list and calls showResults. The two spice managers are
 * started in onResume and stopped in onPause.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.AddressTable;
import com.beldario.appid1443.database.AddressVirtualTable;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.map_module.GeoAddress;
import com.beldario.appid1443.network.address_search.AddressBingSearchRequest;
import com.beldario.appid1443.network.address_search.AddressBingSearchService;
import com.beldario.appid1443.network.address_search.AddressYandexSearchRequest;
import com.beldario.appid1443.network.address_search.AddressYandexSearchService;
import com.beldario.appid1443.network.address_search.BingResultParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

import retrofit.client.Response;

/**
 * Search state lives in plain fields shared by the listeners, the offline task and the parse
 * methods. Both queryText and results are overwritten by whichever search step runs last.
 */
public class AddressSearchFragment extends Fragment {

    /**
     * Also read by BingSearchCallback and YandexSearchCallback for their log lines.
     */
    final String TAG = "AddressSearchFragment";
    Logger logger = Helper.getMyLog(AddressSearchFragment.class.getName());
    /**
     * Bound to AddressYandexSearchService and used only below Lollipop. The fragment's lifecycle
     * starts and stops it.
     */
    protected com.octo.android.robospice.SpiceManager yandexSpiceManager = new com.octo.android.robospice.SpiceManager(AddressYandexSearchService.class);
    /**
     * Bound to AddressBingSearchService and used, like the Yandex manager, only below Lollipop.
     */
    protected com.octo.android.robospice.SpiceManager bingSpiceManager = new com.octo.android.robospice.SpiceManager(AddressBingSearchService.class);

    /**
     * The latest text of the search box, written by the text watcher and the search key, and read
     * by every search path. It is null until the user first types.
     */
    String queryText;
    /**
     * Passed as the LIMIT argument of each select, so a single query returns at most 250 rows.
     */
    final String resultLimit = "250";// limit for sql queries
    /**
     * Set from the version table in queryDatabase; 5 or more selects the msa_search matching. It
     * starts at 0 and keeps its last value when the version table is absent or empty.
     */
    int sqliteVersion;

    View rootView;
    SearchActivity searchActivity;

    EditText searchEditText;
    ListView resultsList;
    TextView hintText;
    ProgressBar progressBar;
    RadioButton offlineRadio;
    RadioButton onlineRadio;
    LinearLayout toolbarLayout;
    LinearLayout typeLayout;

    /**
     * Shared output of every search, read by showResults. The retry button sets it to null.
     */
    ArrayList<GeoAddress> results;
    /**
     * Driven by animateSlide on each text change while the device is online.
     */
    SlideAnimator typeChooser;
    com.google.analytics.tracking.android.EasyTracker analyticsTracker;

    /**
     * Builds a full-text MATCH query in which every word becomes a prefix term, so "main st"
     * becomes "main* st*". It needs at least one word, because words.get(0) is read without a
     * check.
     */
    private SparseArray<HashMap<String, String>> queryByWords(AddressVirtualTable contactsVirtualTable) {

        ArrayList<String> words = splitWords(queryText);
        Log.d(TAG, "queryByWords= " + words);
        String[] queryValues = {words.get(0) + "*"};

        for (int i = 1; i < words.size(); i++)
            queryValues[0] = queryValues[0] + " " + words.get(i) + "*";

        Log.d(TAG, "queryValues= " + queryValues[0]);

        // The rows come back keyed by column name in a SparseArray, at most resultLimit of them.
        SparseArray<HashMap<String, String>> results = contactsVirtualTable.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search MATCH ?", queryValues, null, null, null, resultLimit);
        return results;
    }

    /**
     * Returns the body as a string, or null when reading it throws IOException; parseBingResponse
     * ignores a null body.
     */
    String readBody(Response response) {

        String json = null;
        try {
            json = new com.beldario.appid1443.network.Helper().getMyBodyString(response);

        } catch (IOException exc) {

        }
        return json;

    }

    /**
     * A non-empty results list gets a fresh SearchByAddressAdapter built with the current
     * queryText. A null or empty list removes the adapter and shows the hint text instead.
     */
    private void showResults() {

        if (results != null && results.size() > 0) {

            hintText.setVisibility(View.GONE);
            SearchByAddressAdapter adapter = new SearchByAddressAdapter(searchActivity, results, queryText, null, searchActivity.tracker);
            resultsList.setAdapter(adapter);

        } else {

            resultsList.setAdapter(null);
            hintText.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Runs on the worker thread of searchOffline. It reads the schema version, picks a table and a
     * way of matching, and returns the raw rows. Every DbManager it opens is closed before it
     * returns.
     */
    final SparseArray<HashMap<String, String>> queryDatabase() {

        SparseArray<HashMap<String, String>> output;
        DbManager markersDb;
        DbManager contactsDb;
        DbManager versionDb;
        String queryLowCase;
        String queryStartWithUpper = "";
        // Reads the field once, so every step below uses the same text even if the UI thread
        // changes queryText in the meantime.
        final String queryText = this.queryText;

        // Example: "Main Street" gives queryLowCase "main_street" and, below, queryStartWithUpper
        // "Main_street".
        queryLowCase = queryText.toLowerCase().replace(" ", "_");

        if (!queryLowCase.equals("")) {
            // substring(0, 1) needs at least one character, which is why this block is guarded by
            // the empty check.
            queryStartWithUpper = queryLowCase.substring(0, 1).toUpperCase() + queryLowCase.substring(1);
            queryStartWithUpper = queryStartWithUpper.replace(" ", "_");

            Log.d(TAG, "newQuery= " + queryStartWithUpper);
        }
        // The version table is opened and closed on its own before the other tables are opened.
        versionDb = new VersionTable(searchActivity, searchActivity.mainDbFileName);

        if (versionDb.isTableExists()) {

            SparseArray<HashMap<String, String>> versionInfo = versionDb.select(new String[]{"sqlite"});

            if (versionInfo != null && versionInfo.size() != 0) {
                // A value that is not numeric makes Integer.valueOf throw NumberFormatException.
                sqliteVersion = Integer.valueOf(versionInfo.get(0).get("sqlite"));
            }

        }
        versionDb.closeDatabase();

        markersDb = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
        contactsDb = new AddressTable(searchActivity, searchActivity.mainDbFileName);

        // When the address table is absent, the search falls back to the address column of the
        // markers table.
        if (contactsDb.isTableExists()) {

            // From schema version 5 the words are matched against msa_search; older databases are
            // matched against msa_address as whole text.
            if (sqliteVersion >= 5) {

                // Starts from the typed text, lower-cased and without hyphens, and not from
                // queryLowCase. The replacements below drop street-type words only when there is a
                // space on each side, so "x street y" becomes "x y", while "main street" keeps
                // "street".
                String query = queryText.toLowerCase().replace("-", "");
                query = query.replace(" проспект ", " ");
                query = query.replace(" улица ", " ");
                query = query.replace(" набережная ", " ");
                query = query.replace(" набережная ", " ");
                query = query.replace(" аллея ", " ");
                query = query.replace(" бульвар ", " ");
                query = query.replace(" дорога ", " ");
                query = query.replace(" линия ", " ");
                query = query.replace(" луч ", " ");
                query = query.replace(" переулок ", " ");
                query = query.replace(" площадь ", " ");
                query = query.replace(" проезд ", " ");
                query = query.replace(" разъезд ", " ");
                query = query.replace(" ряд ", " ");
                query = query.replace(" территория ", " ");
                query = query.replace(" тракт ", " ");
                query = query.replace(" тупик ", " ");
                query = query.replace(" шоссе ", " ");

                query = query.replace(" alley ", " ");
                query = query.replace(" lane ", " ");
                query = query.replace(" road ", " ");
                query = query.replace(" avenue ", " ");
                query = query.replace(" street ", " ");
                query = query.replace(" straße ", " ");
                query = query.replace(" calle ", " ");
                query = query.replace(" rua ", " ");
                query = query.replace(" rue ", " ");

                // Splits the cleaned text at spaces in the same way as splitWords.
                ArrayList<String> words = new ArrayList<String>();
                char[] array = query.toCharArray();
                String value = "";

                for (char item : array) {

                    if (item == ' ') {
                        Log.d(TAG, "tempQuery= " + value);
                        if (!value.equals("")) {
                            words.add(value);
                            value = "";
                            continue;
                        }
                    }
                    value = value + item;

                }

                if (!value.equals("")) {
                    words.add(value);
                }

                // These are the columns onPostExecute needs to build each GeoAddress.
                String vitalFields[] = new String[]{"latitude", "longitude", "msa_address"};

                if (words.size() == 1) {
                    // It first tries rows whose msa_search ends with the word ("%lenina"), and
                    // only when none match does it try the word anywhere ("%lenina%").
                    Log.d(TAG, "One word in query");
                    String a1[] = new String[]{"%" + words.get(0)};
                    output = contactsDb.select(vitalFields, "msa_search LIKE ?", a1, null, null, null, resultLimit);
                    if (output.size() == 0) {
                        a1 = new String[]{"%" + words.get(0) + "%"};
                        output = contactsDb.select(vitalFields, "msa_search LIKE ?", a1, null, null, null, resultLimit);
                    }
                } else if (words.size() == 2) {
                    // The two words are joined without a separator, in both orders, so "main 5"
                    // tries "%main5" and "%5main". If nothing matches, the search is repeated with
                    // a trailing %.
                    Log.d(TAG, "Two words in query");
                    String a1[] = new String[]{"%" + words.get(0) + words.get(1), "%" + words.get(1) + words.get(0)};
                    output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    if (output.size() == 0) {
                        a1 = new String[]{"%" + words.get(0) + words.get(1) + "%", "%" + words.get(1) + words.get(0) + "%"};
                        output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    }
                } else if (words.size() == 3) {
                    // All six orders of the three joined words are tried, first as endings of
                    // msa_search and then, if nothing matches, with a trailing %.
                    Log.d(TAG, "Three words in query");
                    String a1[] = new String[]{"%" + words.get(0) + words.get(1) + words.get(2), "%" + words.get(2) + words.get(1) + words.get(0), "%" + words.get(1) + words.get(0) + words.get(2), "%" + words.get(0) + words.get(2) + words.get(1), "%" + words.get(1) + words.get(2) + words.get(0), "%" + words.get(2) + words.get(0) + words.get(1)};
                    output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    if (output.size() == 0) {
                        a1 = new String[]{"%" + words.get(0) + words.get(1) + words.get(2) + "%", "%" + words.get(2) + words.get(1) + words.get(0) + "%", "%" + words.get(1) + words.get(0) + words.get(2) + "%", "%" + words.get(0) + words.get(2) + words.get(1) + "%", "%" + words.get(1) + words.get(2) + words.get(0) + "%", "%" + words.get(2) + words.get(0) + words.get(1) + "%"};
                        output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    }
                } else if (words.size() == 4) {
                    // Tries the six orders of the first three words, with the fourth word always
                    // placed last. The fallback allows any text before that fourth word, so "a b c
                    // d" tries "%abcd" first and "%abc%d" later.
                    String a1[] = new String[]{"%" + words.get(0) + words.get(1) + words.get(2) + words.get(3), "%" + words.get(2) + words.get(1) + words.get(0) + words.get(3), "%" + words.get(1) + words.get(0) + words.get(2) + words.get(3), "%" + words.get(0) + words.get(2) + words.get(1) + words.get(3), "%" + words.get(1) + words.get(2) + words.get(0) + words.get(3), "%" + words.get(2) + words.get(0) + words.get(1) + words.get(3)};
                    output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    if (output.size() == 0) {
                        a1 = new String[]{"%" + words.get(0) + words.get(1) + words.get(2) + "%" + words.get(3), "%" + words.get(2) + words.get(1) + words.get(0) + "%" + words.get(3), "%" + words.get(1) + words.get(0) + words.get(2) + "%" + words.get(3), "%" + words.get(0) + words.get(2) + words.get(1) + "%" + words.get(3), "%" + words.get(1) + words.get(2) + words.get(0) + "%" + words.get(3), "%" + words.get(2) + words.get(0) + words.get(1) + "%" + words.get(3)};
                        output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?OR msa_search LIKE ?", a1, null, null, null, resultLimit);
                    }
                } else {
                    // Five or more words, or none at all when the text was only spaces, are
                    // matched against the whole lower-case and capitalised forms of the original
                    // text.
                    String a1[] = new String[]{"%" + queryLowCase + "%", "%" + queryStartWithUpper + "%"};
                    output = contactsDb.select(vitalFields, "msa_search LIKE ? OR msa_search LIKE ?", a1, null,null,null, resultLimit);
                }

            } else {

                // The older schema has no word column, so the whole text is matched inside
                // msa_address in both case forms.
                String vitalFields[] = new String[]{"latitude", "longitude", "msa_address"};
                String a1[] = new String[]{"%" + queryLowCase + "%", "%" + queryStartWithUpper + "%"};
                output = contactsDb.select(vitalFields, "msa_address LIKE ? OR msa_address LIKE ?", a1, null,null,null, resultLimit);

            }

        } else {
            // The markers table has no msa_address column, so onPostExecute falls back to address.
            // A row missing coordinates makes Double.valueOf throw.
            output = markersDb.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"}, "address LIKE ? OR address LIKE ?", new String[]{"%" + queryLowCase + "%", "%" + queryStartWithUpper + "%"}, null,null,null, resultLimit);
        }

        // markersDb is opened on every call, even when only the address table was queried, so both
        // are closed here.
        contactsDb.closeDatabase();
        markersDb.closeDatabase();
        return output;
    }

    /**
     * Splits on spaces, so "main st" gives [main, st]; the trailing word is added after the loop.
     */
    private ArrayList<String> splitWords(String query) {
        ArrayList<String> output = new ArrayList<String>();


        char[] array = query.toCharArray();
        String value = "";

        for (char item : array) {

            if (item == ' ' && !value.equals("")) {
                output.add(value);
                value = "";
            } else {
                value = value + item;
            }
        }
        if (!value.equals("")) {
            output.add(value);
        }
        return output;
    }

    /**
     * Takes a snapshot of queryText so that onPostExecute can recognise a result that has gone
     * stale. The search runs on a background thread and returns to the UI thread.
     */
    final void searchOffline() {

        Log.d(TAG, "Start search by address offline");

        final String startQuery = queryText;
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                SparseArray<HashMap<String, String>> output;
                output = queryDatabase();
                return output;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {

                progressBar.setVisibility(View.GONE);
                // A search whose text no longer matches the box is dropped, so an older, slower
                // query cannot overwrite newer results. The progress bar is hidden in either case.
                if (!startQuery.equals(queryText)) {
                    return;
                }
                if (result != null) {

                    if (result.size() != 0) {
                        // Replaces results as a whole, and null rows are skipped. The address is
                        // taken from msa_address when present and otherwise from address.
                        results = new ArrayList<GeoAddress>();

                        for (int i = 0; i < result.size(); i++) {
                            HashMap<String, String> place = result.get(i);

                            if (place != null) {
                                GeoAddress results_entry = new GeoAddress();
                                results_entry.setLatitude(Double.valueOf(place.get("latitude")));
                                results_entry.setLongitude(Double.valueOf(place.get("longitude")));
                                results_entry.setAddress(place.get("msa_address") != null ? place.get("msa_address") : place.get("address"));
                                results.add(results_entry);
                            }

                        }

                        showResults();
                    } else {
                        // Every caller shown clears the list before searching, so only the hint
                        // needs showing here.
                        hintText.setVisibility(View.VISIBLE);
                    }
                } else {
                    hintText.setVisibility(View.VISIBLE);
                }
            }
        };


        // From Honeycomb on, execute() runs tasks one at a time on a serial executor. The thread
        // pool instead lets this search run alongside other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }

    }

    /**
     * Only removes the adapter; the results list and the hint's visibility are left as they are.
     */
    final void clearResults() {

        resultsList.setAdapter(null);

    }

    /**
     * Uses the map centre saved in preferences as latitude and longitude strings. Russian and
     * English device languages go to Yandex with locale ru_RU or en_US, and every other language
     * goes to Bing.
     */
    protected void searchOnline() {

        MyPreferencesManager preferencesManager = new MyPreferencesManager(searchActivity);
        String lat = preferencesManager.loadStringPreferences("latitude_center");
        String lon = preferencesManager.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        String locale;

        if (language.equals("ru") || language.equals("en")) {

            if (language.equals("ru")) {
                locale = "ru_RU";
            } else {
                locale = "en_US";
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AddressYandexSearchRequest request = new AddressYandexSearchRequest(queryText, lat, lon, locale);
                // The request is cached under a key made of locale and text for 604800000 ms,
                // which is 7 × 24 × 3600 × 1000, one week. YandexSearchCallback receives the
                // reply.
                yandexSpiceManager.execute(request, "address_search_yandex_" + locale + "_" + queryText, 604800000L, new YandexSearchCallback(this));
            } else {

                // From Lollipop on, the request skips RoboSpice and its cache and is fetched by
                // MyTaskGet.
                String urlString;
                try {
                    // The centre goes in as lon,lat, and results=2 asks for at most two matches.
                    urlString = "https://geocode-maps.yandex.ru/1.x/?geocode=" + URLEncoder.encode(queryText, "utf-8") + "&format=json&ll=" + lon + "," + lat + "&spn=5,5&lang=" + locale + "&results=2";
                } catch (UnsupportedEncodingException exc) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    return;
                }

                new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex").execute(urlString);

            }

        } else {

            // The app name is appended to narrow Bing's results. The appended text is kept in a
            // local copy, so queryText stays as typed.
            String bingQuery = queryText + " " + getString(R.string.app_name);

            // The request object is built on both branches; from Lollipop on, only its keys[0] is
            // used, to fill the URL.
            AddressBingSearchRequest request = new AddressBingSearchRequest(bingQuery, lat + "," + lon);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The cache key uses bingQuery, which includes the app name, so it never collides
                // with a key for the bare text.
                bingSpiceManager.execute(request, "address_search_bing_" + bingQuery, 604800000L, new BingSearchCallback(this));
            } else {

                String urlString;
                try {
                    // culture takes the bare language code, and maxResults=2 caps the reply at two
                    // locations.
                    urlString = "https://dev.virtualearth.net/REST/v1/Locations/?query=" + URLEncoder.encode(bingQuery, "utf-8") + "&key=" + request.keys[0] + "&userLocation=" + lat + "," + lon + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2";
                } catch (UnsupportedEncodingException exc) {
                    return;
                }

                new MyTaskGet(searchActivity, "AddressSearchFragment_Bing").execute(urlString);

            }

        }
    }

    /**
     * A status of 0 does nothing, and object is only logged. "OK" opens the wireless settings
     * before Lollipop and the general settings after it; "Try again" clears results and runs the
     * online search again.
     */
    public void showNoInternetDialog(Object object, int status) {
        Log.d(TAG, "object= " + object);

        if (status != 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(searchActivity);
            builder.setMessage(getResources().getString(R.string.start_no_internet_connection));
            builder.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // searchOnline calls getString on the Bing path, which needs the fragment to
                    // still be attached.
                    if (isAdded()) {
                        results = null;
                        searchOnline();

                    }

                }
            });

            builder.show();

        }

    }

    /**
     * Walks response, then GeoObjectCollection, then featureMember. For each member it takes the
     * address from metaDataProperty.GeocoderMetaData.text and the coordinates from Point.pos. If
     * any of the first three levels is missing, results keeps its previous value, and showResults
     * shows whatever it holds.
     */
    public void parseYandexResponse(String mResponse) {

        if (mResponse != null) {

            JsonParser parser = new JsonParser();
            // Text that is not a JSON object makes Gson throw here rather than return null.
            JsonObject output = parser.parse(mResponse).getAsJsonObject();

            if (output != null) {
                Log.d(TAG, "json= " + output);

                JsonObject topLevel = output.getAsJsonObject("response");
                if (topLevel != null) {

                    JsonObject topSingleLevel = topLevel.getAsJsonObject("GeoObjectCollection");
                    if (topSingleLevel != null) {

                        JsonArray bundlesOfArray = topSingleLevel.getAsJsonArray("featureMember");

                        if (bundlesOfArray != null) {
                            results = new ArrayList<GeoAddress>();

                            for (int i = 0; i < bundlesOfArray.size(); i++) {

                                JsonObject placeJSON = bundlesOfArray.get(i).getAsJsonObject();

                                if (placeJSON != null) {

                                    JsonObject someObject = placeJSON.get("GeoObject").getAsJsonObject();

                                    if (someObject != null) {

                                        // The entry is added even when the address or point is
                                        // absent; such fields keep whatever GeoAddress holds by
                                        // default.
                                        GeoAddress results_entry = new GeoAddress();

                                        JsonObject placeJSONSite = someObject.get("metaDataProperty").getAsJsonObject();
                                        if (placeJSONSite != null) {

                                            JsonObject geometryArray = placeJSONSite.get("GeocoderMetaData").getAsJsonObject();
                                            if (geometryArray != null) {

                                                results_entry.setAddress(geometryArray.get("text").getAsString());

                                            }

                                        }

                                        JsonObject geometryArray = someObject.getAsJsonObject("Point");
                                        if (geometryArray != null) {

                                            String latLngString = geometryArray.get("pos").getAsString();

                                            if (latLngString != null) {

                                                // Example: "37.6 55.7" gives longitudeString "37.6"
                                                // and latitudeString "55.7". A further space only
                                                // sets the flag again, so characters after it go on
                                                // into the latitude.
                                                int count = 0;
                                                boolean twoHalfs = false;

                                                String latitudeString = "";
                                                String longitudeString = "";

                                                // "pos" holds longitude and latitude separated by a space
                                                while (count < latLngString.length()) {

                                                    char symbol = latLngString.charAt(count);

                                                    if (symbol == ' ') {

                                                        twoHalfs = true;
                                                    } else if (!twoHalfs) {

                                                        longitudeString = longitudeString + symbol;
                                                    } else {

                                                        latitudeString = latitudeString + symbol;
                                                    }
                                                    count++;
                                                }

                                                double lat;
                                                double lng;


                                                Log.d(TAG, "longitudeString= " + longitudeString);
                                                Log.d(TAG, "latitudeString= " + latitudeString);

                                                // A half that cannot be parsed, such as an empty
                                                // latitude, becomes 0 rather than failing the entry.
                                                try {
                                                    lat = Double.parseDouble(latitudeString);
                                                } catch (NumberFormatException exc) {
                                                    lat = 0;
                                                }

                                                try {
                                                    lng = Double.parseDouble(longitudeString);
                                                } catch (NumberFormatException exc) {
                                                    lng = 0;
                                                }

                                                results_entry.setLatitude(lat);
                                                results_entry.setLongitude(lng);

                                            }

                                        }

                                        results.add(results_entry);

                                    }
                                }
                            }
                        }
                    }

                }

            }

            showResults();
        }

    }

    public void parseBingResponse(String mResponse) {

        if (mResponse != null) {


            BingResultParser bingResultParser = new BingResultParser();
            // The parser's list replaces results as a whole; a null or empty list leads
            // showResults to show the hint.
            results = bingResultParser.parseBingAddress(mResponse);

            showResults();
        }

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // The host must be a SearchActivity, otherwise this cast throws ClassCastException.
        searchActivity = (SearchActivity) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.info(TAG + " start");
        analyticsTracker = com.google.analytics.tracking.android.EasyTracker.getInstance(searchActivity);
        analyticsTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "address search", "loads", null).build());

        // A view kept from an earlier call is detached from its old parent before a new one is
        // inflated.
        if (rootView != null) {

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

        }

        try {
            // If inflation throws, rootView keeps the earlier view, which is wired again below, or
            // stays null and null is returned.
            rootView = inflater.inflate(R.layout.search_by_address, container, false);
        } catch (InflateException e) {
        }
        if (rootView != null) {

            searchEditText = (EditText) rootView.findViewById(R.id.search_by_address_edit_text);
            resultsList = (ListView) rootView.findViewById(R.id.search_by_address_listview);
            hintText = (TextView) rootView.findViewById(R.id.search_by_address_hint);
            progressBar = (ProgressBar) rootView.findViewById(R.id.search_by_address_loader);
            offlineRadio = (RadioButton) rootView.findViewById(R.id.search_by_address_offline_radio);
            onlineRadio = (RadioButton) rootView.findViewById(R.id.search_by_address_online_radio);
            // Lavender marks the selected mode; each radio's click handler swaps the colours.
            onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
            offlineRadio.setText(getString(R.string.default_offline));

            offlineRadio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Switching mode clears the list and repeats the current text in the new mode,
                    // if there is any text.
                    offlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    onlineRadio.setBackgroundColor(Color.WHITE);

                    clearResults();
                    if (queryText != null && !queryText.equals("")) {
                        searchOffline();

                        Log.d(TAG, "offline clicked and search");
                    }

                }
            });

            onlineRadio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    offlineRadio.setBackgroundColor(Color.WHITE);
                    clearResults();
                    if (queryText != null && !queryText.equals("")) {
                        searchOnline();

                        Log.d(TAG, "online clicked and search");
                    }

                }
            });

            typeLayout = (LinearLayout) rootView.findViewById(R.id.search_by_address_choose_type);
            typeChooser = new SlideAnimator(searchActivity, typeLayout, resultsList);

            toolbarLayout = (LinearLayout) rootView.findViewById(R.id.search_by_address_toolbar);

            ColorsManager colorsManager = new ColorsManager(searchActivity);
            toolbarLayout.setBackgroundColor(colorsManager.getTitleColor());


            // Before any search, the list shows the user's saved points (user_point = 1), newest
            // id first, with no row limit.
            DbManager userDb = new UserTable(searchActivity);
            SparseArray<HashMap<String, String>> points = userDb.select(new String[]{"name", "latitude", "longitude", "server_id"}, "user_point=?", new String[]{"1"}, null, null, "id DESC", null);
            userDb.closeDatabase();

            SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter(searchActivity, points, searchActivity.tracker);
            resultsList.setAdapter(historyAdapter);

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search key is handled. When online it always searches online and
                    // logs an analytics event with the text, whatever radio is selected; when
                    // offline it searches offline. true is returned only for non-empty text.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        queryText = String.valueOf(v.getText());

                        if (queryText != null && !queryText.equals("")) {

                            if (searchActivity.isConnectingToInternet()) {

                                clearResults();
                                searchOnline();

                                Log.d(TAG, "enter");

                                analyticsTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "search_address", queryText, null).build());

                            } else {
                                clearResults();
                                searchOffline();
                            }

                            searchActivity.hideKeyboard();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    return false;

                }
            });

            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(TAG, "addTextChangedListener= " + s);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Every edit starts a new search: by the selected radio when online, offline
                    // otherwise. Empty text starts nothing and leaves the current list in place.
                    queryText = String.valueOf(searchEditText.getText());

                    if (queryText != null && !queryText.equals("")) {

                        if (searchActivity.isConnectingToInternet()) {

                            typeChooser.animateSlide();

                            if (onlineRadio.isChecked()) {
                                clearResults();
                                searchOnline();
                                Log.d(TAG, "onFocusChange: online");
                            } else {
                                clearResults();
                                searchOffline();
                                Log.d(TAG, "onFocusChange: offline");

                            }
                        } else {
                            clearResults();
                            searchOffline();
                        }

                    }

                }
            });

        }

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Stopping the spice managers here pairs with starting them in onResume.
        searchActivity.hideKeyboard();

        yandexSpiceManager.shouldStop();
        bingSpiceManager.shouldStop();

    }

    @Override
    public void onResume() {

        super.onResume();

        yandexSpiceManager.start(searchActivity);
        bingSpiceManager.start(searchActivity);

    }

}
