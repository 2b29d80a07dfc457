/*
 * Fetches a URL with an HTTP GET on a background thread, parses the body as JSON, and hands the
 * result to the screen or helper that the type string names. The constructors store the context,
 * the type and an optional progress bar. onPreExecute shows the bar except for the StartActivity
 * and LeftMenuHelper types, and doInBackground downloads and parses into obj. onPostExecute then
 * hides the bar and calls startMyActivity, which casts context to the class the type names and
 * passes it obj. On failure obj stays null, and error_type holds a code that only the
 * AddressSearchFragment route passes on.
 */
package com.beldario.appid1443.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.binder_module.BindActivity;
import com.beldario.appid1443.binder_module.RegionBindActivity;
import com.beldario.appid1443.cart_module.CartDeliveryTypeActivity;
import com.beldario.appid1443.catalog_module.ProductPageActivity;
import com.beldario.appid1443.catalog_module.ProductsActivity;
import com.beldario.appid1443.flights.FlightsResultActivity;
import com.beldario.appid1443.flights.FlightsSearchActivity;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.map_module.SearchActivity;
import com.beldario.appid1443.map_module.contact_page.ContactPageActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.DownloadRouteActivity;
import com.beldario.appid1443.start.StartActivity;
import com.beldario.appid1443.text_module.StaticPageActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {

    String LOG_TAG = "MyTask";

    Logger log;

    Context context;

    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * startMyActivity; it stays null when the request or the parse fails.
     */
    Object obj;

    ProgressBar loader;

    String type;

    /**
     * Read only by the ContactPageActivity route; stays 0 unless the four-argument constructor set
     * it.
     */
    int itemPosition = 0;
    /**
     * 0 after success or a ClientProtocolException, 1 after a parse failure, 2 after an I/O
     * failure.
     */
    int error_type;

    EasyTracker easyTracker;

    public MyTaskGet(Context context, String type, ProgressBar loader) {

        this.loader = loader;

        this.context = context;

        this.type = type;

        log = Helper.getMyLog(MyTaskGet.class.getName());

        easyTracker = EasyTracker.getInstance(this.context);

    }

    /**
     * This form leaves loader null, so no progress bar is shown or hidden.
     */
    public MyTaskGet(Context context, String type) {

        this.context = context;

        this.type = type;

        log = Helper.getMyLog(MyTaskGet.class.getName());

        easyTracker = EasyTracker.getInstance(this.context);

    }

    public MyTaskGet(Context context, String type, int itemPosition,
                     ProgressBar loader) {

        this.loader = loader;

        this.context = context;

        this.type = type;

        this.itemPosition = itemPosition;

        log = Helper.getMyLog(MyTaskGet.class.getName());

        easyTracker = EasyTracker.getInstance(this.context);

    }

    /**
     * Each branch casts context to the class its type names, so the task must be created from that
     * activity or the cast throws ClassCastException; an unknown type does nothing. Callbacks
     * receive obj as it is, null included, unless a branch converts it first.
     */
    private void startMyActivity() {

        Log.d(LOG_TAG, "startMyActivity= " + type);

        if (type.equals("DownloadRouteActivity")) {

            DownloadRouteActivity activity = (DownloadRouteActivity) context;

            activity.showRouteList(obj);

        }

        if (type.equals("StaticPageActivity")) {

            StaticPageActivity activity = (StaticPageActivity) context;

            activity.showPage(obj);

        }

        if (type.equals("ProductsActivity")) {

            ProductsActivity activity = (ProductsActivity) context;

            activity.showProducts(obj);

        }

        if (type.equals("ProductPageActivity")) {

            ProductPageActivity activity = (ProductPageActivity) context;

            activity.showProduct(obj);

        }

        if (type.equals("BindActivity")) {

            BindActivity activity = (BindActivity) context;

            activity.onBindDataLoaded(obj);

        }

        if (type.equals("MapActivity")) {

            MapActivity activity = (MapActivity) context;

        }

        if (type.equals("ContactPageActivity")) {

            ContactPageActivity activity = (ContactPageActivity) context;

            activity.setPageData(obj, itemPosition);

        }

        if (type.equals("StartActivity")) {

            StartActivity activity = (StartActivity) context;
            // When the download failed and obj is null, the controller parses whatever its own
            // loadMainJson returns instead.
            activity.statusController.parseMainJson(obj != null ? obj : activity.statusController.loadMainJson());

        }

        if (type.equals("StartActivity_RefreshMap")) {

            StartActivity activity = (StartActivity) context;

        }

        if (type.equals("LeftMenuHelper")) {

            MyPreferencesManager preferencesManager = new MyPreferencesManager(context);

            // Only a successful fetch overwrites the stored "leftmenu" JSON text; after a failure
            // the previous copy stays.
            if (obj != null) {
                preferencesManager.saveStringPreferences("leftmenu", obj.toString());
            }
        }

        if (type.equals("CartDeliveryTypeActivity")) {

            CartDeliveryTypeActivity activity = (CartDeliveryTypeActivity) context;

            activity.populateDeliveryTypes(obj);

        }

        if (type.equals("AddressSearchFragment")) {

            SearchActivity activity = (SearchActivity) context;

            // The only route that passes error_type along with obj.
            activity.addressFragment.showNoInternetDialog(obj, error_type);

        }

        if (type.equals("AddressSearchFragment_Yandex")) {

            SearchActivity activity = (SearchActivity) context;
            if (activity.addressFragment != null) {
                String response = null;
                // The parsed object is turned back into text with toString before the fragment
                // parses it; a null obj stays null.
                if (obj != null) response = obj.toString();
                activity.addressFragment.parseYandexResponse(response);
            }
        }

        if (type.equals("AddressSearchFragment_Bing")) {

            SearchActivity activity = (SearchActivity) context;
            if (activity.addressFragment != null) {
                String response = null;
                if (obj != null) response = obj.toString();
                activity.addressFragment.parseBingResponse(response);
            }
        }

        if (type.equals("WeatherWidget")) {

            MainActivity activity = (MainActivity) context;

            activity.showWeatherData(obj);

        }

        if (type.equals("FlightsSearchActivity_IP")) {

            FlightsSearchActivity activity = (FlightsSearchActivity) context;

            activity.onIpAddressReceived(obj);
        }

        if (type.equals("FlightsSearchActivity_IP_START")) {

            FlightsSearchActivity activity = (FlightsSearchActivity) context;

            activity.onIpAddressReceivedAndSearch(obj);
        }

        if (type.equals("FlightsResultActivity")) {

            FlightsResultActivity activity = (FlightsResultActivity) context;

            activity.openGateUrl(obj);
        }

        // Second argument: 0 for Yandex, 1 for Bing
        if (type.equals("EasyMapActivity_Yandex")) {

            EasyMapActivity activity = (EasyMapActivity) context;
            if (obj != null) {
                activity.addressSearch.onSearchResponse(obj.toString(), 0);
            } else activity.addressSearch.onSearchResponse(null, 0);
        }

        if (type.equals("EasyMapActivity_Bing")) {

            EasyMapActivity activity = (EasyMapActivity) context;
            if (obj != null) {
                activity.addressSearch.onSearchResponse(obj.toString(), 1);
            } else activity.addressSearch.onSearchResponse(null, 1);
        }

        if (type.equals("RegionBindActivity")) {

            RegionBindActivity activity = (RegionBindActivity) context;

            activity.onRegionsLoaded(obj);

        }
    }

    @Override
    public Object doInBackground(String... params) {

        // A new client is made for each task and shut down in finally, so no connection outlives
        // the task.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Only params[0] is used, as the URL; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        HttpGet httpGet = new HttpGet(params[0]);

        Log.d(LOG_TAG, "parse url= " + params[0]);

        try {

            HttpResponse response = httpClient.execute(httpGet);

            // Получаем HTTP Entity
            HttpEntity httpEntity = response.getEntity();

            // BufferedHttpEntity reads the whole body into memory, so the stream can be consumed
            // fully even after the connection logic moves on.
            HttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);

            InputStream is = bufHttpEntity.getContent();

            // Общий объект, куда пишем весь ответ сервера
            StringBuilder sb = new StringBuilder();

            // No charset is given, so the platform default applies, which on Android is UTF-8.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));

            String linijka = "";
            while ((linijka = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets "\n" back; for example, a body
                // "a\r\nb" becomes "a\nb\n".
                sb.append(linijka + "\n");
            }

            is.close();

            String result = sb.toString();

            // JSON
            JSONParser json_parser = new JSONParser();

            // json-simple returns a JSONObject, JSONArray, String, Number, Boolean or null
            // depending on the top-level value, so each callback gets a plain Object and casts it
            // itself.
            if (result != null) {

                // Parse JSON
                obj = json_parser.parse(result);

            } else {

                error_type = 1;

                log.info("Error. Object is NULL.");

            }

        } catch (ClientProtocolException e) {

            // ClientProtocolException is caught before its superclass IOException and sets no
            // error_type, so error_type stays 0, the same as on success.
            log.log(Level.SEVERE, "ClientProtocolException", e);

            // Analytics events are sent only for the StartActivity fetch, labelled with the
            // exception name.
            if (type.equals("StartActivity"))
                easyTracker.send(MapBuilder.createEvent("start", "main json",
                        "ClientProtocolException", null).build());

        } catch (IOException e) {

            log.log(Level.SEVERE, "IOException", e);

            if (type.equals("StartActivity"))
                easyTracker.send(MapBuilder.createEvent("start", "main json", "IOException",
                        null).build());

            error_type = 2;

        } catch (ParseException e) {

            log.log(Level.SEVERE, "ParseException", e);

            if (type.equals("StartActivity"))
                easyTracker.send(MapBuilder.createEvent("start", "main json", "ParseException",
                        null).build());

            error_type = 1;

        } finally {

            httpClient.getConnectionManager().shutdown();

        }

        // On any failure this is null; onPostExecute ignores the returned value anyway, and
        // startMyActivity reads the field instead.
        return obj;

    }

    @Override
    protected void onPostExecute(Object result) {

        super.onPostExecute(result);

        Log.d(LOG_TAG, "onPostExecute");

        if (loader != null) {
            // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
            loader.setVisibility(View.INVISIBLE);
        }

        // Runs on the main thread, so the callbacks reached from here can update views.
        startMyActivity();

    }

    @Override
    protected void onPreExecute() {

        // StartActivity and LeftMenuHelper fetches never show the bar, though onPostExecute still
        // hides one if it was passed in.
        boolean hide = false;

        if (type.equals("StartActivity"))
            hide = true;

        if (type.equals("LeftMenuHelper"))
            hide = true;

        if (!hide) {

            if (loader != null) {
                loader.setVisibility(View.VISIBLE);
            }

        }

    }

}
