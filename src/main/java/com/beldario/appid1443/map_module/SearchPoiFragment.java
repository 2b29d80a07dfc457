package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.helper.ColorsManager;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {
	final String tag = "SearchPoiFragment";
	SearchActivity activity;
	EditText searchEdit;
	ListView listView;
	TextView hintView;
	ProgressBar loader;
	com.google.analytics.tracking.android.EasyTracker tracker;
	LinearLayout toolbar;
	View rootView;
	AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask;
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(tag, "onAttach");
		this.activity = (SearchActivity) activity;
	}
	
	/**
	 * Fills the list with categories. If the map_list table exists, its maps are used, sorted by
	 * name. Otherwise the main_menu rows with type "map" are used, sorted by title.
	 */
	private void loadMaps() {
		boolean isOutdoor = false;
		MapList maps = null;
		maps = new MapList(activity, activity.mainDbFileName);
		if (maps.isTableExists()) isOutdoor=true;
		
		if (isOutdoor) {
	        	// get categories maps from map_list
				SparseArray<HashMap<String, String>> items =  maps.select(
						new String[]{
								"map_id",
								"map_name",						
							}, 
						"map_name ASC");
				 SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(activity, items, false);	          
		         // select() has already returned its rows as a SparseArray, so the database can be
		         // closed before the adapter is set.
		         maps.closeDatabase();
		         listView.setAdapter(adapter);
		} else {
			maps.closeDatabase();
			// get categories from main_menu
	        MainMenu menu = new MainMenu(activity, activity.mainDbFileName);
	        SparseArray<HashMap<String, String>> btns = menu.select(new String[]{
							"title",
							"button_id",
					}, "type=?", 
				new String[]{"map"}, 
				"title ASC");
	        CategoryListAdapter adapter = new CategoryListAdapter(activity, btns);	          
	        menu.closeDatabase();
	        listView.setAdapter(adapter);
		}
	}
	
	final void search(String query) { 
		// A non-empty query always starts a search. In routing mode an empty query starts one too.
		// Otherwise an empty query just shows the categories again.
		// A cancelled task skips onPostExecute, which would hide the loader.
		if (searchTask != null && searchTask.cancel(false)) loader.setVisibility(View.GONE);
		if (!query.equals("") || (activity.masterType!=null && activity.masterType.equals("routing"))) {
			AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new SearchPoiFragment$3(this, query);
			searchTask = task;
			// From API 11, execute() runs tasks one at a time. The thread pool lets searches for
			// successive keystrokes run in parallel.
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
			} else task.execute();
			// in routing mode an empty query also lists the map categories
			if (query.equals("")) loadMaps();
		}
		else {
			loadMaps();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		tracker = com.google.analytics.tracking.android.EasyTracker.getInstance((Context) activity);
		tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search", "loads", null).build());
		
		
		// The fragment keeps rootView between calls, so a view left from an earlier call is
		// detached from its old parent first.
		if (rootView != null) {
		    ViewGroup parent = (ViewGroup) rootView.getParent();
		    if (parent != null) {
		        parent.removeView(rootView);
		    }
		}
		try {
		     // If inflation throws, rootView keeps its earlier value and may be null. The setup
		     // below is then skipped, and that value is returned.
		     rootView = inflater.inflate(R.layout.search_poi, container, false);
		} catch (InflateException e) { }
		
		if (rootView!=null) {
			searchEdit = (EditText) rootView.findViewById(R.id.search_poi_edit_text);
			searchEdit.setOnEditorActionListener(new SearchPoiFragment$1(this));
			
			searchEdit.addTextChangedListener(new SearchPoiFragment$2(this));
			
			listView = (ListView)rootView.findViewById(R.id.search_poi_listview);
			hintView = (TextView)rootView.findViewById(R.id.search_poi_hint);
			loader = (ProgressBar)rootView.findViewById(R.id.search_poi_loader);
			toolbar = (LinearLayout)rootView.findViewById(R.id.search_poi_toolbar);
			
			ColorsManager colorsManager = new ColorsManager(activity);
			toolbar.setBackgroundColor(colorsManager.getTitleColor());
			
			// Routing mode starts with an empty search. Every other mode starts with the category
			// list.
			if (activity.masterType!=null && activity.masterType.equals("routing")) search("");
		else loadMaps();
		} 
        
        return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// activity stays null until onAttach has run.
		if (activity!=null) activity.hideKeyboard();
	}
}
