/*
 * Binds DbManager to table main_menu in a caller-named file at version 1; its CREATE statement
 * runs from onCreate only when that file is user_db.sqlite.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MainMenu extends DbManager {

	@Override
	public String getTableName() {
		return "main_menu";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL)";
	}

	public MainMenu(Context context, String dbName) {
		super(context, dbName);
	}

}
