/*
 * Defines table route in user_db.sqlite at version 4, each row a required name, type and app_id.
 */
package com.beldario.appid1443.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteTable extends DbManager {

	@Override
	public String getTableName() {
		return "route";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}

	public RouteTable(Context context) {
		super(context, "user_db.sqlite", 4);
	}
	
    /**
     * Replaces the base upgrade, so when this helper opens an older file the coupons drop does not
     * run; any version rise adds app_id with default 0, for example when a version-3 file is
     * opened.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    	Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
    	if (newVersion > oldVersion) {
    		db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
    	}
    }

}
