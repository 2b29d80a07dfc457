/*
 * Points the shared DbManager helpers at table addr_search_virtual in a caller-named database
 * opened at version 1; it supplies no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {
	
	@Override
	public String getTableName() {
		return "addr_search_virtual";
	}
	
	@Override
	public String getCreateTable() {
		return null;
	}

	public AddressVirtualTable(Context context, String dbName) {
		super(context, dbName);
	}

}
