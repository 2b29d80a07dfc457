/*
 * Points the shared DbManager helpers at table left_menu in a caller-named database at version 1,
 * with no CREATE statement.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class LeftMenu extends DbManager {

	@Override
	public String getTableName() {
		return "left_menu";
	}

	@Override
	public String getCreateTable() {
		return null;
	}
	
	public LeftMenu(Context context, String dbName) {
		super(context, dbName);
	}

}
