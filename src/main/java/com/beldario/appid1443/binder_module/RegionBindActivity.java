/*
 * Lets the user pick a region app from a remote list, falling back to previously chosen regions
 * that still have their files on disk. onCreate starts the download through RoboSpice before
 * Lollipop and through MyTaskGet from Lollipop on. The list arrives in onRegionsLoaded, which
 * preselects the row whose box contains the current location. Choosing a row stores the region as
 * APP_ID, remembers its id and name in preferences and opens StartActivity. The LocationTracker
 * follows the lifecycle: updates start on resume and stop on pause, and it disconnects on stop.
 */
package com.beldario.appid1443.binder_module;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.map_module.LocationTracker;
import com.beldario.appid1443.network.Helper;
import com.beldario.appid1443.network.city_changer.CityChangerRequest;
import com.beldario.appid1443.network.city_changer.CityChangerService;
import com.beldario.appid1443.start.StartActivity;
import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import retrofit.client.Response;

public class RegionBindActivity extends SubActivity  {
    final String tag = "RegionBindActivity";
    ListView listView;

    /**
     * Tied to this Activity from spiceManager.start in onCreate until shouldStop in onDestroy.
     */
    protected SpiceManager spiceManager = new SpiceManager(CityChangerService.class);
    LocationTracker mapManager ;
    ProgressBar progressBar;


    /**
     * Reads the Retrofit response body and parses it with json-simple. An IO error, a null body or
     * a parse error all yield null, the same value onRegionsLoaded treats as a failed load.
     */
    Object parseResponse(Response response) {
        try {
            String responseString = new Helper().getMyBodyString(response);
            if (responseString != null) {
                JSONParser parser = new JSONParser();
                Object json = null;
                try {
                    json = parser.parse(responseString);
                } catch (ParseException parseException) {

                }
                return json;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Offline fallback: keeps only remembered region ids whose database file and saved JSON file
     * both exist, so a region picked but never downloaded is hidden. A missing or empty set shows
     * an empty list.
     */
    final void showSavedRegions() {
        Set<String> ids = myPreferencesManager.loadStringSet("region_click_id");
        ArrayList<String> idsArray = new ArrayList<String>();
        if (ids != null) {
            Iterator<String> i = ids.iterator();

            while (i.hasNext()) {
                String id = i.next();
                Log.d(tag, "itemId= " + id);
                Log.d(tag, "Is id have db= " + hasDatabaseFile(id));
                Log.d(tag, "Is id have save json= " + hasJsonFile(id));
                if (hasDatabaseFile(id) && hasJsonFile(id)) {
                    idsArray.add(id);
                }
            }
        }
        showRegionList(idsArray);

    }

    /**
     * Records the choice before opening StartActivity: APP_ID, the display name when given, and
     * the id added to the remembered set. regionName is null when the row comes from the saved
     * list, so the name stored earlier is kept for RegionBindAdapter to show.
     */
    final void selectRegion(String appId, String regionName) {
        easyTracker.send(MapBuilder.createEvent("region", "item click", "ID = " + appId, null).build());

        MyPreferencesManager preferences = new MyPreferencesManager(this);
        if (regionName != null) {
            preferences.saveStringPreferences("region_bind_activity_name_" + appId, regionName);
        }
        preferences.saveStringPreferences("APP_ID", appId);

        // The set is read, extended and written back whole; adding an id that is already present
        // leaves it unchanged.
        Set<String> ids = preferences.loadStringSet("region_click_id");
        if (ids == null) {
            ids = new HashSet<String>();
        }
        ids.add(appId);
        preferences.saveStringSet("region_click_id", ids);

        startActivity(new Intent(this, StartActivity.class));
    }


    private void showRegionList(final ArrayList<String> list) {
        RegionBindAdapter adapter = new RegionBindAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Saved rows hold plain ids, so no name is passed and the stored one stays.
                selectRegion(list.get(position), null);
            }
        });


    }

    private boolean hasJsonFile(String id) {
        // For id "42" this checks main_json_42 in the app's files directory.
        File file= new File(getFilesDir(), "main_json_" + id);
        return file.exists();
    }

    private boolean hasDatabaseFile(String id) {

        // The path of user_db.sqlite is used only to find the databases directory; id "42" is
        // looked up as main42.sqlite beside it.
        File path = getDatabasePath("user_db.sqlite");
        String filename = "main" + id + ".sqlite";
        if (path != null) {
            String directory = path.getParent();
            File file = new File(directory + "/" + filename);
            return file.exists();
        }
        return false;
    }



    /**
     * A null result shows the saved regions instead; the cast below then yields null and the
     * remote list is skipped.
     */
    public void onRegionsLoaded(Object regions) {
        if (regions == null) {
            showSavedRegions();
        }

        final JSONArray appsArray = (JSONArray) regions;
        if (appsArray != null) {
            Location currentLocation =  mapManager.getCurrentLocation();

            // Row 0 is preselected when there is no location or no region contains it.
            int selectedId = 0;
            if (currentLocation != null) {

                for (int i = 0; i < appsArray.size(); i++) {
                    JSONObject etalon = (JSONObject) appsArray.get(i);
                    if (etalon != null) {
                        Object coordinate1 = etalon.get("coordinate_1");
                        Object coordinate2 = etalon.get("coordinate_2");
                        Object coordinate3 = etalon.get("coordinate_3");
                        Object coordinate4 = etalon.get("coordinate_4");

                        if (coordinate1 != null && coordinate2 != null && coordinate3 != null && coordinate4 != null) {
                            double lat1 = Double.valueOf(coordinate1.toString());
                            double lng1 = Double.valueOf(coordinate2.toString());
                            double lat2 = Double.valueOf(coordinate3.toString());
                            double lng2 = Double.valueOf(coordinate4.toString());

                            double curLat = currentLocation.getLatitude();
                            double curLng = currentLocation.getLongitude();
                            // coordinate_1 and coordinate_3 are compared with the longitude, and
                            // coordinate_2 and coordinate_4 with the latitude, using strict
                            // bounds. For example, values 10, 40, 20, 50 and a location at
                            // latitude 45, longitude 15 match, since 10 < 15 < 20 and 40 < 45 <
                            // 50. The first matching row wins.
                            if (lat1 < curLng && lat2 > curLng && lng1 < curLat && lng2 > curLat) {
                                selectedId = i;
                                break;
                            }
                        }
                    }
                }
            }

            SelectionListAdapter adapter = new SelectionListAdapter(this, appsArray, selectedId);
            listView.setAdapter(adapter);
            listView.setSelection(selectedId);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    JSONObject item = (JSONObject) appsArray.get(position);
                    Log.d(tag, "item= " + item);
                    if (item != null) {
                        Object selectedId = item.get("id");
                        if (selectedId != null) {
                            // Rows without an id are ignored; the name is stored so the
                            // saved-region list can show it later.
                            selectRegion(selectedId.toString(), item.get("name").toString());
                        }
                    }

                }
            });

        }
        
    }
    
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standart_listview, null, false);
        mDrawer.addView(view, 0);
        listView = (ListView) findViewById(R.id.standart_listview_listview);
        progressBar = (ProgressBar) findViewById(R.id.standart_listview_loader);

        mapManager = new LocationTracker(this, "");

        spiceManager.start(this);
        Log.d(tag, "Start download");
        progressBar.setVisibility(View.VISIBLE);
        // Before Lollipop the list comes through RoboSpice under the cache key "city_changer",
        // with the given cache expiry. Otherwise MyTaskGet fetches it with the device language as
        // a query parameter and is handed the progress bar.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CityChangerRequest request = new CityChangerRequest();


            spiceManager.execute(request, "city_changer",
                    604800000L, new RegionBindCallback(this));
        } else {
            MyTaskGet getRegions = new MyTaskGet(this, "RegionBindActivity", progressBar);
            getRegions.execute("http://mt.maps.example/appsRelations/api/getList/module/35561/v/1/?lang=" + Locale.getDefault().getLanguage());
        }
    }

    @Override
    public void setActionBarTitle() {}
    

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapManager != null) {
            mapManager.disconnect();
        }
    }

    //tell activity to stop retrieving location updates
    @Override
    public void onPause() {
        super.onPause();
        //stop location updates
        if (mapManager != null) {
            mapManager.stopPeriodicUpdates();
        }
    }

    //tell activity to retrieve location updates
    @Override
    public void onResume() {
        super.onResume();
        //start location updates
        if (mapManager != null) {
            mapManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        spiceManager.shouldStop();
    }
}
