/*
 * Fills the search's shared point list with up to two recent history entries, or with maps of type
 * 4 or 19 when the history table is empty, and then asks for the list to be saved without a map
 * refresh. loadHistory runs in the background and reads history newest first, ordered by
 * descending _id. applyHistory runs on the UI thread, clears the list first and marks every point
 * it adds as history.
 */
package com.beldario.appid1443.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.EasySearchHistoryTable;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.map_module.GeoPoint2;

import java.util.HashMap;

class LoadHistoryTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

	final EasyMapSearch loader;

	LoadHistoryTask(EasyMapSearch loader) {
		this.loader = loader;
	}

	protected SparseArray<HashMap<String, String>> loadHistory(Void... p) {
		EasySearchHistoryTable dbTableHist = new EasySearchHistoryTable(loader.activity);
		// Creating the table first means the select below always runs against an existing table,
		// even on first use.
		dbTableHist.createTableIfNotExists();
		SparseArray<HashMap<String, String>> histList = dbTableHist.select(dbTableHist.ALL_COLUMNS,
				"_id DESC");
		dbTableHist.closeDatabase();

		// with no history yet, fall back to the maps of types 4 and 19
		if (histList.size() == 0) {
			MapList dbTable = new MapList(loader.activity, loader.activity.mainDbFileName);
			// Map types are read only when dbVersion is at least 7; below that, the empty history
			// list is returned unchanged.
			if (loader.dbVersion >= 7) {
				histList = dbTable.select(new String[] { "map_id",
						"map_name" }, "type_id=? OR type_id=?", new String[] {
						"4",
						"19" });
				for (int i = 0; i < histList.size(); i++) {
					HashMap<String, String> item = histList.get(i);
					// Copies map_name into name so that applyHistory reads both sources by the
					// same key; appending with an existing key replaces that entry.
					item.put("name",
							item.get("map_name"));
					histList.append(i, item);
				}
			}
			dbTable.closeDatabase();
		}

		return histList;
	}

	protected void applyHistory(SparseArray<HashMap<String, String>> histList) {
		// The list is cleared before anything is added, so history replaces any earlier results.
		loader.points.clear();
		if (histList != null && histList.size() > 0) {
			// At most two entries are used: with five rows count is 2, and with one row it is 1.
			int count = 2;
			if (histList.size() < 2) {
				count = histList.size();
			}
			for (int i = 0; i < count; i++) {
				GeoPoint2 resultPoint = new GeoPoint2();
				HashMap<String, String> item = histList.get(i);
				Log.d("EasyMapActivity", "item= " + item);
				resultPoint.setName(item.get("name"));
				String latString = item
						.get("latitude");
				// Each field is set only when present, so the map fallback rows, which carry only
				// map_id and a name, leave their coordinates unset.
				if (latString != null) {
					double lat = 0;
					try {
						lat = Double.parseDouble(latString);
					} catch (NumberFormatException e) {
					}
					resultPoint.setLatitude(lat);
				}
				if (item
						.get("longitude") != null) {
					double log = 0;
					try {
						log = Double
								.parseDouble(item
										.get("longitude"));
					} catch (NumberFormatException e) {
					}
					resultPoint.setLongitude(log);
				}
				if (item.get("server_id") != null) {
					resultPoint.setServerId(item
							.get("server_id"));
				}
				if (item.get("map_id") != null) {
					resultPoint.setMapId(item.get("map_id"));
				}
				if (item.get("address") != null) {
					resultPoint.setAddress(item
							.get("address"));
				}
				resultPoint.setHistory(true);
				loader.points.add(resultPoint);
			}
		}
		loader.savePointsToDb(false);
	}

	@Override
	protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
		return loadHistory(params);
	}

	@Override
	protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
		applyHistory(result);
	}
}
