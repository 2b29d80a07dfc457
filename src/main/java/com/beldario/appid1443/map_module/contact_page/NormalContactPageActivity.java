/*
 * Loads the rows shown as contact pages, choosing the query from the launch extras. A non-empty
 * map_id lists every marker of that map, using the wider column set when the version table reports
 * a version above 1. Otherwise an id other than -1 fetches that single user row, and an id of -1
 * fetches markers by server_id, both with the base columns. Results are ordered by id, and every
 * table is closed before returning.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;

import java.util.HashMap;

public class NormalContactPageActivity extends ContactPageActivity{

	final String tag3="NormalContactPageAct";
	
	@Override
	protected SparseArray<HashMap<String, String>> loadContacts() {
		Log.d(tag3, "map_id= "+mapId);
		MarkersTable markersTable=new MarkersTable(this,mainDbFileName);
		UserTable userTable=new UserTable(this);
		
		VersionTable versionTable=new VersionTable(this,mainDbFileName);
		// With no version table sqliteVersion keeps its prior value, 0 on first use, so the base
		// columns are chosen.
		if(versionTable.isTableExists()){
			SparseArray<HashMap<String,String>> versionItems=versionTable.select(new String[]{"sqlite"});
			if(versionItems!=null && versionItems.size()!=0){
				sqliteVersion=Integer.valueOf(versionItems.get(0).get("sqlite"));
			}
		}
		versionTable.closeDatabase();
		
		// Databases newer than version 1 carry the extended contact columns
		String[] columnNames;
		
		if(sqliteVersion>1){
			columnNames=new String[]{"latitude","longitude",
					"name","icon_url","server_id",
					"more_info_url","favorite",
					"id",
					"map_id","author","gallery_author",
					"gallery","user_point","address",
					"description","tel_ext","website",
					"email","opening_hours","descriptionAuthor",
					"descriptionUrl","ratingPlus","ratingMinus"};
		}
		else{
			columnNames=new String[]{"latitude","longitude",
					"name","icon_url","server_id",
					"more_info_url","favorite",
					"id",
					"map_id","author","gallery_author",
					"gallery","user_point","address",
					"description"};
		}
		
		// The single-row lookups below always use this base set, whatever the version.
		String[] columns=new String[]{"latitude","longitude",
				"name","icon_url","server_id",
				"more_info_url","favorite",
				"id",
				"map_id","author","gallery_author",
				"gallery","user_point","address",
				"description"};
		
		SparseArray<HashMap<String,String>> userItems; 
		
		if(mapId!=null && !mapId.equals("")){
			userItems=markersTable.select(columnNames,"map_id=?", 
			new String[]{mapId},null,null,"id",null);
		}
		else{
			// pageId comes from the id extra, which defaults to 0, so the server_id branch runs
			// only when the caller passes -1 explicitly.
			if(pageId!=-1){
				userItems=userTable.select(columns,"id=?",new String[]{String.valueOf(pageId)},null,null,"id",null);
			}else{
				Log.d(tag3, "server id = "+serverId);
				userItems=markersTable.select(columns,"server_id=?",new String[]{serverId},null,null,"id",null);
			}
		}
		
		
		
		markersTable.closeDatabase();
		userTable.closeDatabase();
		
		Log.d(tag3, "data.size= "+userItems.size());
		
		return userItems;
	}

	@Override
	public void setActionBarTitle() {
	}

	

}
