/*
 * Binds DbManager to table map_list in a caller-named file at version 1; its CREATE statement runs
 * from onCreate only when that file is user_db.sqlite.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MapList extends DbManager {

	@Override
	public String getTableName() {
		return "map_list";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}
	
	public MapList(Context context, String dbName) {
		super(context, dbName);
	}

}
