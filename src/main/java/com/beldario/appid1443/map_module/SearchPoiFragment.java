/*
 * Fragment for searching points of interest. Each change to the search text cancels the previous
 * task and starts a background query of the markers table, and the results replace the list's
 * adapter. An empty query shows categories instead: map_list rows when that table exists,
 * otherwise main_menu buttons of type map. In routing mode an empty query also runs a marker
 * search. The task matches names against the query in lower case and with a capital first letter.
 * Outside routing mode, matching categories come ahead of the markers.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;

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
	/**
	 * The most recent search task, kept so the next search can cancel it.
	 */
	AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask;
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(tag, "onAttach");
		// The host must be a SearchActivity, or this cast throws ClassCastException.
		this.activity = (SearchActivity) activity;
	}
	
	/**
	 * Fills the list with categories on the calling thread: map_list rows sorted by map_name when
	 * that table exists, else main_menu rows of type map sorted by title. Each source has its own
	 * adapter, and each table handle is closed before the adapter is set.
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
	
	/**
	 * Must run on the UI thread, since it changes views and starts an AsyncTask. cancel(false)
	 * does not interrupt a running query; only its result is dropped.
	 */
	final void search(String query) { 
		// A non-empty query always starts a search. In routing mode an empty query starts one too.
		// Otherwise an empty query just shows the categories again.
		// A cancelled task skips onPostExecute, which would hide the loader.
		if (searchTask != null && searchTask.cancel(false)) loader.setVisibility(View.GONE);
		if (!query.equals("") || (activity.masterType!=null && activity.masterType.equals("routing"))) {
			AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new PoiSearchTask(this, query);
			searchTask = task;
			// From Honeycomb on, execute runs tasks one at a time. The thread pool lets a new
			// search start while a cancelled one is still running.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
		
		
		// A root view kept from an earlier call is detached from its old parent before a new one
		// is inflated.
		if (rootView != null) {
		    ViewGroup parent = (ViewGroup) rootView.getParent();
		    if (parent != null) {
		        parent.removeView(rootView);
		    }
		}
		// If inflation throws, rootView keeps its earlier value. On a first call that is null, so
		// the setup below is skipped and null is returned.
		try {
		     rootView = inflater.inflate(R.layout.search_poi, container, false);
		} catch (InflateException e) { }
		
		if (rootView!=null) {
			searchEdit = (EditText) rootView.findViewById(R.id.search_poi_edit_text);
			searchEdit.setOnEditorActionListener(new HideKeyboardOnDoneListener(this));
			
			searchEdit.addTextChangedListener(new SearchTextWatcher(this));
			
			listView = (ListView)rootView.findViewById(R.id.search_poi_listview);
			hintView = (TextView)rootView.findViewById(R.id.search_poi_hint);
			loader = (ProgressBar)rootView.findViewById(R.id.search_poi_loader);
			toolbar = (LinearLayout)rootView.findViewById(R.id.search_poi_toolbar);
			
			ColorsManager colorsManager = new ColorsManager(activity);
			toolbar.setBackgroundColor(colorsManager.getTitleColor());
			
			// Routing mode starts with an empty-query search, which also lists the map categories;
			// otherwise only the categories are loaded.
			if (activity.masterType!=null && activity.masterType.equals("routing")) search("");
		else loadMaps();
		} 
        
        return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the fragment pauses.
		if (activity!=null) activity.hideKeyboard();
	}

	/**
	 * Action id 6 (IME_ACTION_DONE) hides the keyboard and returns true; other actions return
	 * false.
	 */
	static class HideKeyboardOnDoneListener implements android.widget.TextView.OnEditorActionListener
	{

		public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
		{
			boolean handled = false;
			if (i == 6)
			{
				InputMethodManager inputmethodmanager = (InputMethodManager)fragment.activity.getSystemService("input_method");
				inputmethodmanager.hideSoftInputFromWindow(fragment.activity.getCurrentFocus().getWindowToken(), 0);
				handled = true;
			}
			return handled;
		}

		HideKeyboardOnDoneListener(SearchPoiFragment fragment)
		{
			this.fragment = fragment;
		}

		final SearchPoiFragment fragment;
	}

	static class SearchTextWatcher implements android.text.TextWatcher
	{

		public void afterTextChanged(Editable editable)
		{
		}

		public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
		{
		}

		public void onTextChanged(CharSequence charsequence, int i, int j, int k)
		{
			// Logs the text when it reaches four characters and "start search" when it reaches
			// one. Every change, including clearing the field, then calls search.
			if (charsequence.length() == 4)
				fragment.tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", charsequence.toString(), null).build());
			if (charsequence.length() == 1)
				fragment.tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", "start search", null).build());
			// Outside routing mode, empty text takes the list back to the categories.
			fragment.search(charsequence.toString());
		}

		SearchTextWatcher(SearchPoiFragment fragment)
		{
			this.fragment = fragment;
		}

		final SearchPoiFragment fragment;
	}

	/**
	 * Runs one query against markers and categories off the UI thread. onPreExecute shows the
	 * loader, and onPostExecute hides it and sets the list adapter.
	 */
	static class PoiSearchTask extends AsyncTask
	{

		protected SparseArray searchInBackground(Void avoid[])
		{
			Log.d("SearchPoiFragment", "Start search");
			String newQuery = "";
			String lowerQuery = query.toLowerCase();
			// newQuery is the lower-cased query with a capital first letter; for example, "cAFE"
			// gives "cafe" and "Cafe". An empty query leaves newQuery empty.
			if (!lowerQuery.equals(""))
			{
				newQuery = (new StringBuilder(String.valueOf(lowerQuery.substring(0, 1).toUpperCase()))).append(lowerQuery.substring(1)).toString();
				Log.d("SearchPoiFragment", (new StringBuilder("newQuery= ")).append(newQuery).toString());
			}
			Log.d("SearchPoiFragment", "Start search markers");
			SortableMarker sortedArr[];
			SparseArray resultArr;
			SparseArray result;
			MarkersTable markers = new MarkersTable(fragment.activity, fragment.activity.mainDbFileName);
			// Selects markers whose name contains either form. For an empty query both patterns
			// are "%%", which matches every non-null name.
			resultArr = markers.select(new String[] {
				"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id"
			}, "name LIKE ? OR name LIKE ?", new String[] {
				(new StringBuilder("%")).append(lowerQuery).append("%").toString(), (new StringBuilder("%")).append(newQuery).append("%").toString()
			}, null, null, null, "250");
			markers.closeDatabase();
			MyPreferencesManager pm = new MyPreferencesManager(fragment.activity);
			MapHelper mapHelper = new MapHelper(pm);
			// MapHelper sorts the markers against the tracker's current location, giving entries
			// that carry the row data and a distance.
			sortedArr = mapHelper.sortItems(fragment.activity.tracker.getCurrentLocation(), resultArr);
			Log.d("SearchPoiFragment", "Start search categories");
			result = new SparseArray();
			MapList mapsCategories = new MapList(fragment.activity, fragment.activity.mainDbFileName);
			// Categories are searched only when map_list exists and the activity is not in routing
			// mode; otherwise result stays an empty array.
			if (mapsCategories.isTableExists() && (fragment.activity.masterType == null || !fragment.activity.masterType.equals("routing")))
				result = mapsCategories.select(new String[] {
					"map_name", "map_id"
				}, "map_name LIKE ? OR map_name LIKE ?", new String[] {
					(new StringBuilder("%")).append(lowerQuery).append("%").toString(), (new StringBuilder("%")).append(newQuery).append("%").toString()
				}, null, null, null, "2");
			mapsCategories.closeDatabase();
			int categoriesLn = result.size();
			// Sorted markers get keys from categoriesLn upward, each with its distance as a
			// string; for example, 2 categories at keys 0 and 1 put the first marker at key 2.
			if (categoriesLn > 0)
			{
				// categories first, then the sorted markers with their distance
				for (int i = 0; i < sortedArr.length; i++)
				{
					HashMap markerData = sortedArr[i].data;
					markerData.put("distance", (new StringBuilder()).append(sortedArr[i].distance).toString());
					result.append(categoriesLn + i, markerData);
				}
			} else
			{
				// Without matching categories, the query rows in resultArr are returned rather
				// than the sorted array, and no distance is added.
				result = resultArr;
			}
			return result;
		}

		protected void showResults(SparseArray result)
		{
			fragment.loader.setVisibility(View.GONE);
			Log.d("SearchPoiFragment", (new StringBuilder("result.size()= ")).append(result.size()).toString());
			// An empty result clears the list by removing its adapter.
			if (result.size() > 0)
			{
				SearchPoiAdapter adapter = new SearchPoiAdapter(fragment.activity, result);
				fragment.listView.setAdapter(adapter);
			} else
			{
				fragment.listView.setAdapter(null);
			}
		}

		protected Object doInBackground(Object aobj[])
		{
			return searchInBackground((Void[])aobj);
		}

		protected void onPostExecute(Object obj)
		{
			showResults((SparseArray)obj);
		}

		protected void onPreExecute()
		{
			Log.d("SearchPoiFragment", "Loader is VISIBLE 1");
			fragment.loader.setVisibility(View.VISIBLE);
			Log.d("SearchPoiFragment", "Loader is VISIBLE 2");
		}

		PoiSearchTask(SearchPoiFragment fragment, String query)
		{
			this.fragment = fragment;
			this.query = query;
		}

		final SearchPoiFragment fragment;
		final String query;
	}
}
