package com.beldario.appid1443.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.HashMap;

/**
 * Background search in markers and map categories for the typed name.
 */
class SearchPoiFragment$3 extends AsyncTask
{

    protected SparseArray searchInBackground(Void avoid[])
    {
        Log.d("SearchPoiFragment", "Start search");
        String newQuery = "";
        String lowerQuery = query.toLowerCase();
        if (!lowerQuery.equals(""))
        {
            // Two variants are matched, all lower case and with the first letter capitalised. For
            // example "cAFE" gives "cafe" and "Cafe".
            newQuery = (new StringBuilder(String.valueOf(lowerQuery.substring(0, 1).toUpperCase()))).append(lowerQuery.substring(1)).toString();
            Log.d("SearchPoiFragment", (new StringBuilder("newQuery= ")).append(newQuery).toString());
        }
        Log.d("SearchPoiFragment", "Start search markers");
        SortableMarker sortedArr[];
        SparseArray resultArr;
        SparseArray result;
        MarkersTable markers = new MarkersTable(fragment.activity, fragment.activity.mainDbFileName);
        // At most 250 markers are selected, and each pattern matches anywhere in the name.
        resultArr = markers.select(new String[] {
            "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id"
        }, "name LIKE ? OR name LIKE ?", new String[] {
            (new StringBuilder("%")).append(lowerQuery).append("%").toString(), (new StringBuilder("%")).append(newQuery).append("%").toString()
        }, null, null, null, "250");
        markers.closeDatabase();
        MyPreferencesManager pm = new MyPreferencesManager(fragment.activity);
        MapHelper mapHelper = new MapHelper(pm);
        // The markers are sorted by distance from the current location of the activity's tracker.
        sortedArr = mapHelper.sortItems(fragment.activity.tracker.getCurrentLocation(), resultArr);
        Log.d("SearchPoiFragment", "Start search categories");
        result = new SparseArray();
        MapList mapsCategories = new MapList(fragment.activity, fragment.activity.mainDbFileName);
        if (mapsCategories.isTableExists() && (fragment.activity.masterType == null || !fragment.activity.masterType.equals("routing")))
            result = mapsCategories.select(new String[] {
                "map_name", "map_id"
            }, "map_name LIKE ? OR map_name LIKE ?", new String[] {
                (new StringBuilder("%")).append(lowerQuery).append("%").toString(), (new StringBuilder("%")).append(newQuery).append("%").toString()
            }, null, null, null, "2");
        mapsCategories.closeDatabase();
        int categoriesLn = result.size();
        if (categoriesLn > 0)
        {
            // categories first, then the sorted markers with their distance
            for (int i = 0; i < sortedArr.length; i++)
            {
                HashMap markerData = sortedArr[i].data;
                markerData.put("distance", (new StringBuilder()).append(sortedArr[i].distance).toString());
                // Categories hold keys 0 to n-1, and marker i is appended at key n+i. With 2
                // categories, the first marker gets key 2.
                result.append(categoriesLn + i, markerData);
            }
        } else
        {
            // With no category matches, the marker rows are returned as selected.
            result = resultArr;
        }
        return result;
    }

    protected void showResults(SparseArray result)
    {
        fragment.loader.setVisibility(View.GONE);
        Log.d("SearchPoiFragment", (new StringBuilder("result.size()= ")).append(result.size()).toString());
        if (result.size() > 0)
        {
            SearchPoiAdapter adapter = new SearchPoiAdapter(fragment.activity, result);
            fragment.listView.setAdapter(adapter);
        } else
        {
            // With no rows, the adapter is set to null, which clears the list.
            fragment.listView.setAdapter(null);
        }
    }

    protected Object doInBackground(Object aobj[])
    {
        return searchInBackground((Void[])aobj);
    }

    protected void onPostExecute(Object obj)
    {
        showResults((SparseArray)obj);
    }

    protected void onPreExecute()
    {
        Log.d("SearchPoiFragment", "Loader is VISIBLE 1");
        fragment.loader.setVisibility(View.VISIBLE);
        Log.d("SearchPoiFragment", "Loader is VISIBLE 2");
    }

    /**
     * query must not be null, because searchInBackground calls toLowerCase on it.
     */
    SearchPoiFragment$3(SearchPoiFragment searchpoifragment, String s)
    {
        fragment = searchpoifragment;
        query = s;
    }

    final SearchPoiFragment fragment;
    final String query;
}
