/*
 * Defines the easy_search_history table in user_db.sqlite at version 4, holding name, address,
 * server id, coordinates and map id per row, all required.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class EasySearchHistoryTable extends DbManager {

	/**
	 * Same names and order as the CREATE statement, so select with this array reads whole rows.
	 */
	public final String[] ALL_COLUMNS = new String[] {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

	@Override
	public String getTableName() {
		return "easy_search_history";
	}
	
	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}
	
	public EasySearchHistoryTable(Context context) {
		super(context, "user_db.sqlite", 4);
	}

}
