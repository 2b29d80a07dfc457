/*
 * Points the shared DbManager helpers at table airport_name in a caller-named database opened at
 * version 1; it supplies no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class AirlineNames extends DbManager {

	@Override
	public String getTableName() {
		return "airport_name";
	}

	@Override
	public String getCreateTable() {
		return null;
	}
	
	public AirlineNames(Context context, String dbName) {
		super(context, dbName);
	}

}
