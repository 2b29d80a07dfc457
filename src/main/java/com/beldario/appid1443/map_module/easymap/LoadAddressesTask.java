/*
 * Searches stored addresses for a query on a background thread, appends each hit to the search's
 * shared point list, and then asks for that list to be saved without a map refresh. doInBackground
 * runs loadAddresses, which uses the virtual address table when it already exists and otherwise
 * the plain local query. onPostExecute then runs applyAddresses on the UI thread, so this task
 * changes the shared points list only there.
 */
package com.beldario.appid1443.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.appid1443.database.AddressVirtualTable;
import com.beldario.appid1443.map_module.GeoPoint2;

import java.util.HashMap;

class LoadAddressesTask extends
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

	final EasyMapSearch loader;
	final String query;

	LoadAddressesTask(EasyMapSearch loader, String query) {
		this.loader = loader;
		this.query = query;
	}

	protected SparseArray<HashMap<String, String>> loadAddresses(Void... p) {
		AddressVirtualTable dbTable = new AddressVirtualTable(loader.activity,
				loader.activity.mainDbFileName);
		SparseArray<HashMap<String, String>> results;
		// The check does not create the table, and when the table is absent the plain local query
		// is used instead.
		if (dbTable.isTableExistsWithoutCreating()) {
			results = loader.searchAddressVirtual(query, dbTable);
		} else {
			results = loader.queryLocalAddresses(query);
		}
		// The table is closed on both branches, even when the fallback query never read from it.
		dbTable.closeDatabase();
		return results;
	}

	protected void applyAddresses(SparseArray<HashMap<String, String>> results) {
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				GeoPoint2 resultPoint = new GeoPoint2();
				// SparseArray.get(i) looks up by key, not by position, so this loop relies on the
				// result keys running from 0 to size minus 1.
				HashMap<String, String> item = results.get(i);
				// fall back to the address when the entry has no name
				if (item.get("name") != null
						&& !item.get("name")
								.equals("")) {
					resultPoint.setName(item
							.get("name"));
				} else {
					resultPoint
							.setName(item
									.get("msa_address"));
				}
				// An unparsable longitude string leaves the value at 0, and the latitude below is
				// handled the same way.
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
				resultPoint
						.setServerId(item
								.get("server_id"));
				resultPoint
						.setAddress(item
								.get("msa_address"));
				loader.points.add(resultPoint);
			}
		}
		// This runs even when nothing matched, so every query reaches the save step.
		loader.savePointsToDb(false);
	}

	@Override
	protected SparseArray<HashMap<String, String>> doInBackground(
			Void... params) {
		return loadAddresses(params);
	}

	@Override
	protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
		applyAddresses(result);
	}
}
