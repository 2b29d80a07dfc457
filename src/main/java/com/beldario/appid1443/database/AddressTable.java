/*
 * Points the shared DbManager helpers at table addr_search in a caller-named database opened at
 * version 1; it supplies no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class AddressTable extends DbManager {

	@Override
	public String getTableName() {
		return "addr_search";
	}

	@Override
	public String getCreateTable() {
		return null;
	}
	
	public AddressTable(Context context, String dbName) {
		super(context, dbName);
	}

}
