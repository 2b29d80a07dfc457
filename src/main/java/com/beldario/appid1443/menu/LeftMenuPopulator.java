/*
 * Fills the activity's left drawer list from the LeftMenu table, ordered by button_index, and
 * styles the drawer. The context must be an Activity because it is cast to find the drawer.
 */
package com.beldario.appid1443.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.LeftMenu;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

public class LeftMenuPopulator {

	/**
	 * Cached on the first populate call for this instance; later calls reuse it and do not query
	 * the table again.
	 */
	SparseArray<HashMap<String, String>> menuItems;
	public void populate(Context context) {
		ListView drawer = (ListView) ((Activity)context).findViewById(R.id.left_drawer);
		if (drawer != null) {
			Settings settings = new Settings();
			LeftMenu leftMenu = new LeftMenu(context, settings.getDbFileName(context));
			if (leftMenu.isTableExists()) {
				if(menuItems==null){
					String[] columnNames = { "item_name", "item_type", "item_url", "button_id" };
					menuItems = leftMenu.select(columnNames, "button_index ASC");
				}
				if (menuItems != null && menuItems.size()!=0) {
					LeftMenuSqlAdapter adapter = new LeftMenuSqlAdapter(context, menuItems);
					drawer.setAdapter(adapter);
				}
			}
			// Closed whether or not the table exists, and the styling below is applied even when
			// no adapter was set.
			leftMenu.closeDatabase();
			drawer.setBackgroundColor(Color.argb(255,48,58,65));
			drawer.setDivider(new ColorDrawable(Color.GRAY));
			drawer.setDividerHeight(1);
		}
	}
}
