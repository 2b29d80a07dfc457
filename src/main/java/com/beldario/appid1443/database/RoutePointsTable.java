/*
 * Defines table route_points in user_db.sqlite at version 4, which uses the marker column layout
 * extended with ratings, a route id, an order number and a distance.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class RoutePointsTable extends DbManager {
	
	/**
	 * Every column of the CREATE statement in order: the 26 of UserTable.allUserColumns followed
	 * by ratingPlus, ratingMinus, route_id, my_order and distance.
	 */
	public static final String[] allUserColumns = { "id", "icon_url", "name", "latitude", "longitude", 
		"more_info_url", "description", "favorite", 
		"map_name", "map_id", "recommended", 
		"user_point", "server_id", "country", 
		"city", "address", "gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus", "route_id", "my_order", "distance"
	};

	@Override
	public String getTableName() {
		return "route_points";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
	}
	
	public RoutePointsTable(Context context) {
		super(context, "user_db.sqlite", 4);
	}

}
