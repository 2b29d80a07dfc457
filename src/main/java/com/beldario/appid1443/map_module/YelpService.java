/*
 * Runs as an IntentService. For the map whose id comes in the intent, it fetches nearby businesses
 * from the Yelp v2 search API and stores them as markers in the app database. It then broadcasts
 * SYNC_COMPLETE, or SYNC_ERROR when a check or request fails. onHandleIntent rate-limits each map
 * by a saved timestamp, requires a database version of at least 7, picks the search point, maps
 * the map's type to a Yelp category and builds the OAuth service and token. importBusinesses then
 * deletes the map's earlier Yelp markers and inserts or updates one marker per business.
 * lastSyncTime and the OAuth fields are set in onHandleIntent before the helpers that read them
 * run.
 */
package com.beldario.appid1443.map_module;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

import java.util.HashMap;

/**
 * A service which import Yelp bussinesses
 */
public class YelpService extends IntentService {
    final String logTag = "YelpService";

    /**
     * Taken at the start of the current run and saved as the map's update time only after a full
     * import.
     */
    long lastSyncTime;

    MyPreferencesManager preferences;

    /**
     * Set in onHandleIntent before importBusinesses runs; sendRequestAndGetResponse signs every
     * request with this service and oauthToken.
     */
    OAuthService oauthService;
    Token oauthToken;


    /**
     * IntentService handles queued intents one at a time on a worker thread, which this name
     * labels.
     */
    public YelpService() {
        super("YelpService");
    }

    /**
     * Find marker near point
     * @param latitude - point latitude
     * @param longitude - point longitude
     * @return markerId or -1
     */
    private int findNearbyMarkerId(float latitude, float longitude, MarkersTable markersTable, String mapId) {
        // Scans every marker of the map and returns the first one within 150 metres, not the
        // nearest. Entries are read by keys 0 to size()-1. Example: markers at 200 m then 120 m
        // give the 120 m one; two markers both in range give whichever comes first.
        int markerId = -1;

        Location point1 = new Location("point A");
        point1.setLatitude(latitude);
        point1.setLongitude(longitude);

        SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"latitude", "longitude",  "id"}, "map_id=?",new String[]{mapId});
        for (int i = 0; i < markers.size(); i++) {
            HashMap markerValues = markers.get(i);
            Location point2 = new Location("point B");
            point2.setLatitude(Float.parseFloat((String) markerValues.get("latitude")));
            point2.setLongitude(Float.parseFloat((String) markerValues.get("longitude")));
            float distance = point1.distanceTo(point2);
            // distanceTo returns metres.
            if (distance < 150) {
                markerId = Integer.parseInt((String) markerValues.get("id"));
                break;
            }

        }

        return markerId;
    }

    /**
     * Send SYNC_ERROR
     */
    private void broadcastSyncError() {
        // The broadcast carries only the action and no extras, so receivers cannot tell which step
        // failed.
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.beldario.SYNC_ERROR");
        sendBroadcast(responseIntent);
    }

    /**
     * Import businesses near the given point into the markers of the map
     */
    private void importBusinesses(double latitude, double longitude, String yelpCategory, String mapId) {
        JSONParser parser=new JSONParser();
        // A null response means the connection failed and SYNC_ERROR was already sent;
        // businessesResponse then stays null and the method ends without a second broadcast.
        String responseJSON = searchBusinesses(latitude, longitude, yelpCategory);
        JSONObject businessesResponse = null;
        try {
            businessesResponse = responseJSON == null ? null : (JSONObject)parser.parse(responseJSON);
        } catch (ParseException e) {
            // On unparseable JSON, businessesResponse stays null, so nothing below runs after the
            // error broadcast.
            broadcastSyncError();
        }
        Log.d(logTag, "response= " + businessesResponse);

        if (businessesResponse != null) {
            // A response without a businesses array ends the run with no broadcast and no database
            // change.
            JSONArray businesses = (JSONArray) businessesResponse.get("businesses");
            if (businesses != null) {
                Settings settings = new Settings();
                String databaseFileName = settings.getDbFileName(this);
                MarkersTable markersTable = new MarkersTable(this, databaseFileName);
                // All Yelp markers of this map are deleted before the loop. findNearbyMarkerId
                // therefore mostly matches markers from other authors, or ones inserted earlier in
                // this loop, and those rows are overwritten with Yelp data and author Yelp.
                int countDeleted = markersTable.delete("author=? AND map_id=?", new String[]{"Yelp", mapId});
                Log.d(logTag, "Удалено маркеров= " + countDeleted);
                for (int i = 0; i< businesses.size(); i++) {
                    JSONObject businessItem = (JSONObject) businesses.get(i);
                    if (businessItem != null) {
                        Log.d(logTag, "businessItem= " + businessItem);

                        JSONObject location = (JSONObject) businessItem.get("location");
                        if (location != null) {
                            JSONObject coordinate = (JSONObject) location.get("coordinate");
                            if (coordinate != null) {
                                // Values are parsed from their text, so both JSON numbers and
                                // numeric strings are accepted; a missing latitude or longitude
                                // key ends the service with an exception.
                                float latitudeMarker = Float.parseFloat(coordinate.get("latitude").toString());
                                float longitudeMarker = Float.parseFloat(coordinate.get("longitude").toString());;

                                // -1 means no marker lies within 150 m, so a new row is inserted
                                // below; any other id has its row overwritten.
                                int markerId = findNearbyMarkerId(latitudeMarker, longitudeMarker, markersTable, mapId);

                                ContentValues marker = new ContentValues();
                                if (businessItem.get("image_url") != null) {
                                    marker.put("icon_url", businessItem.get("image_url").toString());
                                } else {
                                    marker.put("icon_url", "");
                                }
                                if (businessItem.get("name") != null) {
                                    marker.put("name", businessItem.get("name").toString());
                                } else {
                                    // A business without a name stops the whole import. The
                                    // earlier deletion and any markers written in this run remain,
                                    // and the update time is not saved, so the next run is not
                                    // rate-limited.
                                    markersTable.closeDatabase();
                                    broadcastSyncError();
                                    return;
                                }
                                marker.put("latitude", latitudeMarker);
                                marker.put("longitude", longitudeMarker);
                                marker.put("more_info_url", "");
                                marker.put("description", "");
                                marker.put("descriptionUrl", "");
                                marker.put("descriptionAuthor", "");
                                marker.put("favorite", false);
                                marker.put("map_name", "");
                                marker.put("map_id", mapId);
                                marker.put("recommended", false);
                                marker.put("user_point", false);
                                // server_id keeps the Yelp business id.
                                marker.put("server_id", businessItem.get("id").toString());
                                marker.put("country", "");
                                if (location.get("city") != null) {
                                    marker.put("city", location.get("city").toString());
                                }
                                marker.put("tel", "");
                                if (businessItem.get("phone") != null) {
                                    marker.put("tel_ext", businessItem.get("phone").toString());
                                }
                                if (businessItem.get("rating_img_url_large") != null) {
                                    // The website column stores the large rating image URL from
                                    // the response.
                                    marker.put("website", businessItem.get("rating_img_url_large").toString());
                                } else {
                                    marker.put("website", "");
                                }
                                marker.put("opening_hours", "");
                                marker.put("email", "");
                                if (location.get("address") != null) {
                                    JSONArray address = (JSONArray) location.get("address");
                                    // Only the first address line is kept; an empty array leaves
                                    // address unset.
                                    if ((address != null) && (address.size() > 0)) {
                                        marker.put("address", address.get(0).toString());
                                    }
                                }
                                marker.put("gallery", "");
                                marker.put("gallery_author", "");
                                marker.put("author", "Yelp");
                                if (businessItem.get("review_count") != null) {
                                    // The review count is stored as ratingPlus, and ratingMinus is
                                    // always 0.
                                    marker.put("ratingPlus", businessItem.get("review_count").toString());
                                }
                                marker.put("ratingMinus", 0);
                                if (markerId == -1) {
                                    markersTable.insert(marker);
                                } else {
                                    markersTable.update(marker, "id=?", new String[]{String.valueOf(markerId)});
                                }
                            }
                        }

                    }
                }
                // Reached only after every business was processed. The time saved here is what the
                // next onHandleIntent compares against for rate limiting.
                markersTable.closeDatabase();
                preferences.saveLongPreferences("yelp_update_time_" + mapId, lastSyncTime);
                sendBroadcast(new Intent("com.beldario.SYNC_COMPLETE"));
            }
        }
    }

    /**
     * Create GET request
     * @param path - API path
     * @return request
     */
    private OAuthRequest createOAuthRequest(String path) {
        // The path is appended to the fixed API host; searchBusinesses passes /v2/search.
        OAuthRequest request = new OAuthRequest(Verb.GET, "http://api.yelp.com" + path);
        return request;
    }

    /**
     * Sends an OAuth signed request to the given URL
     * @param request - request to send
     */
    private String sendRequestAndGetResponse(OAuthRequest request) {
        System.out.println("Querying " + request.getCompleteUrl() + " ...");
        // Signing uses oauthService and oauthToken, so both must be set before any request is
        // sent.
        this.oauthService.signRequest(this.oauthToken, request);
        Response response;
        try {
            // A connection failure broadcasts SYNC_ERROR and returns null, which importBusinesses
            // treats as nothing to import.
            response = request.send();
        } catch (OAuthConnectionException e) {
            broadcastSyncError();
            return null;
        }
        return response.getBody();
    }

    /**
     * Search for businesses with Yelp
     * @param latitude - latitude
     * @param longitude - longitude
     * @param category - category
     * @return JSON response from API request
     */
    public String searchBusinesses(double latitude, double longitude, String category) {
        OAuthRequest request = createOAuthRequest("/v2/search");
        // ll joins the point as latitude,longitude. Example: 52.5 and 13.4 give "52.5,13.4". limit
        // asks for at most 20 businesses.
        request.addQuerystringParameter("ll", Double.toString(latitude)+","+Double.toString(longitude));
        request.addQuerystringParameter("category_filter", category);
        request.addQuerystringParameter("limit", Integer.toString(20));
        return sendRequestAndGetResponse(request);
    }

    /**
     * Returns category that is used by Yelp API
     * @param typeId - type_id from maps table
     * @return category as a string
     */
    private String mapCategory(String typeId) {
        String category =  null;
        // Only type_id "11" maps to a category, cafes; any other value returns null, and
        // onHandleIntent then broadcasts SYNC_ERROR.
        if (typeId.equals("11")) {
            category = "cafes";
        }
        return category;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        preferences = new MyPreferencesManager(this);
        String mapId = intent.getStringExtra("mapId");

        // The stored center is the fallback search point; Double.valueOf throws if the stored
        // string is null or not numeric.
        Double centerLatitude = Double.valueOf(preferences.loadStringPreferences("latitude_center"));
        Double centerLongitude = Double.valueOf(preferences.loadStringPreferences("longitude_center"));
        // Missing extras default to 0, which puts the intent point at latitude 0, longitude 0.
        Double latitudeServiceParam = intent.getDoubleExtra("latitude", 0);
        Double longitudeServiceParam = intent.getDoubleExtra("longitude", 0);


        // 0 means this map has no saved sync time, so the check below always lets a first sync
        // run.
        long savedTime = preferences.loadLongPreferences("yelp_update_time_" + mapId);
        lastSyncTime = System.currentTimeMillis();
        Log.d(logTag, "savedTime= " + savedTime);
        Log.d(logTag, "currentTime= " + lastSyncTime);
        //если с последней синхронизации прошло слишком мало времени
        if ( 
                (savedTime != 0) &&
                (lastSyncTime - savedTime < 600000000)
        ) {
            // Example: saved 1,000,000 and now 1,500,000,000 differ by 1,499,000,000 ms, which is
            // not below 600,000,000, so the sync runs. A difference of 5,000,000 ms sends
            // SYNC_ERROR instead.
            broadcastSyncError();
        } else {
            Settings settings = new Settings();
            String databaseFileName = settings.getDbFileName(this);

            // Stays 0 when the version table is missing or empty, which fails the version check
            // below.
            int sqliteVersion = 0;
            VersionTable versionTable = new VersionTable(this, databaseFileName);
            if (versionTable.isTableExists()) {
                SparseArray<HashMap<String, String>> sqlite = versionTable.select(new String[]{"sqlite"});
                if ((sqlite!=null) && (sqlite.size()!=0)) {
                    sqliteVersion = Integer.valueOf(sqlite.get(0).get("sqlite"));
                }
            }
            versionTable.closeDatabase();
            // Versions below 7 end with SYNC_ERROR before any network request or map lookup.
            if (sqliteVersion < 7) {
                broadcastSyncError();
            } else {
                double latitude = 0;
                double longitude = 0;
                //расстояние между координатами из предпочтений и из intent в метрах
                Location point1 = new Location("A point");
                point1.setLatitude(centerLatitude);
                point1.setLongitude(centerLongitude);
                Location point2 = new Location("B point");
                point2.setLatitude(latitudeServiceParam);
                point2.setLongitude(longitudeServiceParam);
                float distance = point1.distanceTo(point2);
                // The intent point is used when it lies within 300,000 m of the saved center;
                // otherwise the center is used. Example: a 0,0 point left by missing extras is
                // usually far away, so the center wins.
                if ( distance < 300000) {
                    latitude = latitudeServiceParam;
                    longitude = longitudeServiceParam;
                } else {
                    latitude = centerLatitude;
                    longitude = centerLongitude;
                }
                MapList mapList = new MapList(this, databaseFileName);
                // Only the first matching row's type_id is used; no matching row sends SYNC_ERROR.
                SparseArray<HashMap<String, String>> mapsItems =  mapList.select(new String[]{"type_id"}, "map_id=?", new String[]{mapId});
                if (mapsItems != null && mapsItems.size() > 0) {
                    String type_id =  mapsItems.get(0).get("type_id");
                    String yelpCategory = mapCategory(type_id);
                    // OAuth parameters: consumer key/secret and token/secret
                    this.oauthService = new ServiceBuilder()
                            .provider(ScribeApi.class)
                            .apiKey("YOUR_CONSUMER_KEY")
                            .apiSecret("YOUR_CONSUMER_SECRET")
                            .build();
                    this.oauthToken = new Token("YOUR_TOKEN", "YOUR_TOKEN_SECRET");

                    // The OAuth service and token are built before this check, so they are ready
                    // when importBusinesses sends its request.
                    if (yelpCategory == null) {
                        broadcastSyncError();
                    } else {
                        importBusinesses(latitude, longitude, yelpCategory, mapId);
                    }
                } else {
                    broadcastSyncError();
                }

            }

        }

    }
}
