/*
 * Defines the easy_search table in user_db.sqlite at version 4; its rows carry the same fields as
 * the history table plus a required is_history flag.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class EasySearchTable extends DbManager {

	/**
	 * Same names and order as the CREATE statement, so select with this array reads whole rows.
	 */
	public final String[] ALL_COLUMNS = new String[] {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"};

	@Override
	public String getTableName() {
		return "easy_search";
	}
	
	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
	}
	
	public EasySearchTable(Context context) {
		super(context, "user_db.sqlite", 4);
	}

}
