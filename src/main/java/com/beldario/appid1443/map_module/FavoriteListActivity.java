/*
 * Lists the markers flagged as favorite in the user table, or shows a tip view when there are
 * none. Rows with favorite equal to 1 are read, sorted by MapHelper with no location, and handed
 * to a MarkersAdapter. The database is closed once the list is set up, whichever branch ran.
 */
package com.beldario.appid1443.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {

	@Override
	public void setActionBarTitle() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_listview);
		TextView noUserMarkersTIptextView = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
		ListView markersList = (ListView) findViewById(R.id.map_listView);
		markersList.setPadding(0, 0, 0, 0);
		DbManager dbManager = new UserTable(FavoriteListActivity.this);
		String selection = "favorite=?";
		String[] selectionArgs = new String[] { "1" };
		SparseArray<HashMap<String, String>> dataSet = dbManager.select(new String[] { "latitude",
				"longitude", "name",
				"icon_url", "server_id", "more_info_url",
				"favorite", "id", "map_id",
				"map_name", "author" },
				selection, selectionArgs, null, null, "id", null);
		// A null result and an empty result both show the tip instead of the list.
		if(dataSet != null && dataSet.size()>0)
		{
			noUserMarkersTIptextView.setVisibility(View.GONE);
			MapHelper mapHelper = new MapHelper(myPreferencesManager);
			markersList.setAdapter(new MarkersAdapter(FavoriteListActivity.this, mapHelper.sortItems(null, dataSet),
					null, null));
		}
		else
			noUserMarkersTIptextView.setVisibility(View.VISIBLE);
		dbManager.closeDatabase();
	}
}
