/*
 * Base activity for map screens built on AppCompat. It starts and stops Google Analytics tracking
 * with the activity and keeps an optional drawer toggle in sync. It also rebuilds the options menu
 * on resume and opens ContactActivity for the list action.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.EasyTracker;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.contact_page.ContactActivity;

public class MapActivity2 extends android.support.v7.app.AppCompatActivity {
	Menu menu;
	final String tag="ExMapActivity";
	
	@Override
	public void onStart() {
		super.onStart();
		// Start the Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	/** This actionbar helper contains compatible methods to access custom action bar. */

    public android.support.v4.app.ActionBarDrawerToggle actionBarHelper;
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After onPostCreate, syncState matches the drawer indicator to the drawer state restored
        // from savedInstanceState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && actionBarHelper != null) actionBarHelper.syncState();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) actionBarHelper.onConfigurationChanged(newConfig); 
    }
	
    @Override
	public void onResume() {
		super.onResume();
		// The menu is built again on resume; the field is set when the options menu is
		// created.
		if (menu != null) {
            // The kept menu is cleared and inflated again, so its items are rebuilt each time the
            // activity comes back.
            menu.clear();
            onCreateOptionsMenu(menu);
        } 
	}
	
	
	@Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d(tag, "onLowMemory");
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "press!");
		// The drawer toggle gets the item first; the switch runs only below API 11, without a
		// toggle, or when the toggle does not handle the item. Unknown items go to the superclass,
		// and every other path returns true.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) || actionBarHelper == null || !actionBarHelper.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.map_action_show_list:
				startActivity(new Intent(this, ContactActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so that onResume can rebuild it.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.map_menu_action_bar_list, menu);
		return super.onCreateOptionsMenu(menu);
	}


	
}
