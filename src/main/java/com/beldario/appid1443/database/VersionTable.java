/*
 * Points the shared DbManager helpers at table version in a caller-named database at version 1,
 * with no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class VersionTable extends DbManager {

	@Override
	public String getTableName() {
		return "version";
	}

	@Override
	public String getCreateTable() {
		return null;
	}
	
	public VersionTable(Context context, String dbName) {
		super(context, dbName);
	}

}
