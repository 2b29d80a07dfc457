/*
 * Defines the coupons table in user_db.sqlite at version 4, with text, location, contact and
 * favorite fields per row.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class CouponTable extends DbManager {
	
	/**
	 * Same names and order as the CREATE statement, so passing this to select reads every stored
	 * field of a row.
	 */
	public final String[] ALL_COLUMNS = new String[] {"_id", "text", "server_id", "pic_url", "phone", "name", "latitude", 
			"longitude", "map_id", "icon_url", "code", "site", "coupon_id", "is_favorite","coupon_add_date","type", "pic_url_crop"};
	
	@Override
	public String getTableName() {
		return "coupons";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE coupons (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , text TEXT NOT NULL , server_id TEXT NOT NULL , pic_url TEXT NOT NULL, phone TEXT NOT NULL, name TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, icon_url TEXT, code TEXT, site TEXT, coupon_id TEXT, is_favorite BOOL, coupon_add_date INTEGER, type TEXT, pic_url_crop TEXT)";
	}
	
	public CouponTable(Context context) {
		// Version 4 matters: opening an older file through this helper runs DbManager.onUpgrade,
		// which drops coupons, and createTableIfNotExists can then rebuild it.
		super(context, "user_db.sqlite", 4);
	}

}
