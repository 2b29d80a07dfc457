/*
 * Supplies favorite contact pages. It reads every user-table row whose favorite column is 1,
 * ordered by id, using the same base column set the other page sources request, and closes the
 * table before returning the rows.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid1443.database.UserTable;

import java.util.HashMap;

public class FavoriteContactPageActivity extends ContactPageActivity{

	@Override
	protected SparseArray<HashMap<String, String>> loadContacts() {
		UserTable userTable=new UserTable(this);
		SparseArray<HashMap<String,String>> userItems;
		userItems=userTable.select(new String[]{"latitude","longitude",
				"name","icon_url","server_id",
				"more_info_url","favorite",
				"id",
				"map_id","author","gallery_author",
				"gallery","user_point","address",
				"description"},"favorite=?", new String[]{"1"},null,null,"id",null);
		userTable.closeDatabase();
		
		return userItems;
	}

	@Override
	public void setActionBarTitle() {
	}

}
