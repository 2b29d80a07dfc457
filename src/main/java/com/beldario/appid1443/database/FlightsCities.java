/*
 * Points the shared DbManager helpers at table airport in a caller-named database at version 1,
 * with no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class FlightsCities extends DbManager {

	@Override
	public String getTableName() {
		return "airport";
	}

	@Override
	public String getCreateTable() {
		return null;
	}
	
	public FlightsCities(Context context, String dbName) {
		super(context, dbName);
	}

}
