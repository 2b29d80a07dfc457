/*
 * Base AppCompatActivity for screens without a navigation drawer. It builds an
 * ActionBarDrawerToggle over a detached DrawerLayout only to show the up arrow, colours the action
 * bar on each resume, and sets a default title when the launching intent brings none. It also
 * reports start and stop to EasyTracker. When the cart setting is on, the options menu gets a
 * basket item whose selection opens the basket through IntentChooser.
 */
package com.beldario.appid1443.helper;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.menu.BasketButton;

public class MyActivity extends AppCompatActivity {
	
	final String LOG_TAG = "MyActivity";
	/**
	 * Null until onCreateOptionsMenu runs, and then it holds the menu passed there.
	 */
	Menu menu;

	/**
	 * Created in onCreate, so onConfigurationChanged, onPostCreate and onOptionsItemSelected
	 * depend on onCreate having run first.
	 */
	protected ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Pass any configuration change to the drawer toggle
		super.onConfigurationChanged(newConfig);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // These screens have no drawer of their own: the toggle gets a detached one and keeps the up arrow.
        mDrawerToggle = new ActionBarDrawerToggle(this, new DrawerLayout(this), R.string.action_settings, R.string.action_settings);
        // With the drawer indicator off, the toggle draws the up arrow and does not consume home
        // taps, so those fall through to the switch below.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        
        setActionBarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu items for use in the action bar
        if (new Settings().getShowCart(this) != 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_activity_actions, this.menu);

            MenuItem menuItem = this.menu.findItem(R.id.action_menu);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On API 11 and up, the item shows a BasketButton view instead of its default
                // look.
                menuItem.setActionView(new BasketButton(this));
            }
        }

        return super.onCreateOptionsMenu(this.menu);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(LOG_TAG, "onLowMemory");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to the drawer toggle first; if it handled it, stop here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case R.id.action_menu:
                // Basket
                new IntentChooser(this, "busket", null, "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDrawerToggle.syncState();
		}
		
	}

	@Override
	public void onResume() {

		super.onResume();

		ActionBar actionBar = getSupportActionBar();
		ColorsManager colors = new ColorsManager(this);

		if (actionBar != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The colour is read from ColorsManager on every resume, so a changed title colour
				// shows the next time the screen comes back.
				actionBar.setBackgroundDrawable(new ColorDrawable(colors.getTitleColor()));
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker counts the screen as visible between
		// the two calls.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The default_main string is applied only when the intent has no "title" extra; when a title
	 * was supplied, this method leaves the action bar title untouched.
	 */
	public void setActionBarTitle() {
		if (getIntent().getStringExtra("title") == null) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.default_main));
			}
		}
	}

}
