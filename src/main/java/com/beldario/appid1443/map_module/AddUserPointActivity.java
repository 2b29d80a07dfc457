/*
 * Edits the name and description of an existing user point row in UserTable, identified by the
 * Intent's "id" extra. onCreate loads that row once into the two fields and closes the database
 * right after the select. The add button opens a fresh UserTable, updates the same row with the
 * current text, closes it and finishes with -1 (RESULT_OK); cancel finishes with 0
 * (RESULT_CANCELED) without writing. Both text fields hide the soft keyboard on the Done action.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;

public class AddUserPointActivity extends SubActivity {
	
	EasyTracker tracker;
	public void setActionBarTitle() {}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.map_add_user_point);
        super.loadLeftMenu();
        tracker = EasyTracker.getInstance(this);
		tracker.send(MapBuilder.createEvent("favorites", "edit point", "load", null).build());
		Intent i = getIntent();
		final String pointId = i.getStringExtra("id");
		final EditText nameEdit = (EditText) findViewById(R.id.map_add_user_point_name_edittext);
		// Returning true for IME_ACTION_DONE marks the action consumed; any other action returns
		// false and is left to the default handling.
		nameEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
					// The keyboard is hidden through the window token of whichever view currently
					// has focus, not necessarily nameEdit.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					handled = true;
				}

				return handled;
			}
		});
		
		final EditText descEdit = (EditText) findViewById(R.id.map_add_user_point_description_edittext);
		descEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					handled = true;
				}

				return handled;
			}
		});
		
		Button add = (Button)findViewById(R.id.map_add_user_point_add);
		Button cancel = (Button)findViewById(R.id.map_add_user_point_cancel);
		
		
		UserTable userTable = new UserTable (this);
		SparseArray<HashMap<String, String>> row;
		// pointId is bound to the "?" placeholder rather than spliced into the where clause.
		row = userTable.select(new String [] {"name", "description"}, "id=?", new String [] {pointId});
		userTable.closeDatabase();
		// When no row matches, both fields stay empty; the add button still runs its update with
		// the same pointId.
		if (row.size() > 0) {
			// The first returned row is read under key 0 of the SparseArray.
			HashMap<String, String> map = row.get(0);
			nameEdit.setText(map.get("name"));
			descEdit.setText(map.get("description"));
		}
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.send(MapBuilder.createEvent("contact page", "edit point button", "press", null).build());
				// A new UserTable is needed because the one used for loading was closed in
				// onCreate.
				DbManager userTable = new UserTable(AddUserPointActivity.this);
				ContentValues values = new ContentValues();
				values.put("name", nameEdit.getText().toString());
				values.put("description", descEdit.getText().toString());
				userTable.update(values, "id=?", new String [] {pointId});
				userTable.closeDatabase();
				// -1 (RESULT_OK) versus 0 in the cancel path lets the caller tell a save from a
				// cancel.
				setResult(-1);
				finish();
				
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(0);
				tracker.send(MapBuilder.createEvent("contact page", "cancel point button", "press", null).build());
				finish();
			}
		});
		
		
	}
}
