/*
 * Searches markers for a query in the background, appends each match to the search's shared point
 * list on the UI thread, and then hands the query on to addPointFromText. loadMarkers prefers the
 * full-text virtual table when it exists. With that table it uses a prefix search for six language
 * codes and the plain full-text search for all others; without it, it falls back to a name search
 * on the regular markers table.
 */
package com.beldario.appid1443.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.MarkersVirtualTable;
import com.beldario.appid1443.map_module.GeoPoint2;

import java.util.HashMap;
import java.util.Locale;

class LoadMarkersTask extends
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

	final EasyMapSearch loader;
	final String query;

	LoadMarkersTask(EasyMapSearch loader, String query) {
		this.loader = loader;
		this.query = query;
	}

	protected SparseArray<HashMap<String, String>> loadMarkers(Void... p) {
		MarkersVirtualTable dbTable = new MarkersVirtualTable(loader.activity,
				loader.activity.mainDbFileName);
		SparseArray<HashMap<String, String>> results;
		if (dbTable.isTableExistsWithoutCreating()) {
			// these languages use a separate search variant
			String locale = Locale.getDefault().getLanguage();
			// getLanguage returns a short language code, so a device set to German gives "de" and
			// takes the prefix search.
			if (locale.equals("en") || locale.equals("de")
					|| locale.equals("es") || locale.equals("fr")
					|| locale.equals("pt") || locale.equals("it")) {
				results = loader.searchMarkersFtsPrefix(query, dbTable);
			} else {
				results = loader.searchMarkersFts(query, dbTable);
			}
		} else {
			// The fallback opens its own table and closes it here, while the virtual table is
			// closed below on both branches.
			MarkersTable dbTable2 = new MarkersTable(loader.activity,
					loader.activity.mainDbFileName);
			results = loader.searchMarkersByName(query, dbTable2);
			dbTable2.closeDatabase();
		}
		dbTable.closeDatabase();
		return results;
	}

	protected void applyMarkers(SparseArray<HashMap<String, String>> results) {
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				GeoPoint2 resultPoint = new GeoPoint2();
				HashMap<String, String> item = results.get(i);
				// The name is taken as it stands, with no fallback to an address.
				resultPoint.setName(item
						.get("name"));
				// An unparsable longitude is stored as 0, and so is an unparsable latitude.
				double longitude = 0;
				try {
					longitude = Double
							.parseDouble(item
									.get("longitude"));
				} catch (NumberFormatException e) {
				}
				resultPoint.setLongitude(longitude);
				double latitude = 0;
				try {
					latitude = Double
							.parseDouble(item
									.get("latitude"));
				} catch (NumberFormatException e) {
				}
				resultPoint.setLatitude(latitude);
				resultPoint.setServerId(item
						.get("server_id"));
				loader.points.add(resultPoint);
			}
		}
		// This is called even when nothing matched, so the query text always goes on to the next
		// step.
		loader.addPointFromText(query);
	}

	@Override
	protected SparseArray<HashMap<String, String>> doInBackground(
			Void... params) {
		return loadMarkers(params);
	}

	@Override
	protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
		applyMarkers(result);
	}
}
