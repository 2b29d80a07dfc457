/*
 * Supplies route contact pages. It selects every route point with the current map_id using the
 * table's full user column list, closes the table, and returns the rows for the base screen to
 * sort.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid1443.database.RoutePointsTable;

import java.util.HashMap;

public class RouteContactActivity extends ContactPageActivity{

	@Override
	protected SparseArray<HashMap<String, String>> loadContacts() {
		RoutePointsTable routePointsTable=new RoutePointsTable(this);
		
		SparseArray<HashMap<String,String>> userItems=routePointsTable.select(RoutePointsTable.allUserColumns,
				"map_id=?", 
				new String[]{mapId});
		
		routePointsTable.closeDatabase();
		return userItems;
	}

	@Override
	public void setActionBarTitle() {
	}

}
