/*
 * Shows every map category from the MapList database, sorted by name, in a list inside the drawer
 * layout, and offers an options-menu entry that opens AddYourCompanyActivity. onCreate inflates
 * the layout into mDrawer before calling loadCategories, which looks the ListView up by id and
 * would not find it earlier.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;

public class CategoriesListActivity extends SubActivity {
	public void setActionBarTitle() {
	}
	
	private void loadCategories() {
		ListView lv = (ListView) findViewById(R.id.categories_list_listview);
		Settings settings = new Settings();
		String dbName = settings.getDbFileName(this);
		MapList maplist = new MapList(this, dbName);
		// The database file name comes from Settings; each row holds map_id and map_name, ordered
		// by map_name ascending.
		SparseArray<HashMap<String, String>> row = maplist.select(new String[] {"map_id", "map_name"}, "map_name ASC");
		SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(this, row, false);
		// The adapter already holds the selected rows as a SparseArray of maps, so the database is
		// closed before the list is shown.
		maplist.closeDatabase();
		lv.setAdapter(adapter);
	}
	
	private void openAddCompany() {
		Intent i = new Intent(this, AddYourCompanyActivity.class);
		startActivity(i);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View text = inflater.inflate(R.layout.categories_list, null, false);
		mDrawer.addView(text, 0);
		loadCategories();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.categories, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only categories_add is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.categories_add:
			openAddCompany();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
}
