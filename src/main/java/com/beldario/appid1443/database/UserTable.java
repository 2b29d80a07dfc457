/*
 * Defines table markers in user_db.sqlite at version 4, using the marker point schema extended
 * with phone extension, website, email, opening hours and description source fields.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class UserTable extends DbManager {

	@Override
	public String getTableName() {
		return "markers";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER)";
	}
	
	/**
	 * Every column of the CREATE statement in the same order, 26 in all, for select calls that
	 * read whole rows.
	 */
	public static final String[] allUserColumns = { "id", "icon_url", "name", "latitude", "longitude", 
		"more_info_url", "description", "favorite", 
		"map_name", "map_id", "recommended", 
		"user_point", "server_id", "country", 
		"city", "address", "gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor"
	};
	
	public UserTable(Context context) {
		super(context, "user_db.sqlite", 4);
	}

}
