/*
 * Fetches venues near the user from the Foursquare venues search API and stores them as markers of
 * one map, one run per intent on the IntentService worker thread. onHandleIntent checks a per-map
 * update timestamp and the local database version, picks the query point, then downloads and
 * parses the JSON. It deletes the map's old Foursquare markers and inserts or updates up to 50
 * venues, using findNearbyMarkerId to reuse a marker row already standing near each venue. The
 * outcome reaches the rest of the app only through the SYNC_COMPLETE and SYNC_ERROR broadcasts,
 * and the timestamp in preferences is the only state kept between runs.
 */
package com.beldario.appid1443.map_module;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Сервис обновления маркеров треьих производителей с источника API foursquare.
 */
public class FoursquareService extends IntentService {
    final String tag = "FoursquareService";

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public FoursquareService() {
        super("FoursquareService");
    }

    /**
     * Find in DB point with 150 m distance to represented location.
     * @param latitude - represented location
     * @param longitude - represented location
     * @param markersTable - markers table database
     * @param mapId - current map id
     * @return - id point from database table.
     */
    private int findNearbyMarkerId(float latitude, float longitude, MarkersTable markersTable, String mapId) {
        // Scans every marker of the map in row order and returns the id of the first one lying
        // under 150 metres from the given point, or -1 when none does; Location.distanceTo gives
        // metres, and stored coordinates are parsed from strings as floats.
        Location parsePointLoc = new Location("point A");
        parsePointLoc.setLatitude(latitude);
        parsePointLoc.setLongitude(longitude);

        SparseArray<HashMap<String, String>> dbPoints
                = markersTable.select(new String[]{"latitude", "longitude", "id"}, "map_id=?", new String[] {mapId});
        for(int i=0; i < dbPoints.size(); i++) {
            HashMap<String, String> item = dbPoints.get(i);

            Location dbLoc = new Location("point B");
            dbLoc.setLatitude(Float.parseFloat(item.get("latitude")));
            dbLoc.setLongitude(Float.parseFloat(item.get("longitude")));

            // A stored marker 120 m away matches and is returned at once, so a closer marker later
            // in the list is never considered.
            if(parsePointLoc.distanceTo(dbLoc) < 150) {
                return Integer.parseInt(item.get("id"));
            } else {
                continue;
            }
        }
        return -1;
    }

    /**
     * Every refusal and failure path below ends here; the broadcast carries no extras, so
     * receivers cannot tell which check failed.
     */
    private void notifySyncError() {
        Intent broadcastIntent;
        broadcastIntent = new Intent("com.beldario.SYNC_ERROR");
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        // mapId keys the timestamp preference and filters every marker query and delete below.
        String mapId = intent.getStringExtra("mapId");

        // The map centre is stored as strings in preferences and serves as the fallback query
        // point.
        Double latitudeCenter = Double.valueOf(preferencesManager.loadStringPreferences("latitude_center"));
        Double longitudeCenter = Double.valueOf(preferencesManager.loadStringPreferences("longitude_center"));

        // Missing extras give 0.0, 0.0, which the distance check below replaces with the centre
        // unless the centre lies within 300 km of that point.
        Double latitude = intent.getDoubleExtra("latitude", 0.0);
        Double longitude = intent.getDoubleExtra("longitude", 0.0);

        // Reads 0 when this map has never synced, because the time is saved only after a full
        // successful run.
        long lastUpdateTime = preferencesManager.loadLongPreferences("foursquare_update_time_"+mapId);
        long currentTime = System.currentTimeMillis();

        Log.d(tag, "savedTime= "+lastUpdateTime);
        Log.d(tag, "currentTime= "+currentTime);

        // Throttle: 600000000 ms is about 6.9 days, so a request within that window after a
        // successful sync is refused with the same SYNC_ERROR as a real failure; a stored 0 always
        // lets the request through.
        if(lastUpdateTime != 0l && (currentTime - lastUpdateTime) < 600000000l) {
            notifySyncError();
            return;
        }

        // The schema version comes from the "sqlite" column of the first version row; a missing
        // table or empty result leaves 0, which is refused below like any version under 7.
        DbManager versionTable = new VersionTable(this, new Settings().getDbFileName(this));
        int databaseVersion = 0;
        if(versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> versionSelectList = versionTable.select(new String[]{"sqlite"});
            if(versionSelectList != null && versionSelectList.size() != 0) {
                databaseVersion = Integer.valueOf(versionSelectList.get(0).get("sqlite"));
            }
        }
        versionTable.closeDatabase();

        if(databaseVersion < 7) {
            notifySyncError();

            return;
        }

        Location centerLocation = new Location("A point");
        centerLocation.setLatitude(latitudeCenter);
        centerLocation.setLongitude(longitudeCenter);

        Location currentLocation = new Location("B point");
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        // The user's position is used only when it lies within 300 km of the map centre; a user
        // 450 km away gets the centre queried instead, and the negated form also falls back when
        // the distance is NaN.
        if(!(centerLocation.distanceTo(currentLocation) < 300000)) {
            longitude = longitudeCenter;
            latitude = latitudeCenter;
        }
        // The chosen point is appended as Double text in ll, and categoryId restricts the search
        // to a single venue category.
        String getUrl = "https://api.foursquare.com/v2/venues/search?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20150112&ll="
                +latitude+","+longitude+"&categoryId=4bf58dd8d48988d1fd941735";

        int limit = 50; // ограничение на кол-во точек, которые мы выбираем для обновления
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(getUrl);
        // the client secret is masked before logging
        Log.d(tag, "parse url= "+getUrl.replaceAll("client_secret=[^&]*", "client_secret=***"));
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory before it is turned into text
            // and parsed.
            httpEntity = new BufferedHttpEntity(httpEntity);
            InputStream in = httpEntity.getContent();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder out = new StringBuilder();
            String newLine = null;
            while ((newLine = br.readLine()) != null) {
                out.append(newLine + "\n");
            }

            in.close();

            String queryResult = out.toString();

            JSONParser parser=new JSONParser();
            ContentValues contentValues;

            // The body must be a JSON object holding response.venues as an array; if any level is
            // missing the run ends with SYNC_ERROR and no timestamp saved.
            JSONObject topObject = (JSONObject)parser.parse(queryResult);

            if(topObject == null) { notifySyncError(); return; } //элемент не найден

            topObject = (JSONObject)topObject.get("response");

            if(topObject == null) { notifySyncError(); return; }

            JSONArray venueItemsArray = (JSONArray)topObject.get("venues");

            if(venueItemsArray == null) { notifySyncError(); return; }

            // This map's Foursquare markers are deleted before any venue is written, so the later
            // nearby lookup can only match markers by other authors, which then get overwritten
            // with Foursquare data; if the loop aborts midway, the deleted rows stay gone.
            MarkersTable markersTable = new MarkersTable(this, new Settings().getDbFileName(this));

            //удаляем все точки от foursquare
            int deletedRows = markersTable.delete("author=? AND map_id=?", new String[]{"Foursquare", mapId});
            Log.d(tag, "Удалено маркеров= "+deletedRows);

            int size;
            // Caps the loop at limit: 80 venues give 50 writes, 12 venues give 12.
            if(venueItemsArray.size() < limit) {
                size = venueItemsArray.size();
            } else {
                size = limit;
            }

            for(int i = 0; i < size; i++) {
                JSONObject jObj = (JSONObject)venueItemsArray.get(i);
                if (jObj == null) continue;

                JSONObject locationJObj = (JSONObject)jObj.get("location");
                // A venue without location, contact or name aborts the whole run with SYNC_ERROR;
                // venues already written stay, and since the timestamp is not saved the next
                // intent tries again.
                if(locationJObj == null) {
                    markersTable.closeDatabase();
                    notifySyncError();

                    return;
                }

                float pointLatitude = Float.parseFloat(locationJObj.get("lat").toString());
                float pointLongitude = Float.parseFloat(locationJObj.get("lng").toString());

                // The lookup runs before the row is built, and its result decides at the end
                // between insert and update.
                int existsPointId = findNearbyMarkerId(pointLatitude, pointLongitude, markersTable, mapId);

                JSONObject contactJObj = (JSONObject)jObj.get("contact");
                if(contactJObj == null) {
                    markersTable.closeDatabase();
                    notifySyncError();

                    return;
                }

                // Most columns are set explicitly to empty strings, false or 0, so an update
                // replaces a reused row's content; country, city, tel_ext and address are put only
                // when present, so an updated row keeps its old values for any of those that are
                // absent.
                contentValues = new ContentValues();
                contentValues.put("icon_url", "");
                if(jObj.get("name") == null) {
                    markersTable.closeDatabase();
                    notifySyncError();

                    return;
                }
                contentValues.put("name", jObj.get("name").toString());
                contentValues.put("latitude", pointLatitude);
                contentValues.put("longitude", pointLongitude);
                contentValues.put("more_info_url", "");
                contentValues.put("description", "");
                contentValues.put("descriptionUrl", "");
                contentValues.put("descriptionAuthor", "");
                contentValues.put("favorite", false);
                contentValues.put("map_name", "");
                contentValues.put("map_id", mapId);
                contentValues.put("recommended", false);
                contentValues.put("user_point", false);
                // server_id keeps the Foursquare venue id.
                contentValues.put("server_id", jObj.get("id").toString());
                if(locationJObj.get("country") != null) {
                    contentValues.put("country", locationJObj.get("country").toString());
                }
                if(locationJObj.get("city") != null) {
                    contentValues.put("city", locationJObj.get("city").toString());
                }
                contentValues.put("tel", "");
                if(contactJObj.get("formattedPhone") != null) {
                    contentValues.put("tel_ext", contactJObj.get("formattedPhone").toString());
                }
                if(jObj.get("url") != null) {
                    contentValues.put("website", jObj.get("url").toString());
                } else {
                    contentValues.put("website", "");
                }
                contentValues.put("opening_hours", "");
                contentValues.put("email", "");
                if(locationJObj.get("address") != null) {
                    contentValues.put("address", locationJObj.get("address").toString());
                }
                contentValues.put("gallery", "");
                contentValues.put("gallery_author", "");
                contentValues.put("author", "Foursquare");
                contentValues.put("ratingPlus", 0);
                contentValues.put("ratingMinus", 0);

                // -1 means no marker within 150 m, so a new row is added; otherwise that row is
                // overwritten by its id.
                if(existsPointId == -1) {
                    markersTable.insert(contentValues);
                } else {
                    markersTable.update(contentValues, "id=?", new String[]{String.valueOf(existsPointId)});
                }
            }

            // This is the only place the throttle timestamp advances, and only after every venue
            // in the loop was written.
            markersTable.closeDatabase();
            preferencesManager.saveLongPreferences("foursquare_update_time_"+mapId, currentTime);

            //отправляем broadcast с результатом обработки запроса.
            Intent broadcastIntent = new Intent("com.beldario.SYNC_COMPLETE");
            this.sendBroadcast(broadcastIntent);
        } catch (ClientProtocolException e) {
            notifySyncError();
        } catch (IOException e) {
            notifySyncError();
        } catch (ParseException e) {
            notifySyncError();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }
}
