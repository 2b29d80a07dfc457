/*
 * Reorders the points of one route by trying a chain of adjacent swaps, measuring each leg on an
 * offline GraphHopper graph, and keeping the order with the smallest total distance. Every trial
 * order is written to the "my_order" column, and every leg length to the "distance" column of the
 * point the leg starts from. RoutePointsTable therefore holds the working state between steps and
 * is re-read after each write. The work runs on the IntentService worker thread, one intent at a
 * time, and ends with a CALC_MARKERS_ORDER_COMPLETE broadcast.
 */
package com.beldario.appid1443.map_module.route;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RouteCalcService extends IntentService {

    final String tag = "RouteCalcService";
    /**
     * Built by initGraph on the first distance request and reused for every later request in this
     * service instance.
     */
    GraphHopper graphHopper;
    private String mapId;
    private Stack<Integer> indexStack = new Stack<>();

    public RouteCalcService() {
        super("RouteCalcService");
    }

    /**
     * Adds up the stored leg lengths of the points in their current order. If any value is missing
     * or not a number, the whole total is reported as 0: legs "120.5", "300", "0" give 420.5, but
     * "120.5", "", "0" give 0.
     */
    private double sumDistances(SparseArray<HashMap<String, String>> optimizationOrderPoints) {
        double distancesStack = 0;
        for (int i = 0; i < optimizationOrderPoints.size(); i++) {
            HashMap<String, String> marker = optimizationOrderPoints.get(i);
            String dist = marker.get("distance");
            try {
                double distance = Double.parseDouble(dist);
                Log.d(tag, "distance item= " + distance);
                distancesStack += distance;
            } catch (Exception e) {
                Log.d(tag, "Integer parse error");
                // при ошибке разбора длина порядка считается нулевой
                return 0;
            }
        }
        Log.d(tag, "Длина маршрута равна= " + distancesStack);
        return distancesStack;
    }

    /**
     * Returns the route distance between two coordinates as a string. When the graph cannot be
     * loaded or routing fails it returns an empty string, which is stored as a leg and later makes
     * sumDistances return 0.
     */
    private String calcDistance(double lat1, double lon1, double lat2, double lon2) {
        String distanceString = "";

        if (graphHopper == null) {
            try {
                initGraph();
            } catch (Exception e) {
                Log.d(tag, "Неудалось подключить карту");
                return distanceString;
            }
        }


        Log.d(tag, "fromLat= " + lat1);
        Log.d(tag, "fromLon= " + lon1);

        Log.d(tag, "toLat= " + lat2);
        Log.d(tag, "toLon= " + lon2);
        try {
            GHRequest request = new GHRequest(lat1, lon1, lat2, lon2)
                    .setAlgorithm("dijkstrabi")
                    .putHint("instructions", false)
                    .putHint("douglas.minprecision", 1);
            distanceString = String.valueOf(graphHopper.route(request).getDistance());
        } catch (Exception e) {
            Log.d(tag, "Ошибка при прокладке маршрута");
        }

        return distanceString;
    }

    final String profile = "Foot";

    /**
     * Loads the graph from external storage, using the name of the downloaded offline map with
     * ".zip" removed. Because profile is "Foot", the folder is mobotex/<name>-gh/, so "paris.zip"
     * is loaded from mobotex/paris-gh/paris. Any exception thrown here is caught in calcDistance.
     */
    private void initGraph() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        String downloadedOfflineMapName = myPreferencesManager.loadStringPreferences("offline_map_name");
       String mapName = downloadedOfflineMapName.replace(".zip", "");

        graphHopper = new GraphHopper().forMobile();
        graphHopper.setCHShortcuts("fastest");
        File fileName;
        if ("car".equals(profile)) {
            Log.d(tag, "Auto");
            fileName = new File(android.os.Environment.getExternalStorageDirectory(), "/mobotex/");
        } else {
            Log.d(tag, "Foot");
            fileName = new File(android.os.Environment.getExternalStorageDirectory(), "/mobotex/" + mapName + "-gh/");
        }
        fileName = new File(fileName, mapName);
        graphHopper.load(fileName.getAbsolutePath());
        Log.d(tag, "found graph " + graphHopper.getGraph().toString() + ", nodes:" + graphHopper.getGraph().getNodes());
    }

    /**
     * Picks the smallest total among the recorded orders and writes that order back as my_order;
     * the loop treats 0 as "nothing chosen yet".
     */
    private void applyMinOrder(HashMap<Double, String[]> ordersMap) {
        if (ordersMap != null) {
            double min = 0;
            //выбираем минимальную сумму расстояний и в результате работы обновляем позиции согласно результатам выборки
            for (Map.Entry<Double, String[]> item : ordersMap.entrySet()) {
                Double key = item.getKey();
                if (key > 0 && (min > key || min == 0)) {
                    min = key;
                }
            }

            Log.d(tag, "min value is " + min);
            String[] order = min > 0 ? ordersMap.get(min) : null;
            if (order != null) {
                Log.d(tag, "order is " + order.toString());
                saveOrder(order);
            }
        }
    }

    RoutePointsTable pointsTable;

    /**
     * Stores the leg from pointFrom to pointTo on pointFrom's row, so each row's distance means
     * "to the next point in order".
     */
    private void updateDistance(HashMap<String, String> pointFrom, HashMap<String, String> pointTo) {
        String calculatedDistance = calcDistance(
                Double.valueOf(pointFrom.get("latitude")),
                Double.valueOf(pointFrom.get("longitude")),
                Double.valueOf(pointTo.get("latitude")),
                Double.valueOf(pointTo.get("longitude")));
        Log.d(tag, "distanceString= " + calculatedDistance);

        ContentValues values = new ContentValues();
        values.put("distance", calculatedDistance);
        pointsTable.update(values, "id=?", new String[]{pointFrom.get("id")});
    }

    /**
     * Writes each id's array index as its my_order: ["7","3","9"] gives 7→0, 3→1, 9→2.
     */
    private void saveOrder(String[] optimizedStack) {
        for (int i = 0; i < optimizedStack.length; i++) {
            ContentValues values = new ContentValues();
            values.put("my_order", i);
            Log.d(tag, "new stack= " + optimizedStack[i]);
            pointsTable.update(values, "id=?", new String[]{optimizedStack[i]});
        }
    }

    //перебираем перестановки соседних точек и запоминаем суммарную длину каждого порядка
    private void computeRouteOrder() {
        Log.d(tag, "Начинаем расчет растояния");

        // Keyed by total distance, so when two orders have the same total, only the one stored
        // last is kept.
        final HashMap<Double, String[]> ordersMap = new HashMap<>();
        pointsTable = new RoutePointsTable(this);

        SparseArray<HashMap<String, String>> optimizationOrderPoints = pointsTable.select(
                new String[]{"name", "id", "latitude", "longitude"}, "map_id=?", new String[]{mapId}, "my_order ASC");
        // One outer pass per point, and each pass makes size-1 swaps, so n points record n*(n-1)
        // orders; 4 points record 12.
        int halfPoints = optimizationOrderPoints.size();

        for (int n = halfPoints; n > 0; n--) {
            for (int i = 0; i < optimizationOrderPoints.size() - 1; i++) {
                // Re-read on every step because saveOrder and updateDistance changed my_order and
                // distance in the step before.
                SparseArray<HashMap<String, String>> points = pointsTable.select(
                        new String[]{"name", "id", "latitude", "longitude", "distance"}, "map_id=?", new String[]{mapId}, "my_order ASC");
                String[] tempStack = new String[points.size()];
                for (int s = 0; s < points.size(); s++) {
                    HashMap<String, String> marker = points.get(s);
                    Log.d(tag, "stack= " + marker.get("id"));
                    tempStack[s] = marker.get("id");
                }

                if (i == 0) {
                    sumDistances(points);
                }

                // The total recorded here belongs to the order before this step's swap, using the
                // leg lengths written by earlier steps; a copy keeps it apart from the swap below.
                ordersMap.put(sumDistances(points), tempStack.clone());

                // Swaps are not undone, so each pass moves the first point to the end: A,B,C
                // becomes B,A,C after i=0 and B,C,A after i=1.
                String temp = tempStack[i + 1];
                tempStack[i + 1] = tempStack[i];
                tempStack[i] = temp;

                saveOrder(tempStack);

                points = pointsTable.select(new String[]{"name", "id", "latitude", "longitude", "distance"}, "map_id=?", new String[]{mapId}, "my_order ASC");

                if (i > 0) {
                    HashMap<String, String> firstPoint = points.get(i - 1);
                    HashMap<String, String> secondPoint = points.get(i);
                    updateDistance(firstPoint, secondPoint);
                }

                // Recomputes the leg between the two swapped points and, unless the pair is at
                // the end of the route, the leg that leaves the pair.
                if (i + 2 < points.size()) {
                    HashMap<String, String> currentPoint = points.get(i + 1);
                    HashMap<String, String> nextPoint = points.get(i + 2);
                    updateDistance(points.get(i), currentPoint);
                    updateDistance(currentPoint, nextPoint);
                } else {
                    HashMap<String, String> lastPoint = points.get(i);
                    HashMap<String, String> firstPoint = points.get(i + 1);
                    updateDistance(lastPoint, firstPoint);
                }

                // The final point has no next point, so its leg is forced to 0 and adds nothing to
                // the total.
                HashMap<String, String> lastPoint = points.get(points.size() - 1);
                ContentValues values = new ContentValues();
                values.put("distance", 0);
                pointsTable.update(values, "id=?", new String[]{lastPoint.get("id")});
                sumDistances(points);

                Log.d(tag, "-- new stack next --");
            }
            Log.d(tag, "-- new block stack --");
        }

        //вытаскиваем массив с минимальным растоянием
        applyMinOrder(ordersMap);
        // All order writes are finished and the table is closed before the broadcast is sent.
        pointsTable.closeDatabase();
        Intent intent = new Intent("com.beldario.CALC_MARKERS_ORDER_COMPLETE");
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The route whose points are reordered; it is matched against the points' map_id.
        mapId = intent.getStringExtra("mapId");
        computeRouteOrder();
    }

    @Override
    public void onDestroy() {
        if (graphHopper != null) {
            graphHopper.close();
            graphHopper = null;
        }
        super.onDestroy();
    }
}
