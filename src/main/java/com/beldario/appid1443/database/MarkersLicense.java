/*
 * Reads and writes table author in a caller-named file at version 1; the CREATE statement it
 * supplies builds a table named markers with author and license columns.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

	@Override
	public String getTableName() {
		return "author";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
	}

	public MarkersLicense(Context context, String dbName) {
		super(context, dbName);
	}

}
