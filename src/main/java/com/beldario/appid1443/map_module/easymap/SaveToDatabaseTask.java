/*
 * Writes every point in the search's shared list as a row of the easy search table, in one
 * transaction on a background thread, and then either refreshes the activity's map or ends the
 * search. The refreshMap flag chooses the follow-up, and the loading tasks in this package pass
 * false. This task only inserts rows; nothing here removes earlier ones.
 */
package com.beldario.appid1443.map_module.easymap;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.beldario.appid1443.database.EasySearchTable;
import com.beldario.appid1443.map_module.GeoPoint2;

class SaveToDatabaseTask extends AsyncTask<Void, Void, Void> {

	final EasyMapSearch loader;
	final boolean refreshMap;

	SaveToDatabaseTask(EasyMapSearch loader, boolean refreshMap) {
		this.loader = loader;
		this.refreshMap = refreshMap;
	}

	protected Void saveToDatabase(Void... p) {
		EasySearchTable dbTable = new EasySearchTable(loader.activity);
		dbTable.createTableIfNotExists();
		try {
			dbTable.beginTransaction();
			for (GeoPoint2 currentPoint : loader.points) {
				ContentValues values = new ContentValues();
				// Null text fields are stored as empty strings, so the name, address, server_id
				// and map_id columns are always filled.
				if (currentPoint.getName() != null) {
					values.put("name", currentPoint.getName());
				} else {
					values.put("name", "");
				}

				if (currentPoint.getAddress() != null) {
					values.put("address", currentPoint.getAddress());
				} else {
					values.put("address", "");
				}

				if (currentPoint.getServerId() != null) {
					Log.d("EasyMapActivity", "");
					values.put("server_id", currentPoint.getServerId());
				} else {
					values.put("server_id", "");
				}

				if (currentPoint.getLatitude() != 0) {
					values.put("latitude", currentPoint.getLatitude());
				} else {
					values.put("latitude", 0);
				}

				if (currentPoint.getLongitude() != 0) {
					values.put("longitude", currentPoint.getLongitude());
				} else {
					values.put("longitude", 0);
				}

				if (currentPoint.getMapId() != null) {
					values.put("map_id", currentPoint.getMapId());
				} else {
					values.put("map_id", "");
				}

				// Stores the flag that LoadHistoryTask sets to true on the history points it adds.
				values.put("is_history", currentPoint.isHistory());

				dbTable.insert(values);
				values.clear();
			}
			// This is reached only after every insert has succeeded, so an exception leaves the
			// transaction unmarked when the finally block ends it.
			dbTable.setTransactionSuccessful();
		} finally {
			if (dbTable.inTransaction()) {
				dbTable
						.endTransaction();
			}
		}
		dbTable.closeDatabase();
		return null;
	}

	protected void afterSave(Void result) {
		// True refreshes the map through the activity, and false reports the search as finished.
		if (refreshMap) {
			loader.activity.refreshMapData();
		} else {
			loader.onSearchFinished();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return saveToDatabase(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		afterSave(result);
	}
}
