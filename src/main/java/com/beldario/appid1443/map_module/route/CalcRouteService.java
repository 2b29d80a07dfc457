/*
 * Background worker that fills in walking distances between consecutive route points of one map.
 * onHandleIntent reads the points in my_order, asks calculateDistance for each leg and writes the
 * result into that point's distance column, then broadcasts completion. calculateDistance loads
 * the offline GraphHopper graph on first use and reuses it for later legs. IntentService handles
 * intents one at a time on one worker thread, so graphHopper is only touched from that thread.
 */
package com.beldario.appid1443.map_module.route;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;

public class CalcRouteService extends IntentService {
    final String logTag = "CalcRouteService";
    /**
     * Created inside loadGraph and reused afterward. calculateDistance calls loadGraph only while
     * this is null.
     */
    GraphHopper graphHopper;
    final String transportMode = "Foot";

    public CalcRouteService(){
        super("CalcRouteService");
    }

    /**
     * Returns the routed distance as text, or an empty string when the graph cannot load or
     * routing throws. Callers then store an empty value instead of stopping the loop.
     */
    private String calculateDistance(double origLat, double origLon, double stopLat, double stopLon){
        if (graphHopper == null){
            try {
                loadGraph();
            } catch (Exception ex) {
                Log.d(logTag, "Неудалось подключить карту");

                return "";
            }
        }

        Log.d(logTag, "fromLat= " + origLat);
        Log.d(logTag, "fromLon= " + origLon);
        Log.d(logTag, "toLat= " + stopLat);
        Log.d(logTag, "toLon= " + stopLon);

        String dist;

        try {
            GHRequest req = new GHRequest(origLat, origLon, stopLat, stopLon);
            // Bidirectional Dijkstra with turn instructions switched off, since only the total
            // distance is read.
            req.setAlgorithm("dijkstrabi");
            req.putHint("instructions", false);
            req.putHint("douglas.minprecision", 1);
            GHResponse resp = graphHopper.route(req);
            dist = String.valueOf(resp.getDistance());
        } catch (Exception ex) {
            Log.d(logTag, "Ошибка при прокладке маршрута");
            dist = "";
        }

        return dist;
    }

    private void loadGraph() {
        MyPreferencesManager pm = new MyPreferencesManager(this);
        // The stored name loses its .zip suffix, so city.zip becomes city. A missing preference
        // throws here, and calculateDistance catches it.
        String mapName = pm.loadStringPreferences("offline_map_name");
        mapName = mapName.replace(".zip", "");

        graphHopper = new GraphHopper().forMobile();
        graphHopper.setCHShortcuts("fastest");

        File route;

        if ("Foot".equals("car")){
            Log.d(logTag, "Auto");
            route = new File(Environment.getExternalStorageDirectory(), "/mobotex/");

        } else {
            Log.d(logTag, "Foot");
            // For city, the graph is loaded from mobotex/city-gh/city under external storage.
            route = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + mapName + "-gh/");
        }

        String routeFullPath = new File(route, mapName).getAbsolutePath();
        graphHopper.load(routeFullPath);
        Log.d(logTag, "found graph " + graphHopper.getGraph().toString() + ", nodes:" + graphHopper.getGraph().getNodes());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "Начинаем расчет растояния");
        String mapId = intent.getStringExtra("mapId");

        if (mapId != null) {

            RoutePointsTable routeTable = new RoutePointsTable(this);

            SparseArray<HashMap<String, String>> routePoints = routeTable.select(new String[]{
                    "name", "id", "latitude", "longitude"}, "map_id=?", new String[]{mapId}, "my_order ASC");

            // Each point stores the leg to the next point, and the last wraps to the first. For A,
            // B, C: A gets A→B, B gets B→C, and C first gets C→A.
            for (int i = 0; i < routePoints.size(); i++){
                HashMap<String, String> origPoint = routePoints.get(i);
                HashMap<String, String> stopPoint;

                if (i + 1 < routePoints.size()) {
                    stopPoint = routePoints.get(i + 1);
                } else {
                    stopPoint = routePoints.get(0);
                }

                String highwayDistance = calculateDistance(Double.valueOf(origPoint.get("latitude")), Double.valueOf(origPoint.
                        get("longitude")), Double.valueOf(stopPoint.get("latitude")), Double.valueOf(stopPoint.get("longitude")));
                ContentValues cv = new ContentValues();
                cv.put("distance", highwayDistance);
                Log.d(logTag, "От " + origPoint.get("name"));
                Log.d(logTag, "до " + stopPoint.get("name"));
                Log.d(logTag, "расстояние равно= " + highwayDistance);
                routeTable.update(cv, "id=?", new String[]{origPoint.get("id")});
            }

            // The last point has no following leg, so its distance is reset
            if (routePoints.size() > 0) {
                HashMap<String, String> lastPoint = routePoints.get(routePoints.size() - 1);
                ContentValues cv = new ContentValues();
                cv.put("distance", 0);
                routeTable.update(cv, "id=?", new String[]{lastPoint.get("id")});
            }
            routeTable.closeDatabase();

            // Sent only when mapId was given; an intent without mapId does nothing.
            sendBroadcast(new Intent("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE"));
        }
    }
}
