/*
 * Runs the address search off the UI thread. onPreExecute hides the hint, if there is one, and
 * shows the progress bar. doInBackground searches the address table of the main database by words,
 * or uses the fragment's queryDatabase when that table is missing. onPostExecute hides the
 * progress bar, sorts the rows against the tracker's location and fills the results list. A null
 * or empty result clears the list instead.
 */
package com.beldario.appid1443.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import com.beldario.appid1443.database.AddressVirtualTable;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.HashMap;

// Async search

class AddressSearchFragment$8 extends AsyncTask {

	final AddressSearchFragment fragment;

	AddressSearchFragment$8(AddressSearchFragment addresssearchfragment) {
		fragment = addresssearchfragment;
	}

	protected SparseArray<HashMap<String, String>> searchInBackground(
			Void... params) {
		// search
		SparseArray<HashMap<String, String>> result;

		// text search
		AddressVirtualTable dbBase = new AddressVirtualTable(
				fragment.searchActivity, fragment.searchActivity.mainDbFileName);
		// The table check decides the source; either way the database handle is closed before the
		// result is returned.
		if (dbBase.isTableExistsWithoutCreating()) { // database table isExist
			result = fragment.searchByWords(dbBase);
		} else
			result = fragment.queryDatabase();
		dbBase.closeDatabase();

		return result;
	}

	protected void showResults(SparseArray<HashMap<String, String>> result) {
		fragment.progressBar.setVisibility(View.GONE);

		// sort results
		MyPreferencesManager pm = new MyPreferencesManager(
				fragment.searchActivity);
		MapHelper mapHelper = new MapHelper(pm);

		// put results to listView
		if (result != null && result.size() > 0) {
			BaseAdapter adapter;
			// Only the row at key 0 decides the adapter for the whole list: an msa_address value
			// picks the own-table adapter, and its absence picks the plain one.
			if (result.get(0).get("msa_address") != null) {
				Log.d("AddressSearchFragment", "result.size() = " + result.size());
				adapter = new SearchAddressOwnTableAdapter(
						fragment.searchActivity, mapHelper.sortItems(
								fragment.searchActivity.tracker.getLocation(), result));
			} else
				adapter = new SearchAddressAdapter(fragment.searchActivity,
						mapHelper.sortItems(
								fragment.searchActivity.tracker.getLocation(), result));
			fragment.resultsList.setAdapter(adapter);
		} else
			fragment.clearResults();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return searchInBackground((Void[]) params);
	}

	@Override
	protected void onPreExecute() {
		if (fragment.hintText != null)
			fragment.hintText.setVisibility(View.GONE);
		fragment.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResults((SparseArray<HashMap<String, String>>) result);
	}
}
