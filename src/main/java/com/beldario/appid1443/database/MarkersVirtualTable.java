/*
 * Keeps an FTS4 full-text copy of marker names and coordinates in table markers_virtual, using the
 * unicode61 tokenizer.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

	@Override
	public String getTableName() {
		return "markers_virtual";
	}

	@Override
	public String getCreateTable() {
		// IF NOT EXISTS lets createTable run repeatedly on this table without execSQL throwing.
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61)";
	}
	
	public MarkersVirtualTable(Context context, String dbName) {
		super(context, dbName);
	}
	
	/**
	 * Copies name, coordinates and server_id from markers in the same file; each call appends a
	 * full copy, so repeating it without delete() doubles the rows.
	 */
	public void insertDataToVirtualTable() {
		db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
	}

}
