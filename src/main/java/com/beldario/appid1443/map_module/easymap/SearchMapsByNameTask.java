/*
 * Looks up at most two maps whose name contains the query in the background, appends them to the
 * shared point list on the UI thread, and then passes the query on to searchByName. The lookup
 * runs only when the map table exists; otherwise the result is empty.
 */
package com.beldario.appid1443.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.map_module.GeoPoint2;

import java.util.HashMap;

class SearchMapsByNameTask extends
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

	final EasyMapSearch loader;
	final String query;

	SearchMapsByNameTask(EasyMapSearch loader, String query) {
		this.loader = loader;
		this.query = query;
	}

	protected SparseArray<HashMap<String, String>> searchMapsByName(
			Void... params) {
		String query = this.query;
		// Capitalizes the first letter, so "lake" becomes "Lake" and the patterns become "%Lake%"
		// and "%lake%". An empty query is left as it is, because substring(0, 1) would throw on
		// it.
		if (!query.equals("")) {
			query = query.substring(0, 1).toUpperCase() + query.substring(1);
		}

		SparseArray<HashMap<String, String>> results = new SparseArray<HashMap<String, String>>();
		MapList dbTable = new MapList(loader.activity, loader.activity.mainDbFileName);
		if (dbTable.isTableExists()) {
			// match both the capitalized and the original query, at most 2 rows
			results = dbTable.select(new String[] { "map_name",
					"map_id" }, "map_name LIKE ? OR map_name LIKE ?", new String[] {
					"%" + query + "%", "%" + this.query + "%" },
					null, null, null, "2");
		}
		dbTable.closeDatabase();

		return results;
	}

	protected void applySearchResults(
			SparseArray<HashMap<String, String>> results) {
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				GeoPoint2 resultPoint = new GeoPoint2();
				HashMap<String, String> item = results.get(i);
				// These points carry only a map id and a name, with no coordinates.
				resultPoint.setMapId(item.get("map_id"));
				resultPoint.setName(item.get("map_name"));
				loader.points.add(resultPoint);
			}
		}
		// Uses the original query rather than the capitalized one, and runs even when no map
		// matched.
		loader.searchByName(query);
	}

	@Override
	protected SparseArray<HashMap<String, String>> doInBackground(
			Void... params) {
		return searchMapsByName(params);
	}

	@Override
	protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
		applySearchResults(result);
	}
}
