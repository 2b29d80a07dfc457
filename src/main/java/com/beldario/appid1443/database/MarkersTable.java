/*
 * Binds DbManager to table markers in a caller-named file at version 1; each row holds a required
 * name and FLOAT coordinates plus map, location, gallery and author fields and an updated flag.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MarkersTable extends DbManager {

	@Override
	public String getTableName() {
		return "markers";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
	}

	public MarkersTable(Context context, String dbName) {
		super(context, dbName);
	}

}
