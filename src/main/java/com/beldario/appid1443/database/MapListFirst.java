/*
 * Points the shared DbManager helpers at table map_list_first in a caller-named database at
 * version 1, supplying no schema.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MapListFirst extends DbManager {

	@Override
	public String getTableName() {
		return "map_list_first";
	}

	@Override
	public String getCreateTable() {
		return "";
	}
	
	public MapListFirst(Context context, String dbName) {
		super(context, dbName);
	}

}
