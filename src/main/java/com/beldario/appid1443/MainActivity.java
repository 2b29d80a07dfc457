/*
 * Builds the app's home screen inside the drawer layout inherited from SubActivity. On create it
 * may offer an app update, then fills a banner and a button list from preferences and the local
 * menu database. It then requests a weather forecast, whose JSON result showWeatherData turns into
 * a small widget. Menu buttons and the action-bar search pass their type and URL to IntentChooser.
 * A LocationTracker made in onCreate is started, paused and disconnected by the resume, pause and
 * stop hooks, and most clicks and loads are reported to the analytics tracker.
 */
package com.beldario.appid1443;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.map_module.LocationTracker;
import com.beldario.appid1443.weather.WeatherActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MainActivity extends SubActivity {

	WeakReference<LocationTracker> mapModuleRef;
	LocationTracker mapModule;
	
	protected ActionBarDrawerToggle drawerToggle;
	TextView bannerText;
	/**
	 * Holds the clickable database buttons in display order; separators and the trailing
	 * social-page button are never added here.
	 */
	public ArrayList<View> menuItemViews = new ArrayList<View>();
 
	Logger logger = Helper.getMyLog(MainActivity.class.getName());
	EasyTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("onCreate MainActivity");

		// The mapModule field keeps the tracker reachable while the activity lives; every
		// lifecycle hook below checks get() for null first.
		mapModule = new LocationTracker(this, "");
		mapModuleRef = new WeakReference<LocationTracker>(mapModule);

		tracker = EasyTracker.getInstance(this);
		// Records one analytics load event per onCreate call.
		tracker.send(MapBuilder.createEvent("main", "loads counter", "loads", null).build());
		
		// The update offer appears only when the launching intent carries a non-empty update_url;
		// account_version defaults to 0 when the extra is absent.
		final String updateUrl = getIntent().getStringExtra("update_url");
		final int accountVersion = getIntent().getIntExtra("account_version", 0);
		if (updateUrl != null && !updateUrl.equals("")) {
			new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.start_have_update))
					.setPositiveButton(getString(R.string.default_download), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The version is stored only when the user accepts; Cancel leaves the
							// preference unchanged.
							myPreferencesManager.saveIntPreferences("account_version", accountVersion);
							Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
							try {
								startActivity(viewIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG)
										.show();
							}
						}
					}).setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Add the activity's content to the drawer layout.
		View contentView = inflater.inflate(R.layout.activity_main, null, false);
		// Index 0 places the inflated screen first among the drawer's children, where the main
		// content belongs, ahead of the drawer panel.
		mDrawer.addView(contentView, 0);
		// The toggle must exist before onPostCreate calls syncState and before option items are
		// routed through it.
		setupDrawer();
		populateMainScreen(); 
		setActionBarTitle();
	}

	/**
	 * Any exception from building or launching the request is swallowed and only sent as an
	 * analytics event, so the screen still appears without a weather widget.
	 */
	private void updateWeatherWidget() {
		try {
			fetchWeather();
		} catch (Exception e) { 
			tracker.send(MapBuilder.createEvent("weather", "error", "set widgets", null).build());
		}
	}

	/**
	 * Requests the weather forecast for the saved map center.
	 */
	private void fetchWeather() {
		String latitude = myPreferencesManager.loadStringPreferences("latitude_center");
		// Both saved center coordinates must be non-empty; otherwise no request is made.
		if (latitude != null && !latitude.equals("")) {
			String longitude = myPreferencesManager.loadStringPreferences("longitude_center");
			if (longitude != null && !longitude.equals("")) {
				// Coordinates are inserted as stored text, so latitude 10.5 and longitude 20.25
				// give q=10.5,20.25. Seven days are requested, but showWeatherData keeps only
				// five.
				String weatherUrl = "http://api.worldweatheronline.com/free/v2/weather.ashx?key=YOUR_API_KEY&q="
						+ latitude + "," + longitude + "&num_of_days=7&tp=12&format=json";

				// call AsyncTask to perform network operation on separate thread
				new MyTaskGet(this, "WeatherWidget").execute(weatherUrl);
			}
		}
	}

	/** Fills the screen with the banner and the menu items stored in the database. */
	@SuppressLint("NewApi")
	public void populateMainScreen() {
		((TextView) findViewById(R.id.main_banner_author)).setText((String) myPreferencesManager.loadStringPreferences("banner_author"));

		// find and place the top banner
		int displayWidth = 0;
		Display display = getWindowManager().getDefaultDisplay();
		// getSize needs API 13; older devices fall back to getWidth.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
		} else {
			displayWidth = display.getWidth(); // deprecated
		}
		ImageView img = (ImageView) findViewById(R.id.main_banner);

		{
			// Banner height is half the screen width, so a 1080-pixel-wide display gets a
			// 540-pixel-tall banner.
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, displayWidth / 2);

			img.setLayoutParams(params);
		}

		ImageLoader il = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is configured only on the first screen
		// build.
		if (!il.isInited()) {
			il.init(ImageLoaderConfiguration.createDefault(this));
		}

		// RGB_565 uses 2 bytes per pixel instead of 4, so a 1080 by 540 banner takes about 1.2 MB
		// rather than 2.3 MB.
		DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(android.graphics.Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).build();
		String url = myPreferencesManager.loadStringPreferences("top_banner_url");
		// A failed display call is logged, and the menu build carries on.
		try {
			il.displayImage(url, img, options);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Display Image Exception", e);
		}

		bannerText = (TextView) findViewById(R.id.main_banner_text);
		final String BText = getString(R.string.app_name);

		bannerText.setText(BText);

		final LinearLayout mainMenu = ((LinearLayout) findViewById(R.id.main_center_menu));
		final MainMenu menudb = new MainMenu(this, mainDbFileName);
		// Without the MainMenu table, the app marks the database for update, clears the stored
		// hash for this app id and opens the start screen; no menu or weather request is built in
		// that case.
		if (!menudb.isTableExists()) {
			Log.d("MainActivity", "Db isn't exist!");
			tracker.send(MapBuilder.createEvent("main", "error", "Table MainMenu isn't exist - restart", null).build());
			myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
			myPreferencesManager.saveStringPreferences("sqlite_hash_" + new Settings().getAppId(this), "");
			startActivity(new Intent(this, com.beldario.appid1443.start.StartActivity.class));
		} else {
			// Entries are looked up by key i from 0 to size-1, so the returned keys must run
			// consecutively from 0 in buttons_order order.
			SparseArray<HashMap<String, String>> oList = menudb.select(new String[] { "icon_url", "title", "type", "url" },
					"buttons_order ASC");
			for (int i = 0; i < oList.size(); i++) {
				// One dp in device pixels, e.g. 2.0 on a density-2 screen, used as the gap above
				// each button; the int cast truncates, so 1.5 becomes 1.
				float pixels = Helper.dipToPixels(this, 1);
				final HashMap<String, String> curIt = oList.get(i);
				LinearLayout.LayoutParams itemParams = null;
				View btn;
				// Separator rows become black label strips added with default layout params, and
				// they get no click handler.
				if (((String) curIt.get("type")).equals("separator")) {
					btn = new TextView(this);
					btn.setBackgroundColor(Color.BLACK);
					((TextView) btn).setTextSize(13);
					((TextView) btn).setTextColor(Color.WHITE);
					((TextView) btn).setGravity(Gravity.CENTER);
					((TextView) btn).setText((String) curIt.get("title"));
				} else {
					btn = getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);
					ImageView menuImage = (ImageView) btn.findViewById(R.id.main_menu_item_type1_icon);
					final String mfimage_url = (String) curIt.get("icon_url");
					// Icons load only for non-empty URLs; otherwise the layout's own icon stays.
					if (mfimage_url != null && !mfimage_url.equals("")) {
						Picasso p = Picasso.with(this);
						p.load(mfimage_url).into(menuImage);
					}
					((TextView) btn.findViewById(R.id.main_menu_item_type1_title)).setText((String) curIt.get("title"));
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							tracker.send(MapBuilder.createEvent("main", "button_press", (String) curIt.get("title"), null).build());
							// The type is trimmed before routing, so surrounding spaces stored in
							// the database never reach IntentChooser.
							new IntentChooser(MainActivity.this, ((String) curIt.get("type")).trim(), (String) curIt.get("url"),
									(String) curIt.get("title"));
						}
					});
					{
						// The pressed state is added before the empty state set because a
						// StateListDrawable uses the first matching entry and an empty set matches
						// every state; in reverse order, the lavender press color would never
						// show.
						StateListDrawable states = new StateListDrawable();
						ShapeDrawable onPressed = new ShapeDrawable(new RectShape());
						onPressed.getPaint().setColor(getResources().getColor(R.color.Lavender));
						states.addState(new int[] { android.R.attr.state_pressed }, onPressed);
						ShapeDrawable usual = new ShapeDrawable(new RectShape());
						usual.getPaint().setColor(Color.WHITE);
						states.addState(new int[] {}, usual);
						btn.setBackgroundDrawable(states);
					}
					itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					itemParams.setMargins(0, (int) pixels, 0, 0);
					menuItemViews.add(btn);
				}
				if (itemParams != null) {
					mainMenu.addView(btn, itemParams);
				} else {
					mainMenu.addView(btn);
				}
			}
			
			// A fixed social-page button is appended after the database items, with its label and
			// icon chosen from the device language at build time.
			View btn = getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);
			ImageView menuImage = (ImageView) btn.findViewById(R.id.main_menu_item_type1_icon);
			TextView btnTitle = (TextView) btn.findViewById(R.id.main_menu_item_type1_title);
			String deviceLanguage = Locale.getDefault().getLanguage();
			if (deviceLanguage.equals("ru")) {
				btnTitle.setText("Группа Вконтакте");
				menuImage.setImageResource(R.drawable.ic_vk);
			} else {
				btnTitle.setText("Facebook");
				menuImage.setImageResource(R.drawable.icon_fb);
			}
			
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The language is read again on click, so the target follows the current
					// locale even if the label was set under another one.
					String deviceLanguage = Locale.getDefault().getLanguage();
					if (deviceLanguage.equals("ru")) {
						new IntentChooser(MainActivity.this, "site", "https://vk.com/example_community", "");
					} else {
						new IntentChooser(MainActivity.this, "site", "https://www.facebook.com/example_page", "");
					}
				}
			});
			
			mainMenu.addView(btn);
			
			// The database is closed after every row has become a view; the weather request comes
			// next.
			menudb.closeDatabase();

			updateWeatherWidget();
		}
	}

	/**
	 * Expects a parsed JSON object holding data.current_condition and data.weather; each missing
	 * level is skipped silently, leaving the widget and forecast arrays as they were.
	 */
	public void showWeatherData(Object result) {

		// The click listener below captures these arrays, which are filled later in this same
		// call, so they already hold the forecast by the time the widget can be tapped.
		final String[] maxTemps = new String[5];
		final String[] minTemps = new String[5];
		String maxTempC;
		String maxTempF;

		if (result != null) {

			JSONObject main;

			main = ((JSONObject) result);

			if (main != null) {

				JSONObject data;

				data = (JSONObject) main.get("data");

				if (data != null) {

					JSONArray weatherCond;

					weatherCond = (JSONArray) data.get("current_condition");

					if (weatherCond != null) {

						JSONObject cond;

						// Only the first current-condition entry is shown.
						cond = (JSONObject) weatherCond.get(0);

						if (cond != null) {

							maxTempC = cond.get("temp_C").toString();

							maxTempF = cond.get("temp_F").toString();

							TextView temperature = ((TextView) findViewById(R.id.main_current_temperature));
							LinearLayout weatherWidget = ((LinearLayout) findViewById(R.id.main_weather_forecast));

							weatherWidget.setVisibility(View.VISIBLE);
							// Shows both scales: temp_C 21 and temp_F 70 produce "21°C | 70°F".
							temperature.setText(maxTempC + "°C | " + maxTempF + "°F");

							weatherWidget.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									tracker.send(MapBuilder.createEvent("weather", "widget click", "count", null).build());
									Intent intent = new Intent(MainActivity.this, WeatherActivity.class);
									intent.putExtra("maxTemps", maxTemps);
									intent.putExtra("minTemps", minTemps);
									startActivity(intent);
								}

							});

						}
					}

					weatherCond = (JSONArray) data.get("weather");

					int size;

					if (weatherCond != null) {
						size = weatherCond.size();

						for (int i = 0; i < size; i++) {

							// Entries past the fifth are skipped, so a seven-day response fills
							// indices 0 to 4 and drops days six and seven; a shorter response
							// leaves the later slots null.
							if (i < 5) {

							JSONObject cond;

							cond = (JSONObject) weatherCond.get(i);

							if (cond != null) {
								maxTemps[i] = cond.get("maxtempC").toString();

								minTemps[i] = cond.get("mintempC").toString();
							}
							}
						}

					}

				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the drawer indicator in step after a configuration change; below Honeycomb the
			// toggle is not updated.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	private void setupDrawer() {
		drawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
		mDrawer.setDrawerListener(drawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Runs after the activity's state is restored, so the indicator matches whether the
			// drawer came back open or closed.
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superItemSelected = true;
		// The drawer toggle gets the item first; if it consumes it, superItemSelected stays true
		// and the switch is skipped. Below Honeycomb or without a toggle, the switch always runs.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB || drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.map_action_search:
				tracker.send(MapBuilder.createEvent("main", "action bar", "search", null).build()); 
				new IntentChooser(this, "search", "", "");
				break;
			default:
				superItemSelected = super.onOptionsItemSelected(item);
			}
		}

		return (superItemSelected);
	}
	
	@Override
	public void setActionBarTitle() { 
		Settings appSettings = new Settings();
		// The key is suffixed with the app id, so an id of 7 reads region_bind_activity_name_7;
		// without an action bar, no title is set.
		String title = myPreferencesManager.loadStringPreferences("region_bind_activity_name_" + appSettings.getAppId(this));
	    ActionBar ab = getSupportActionBar();
	    if (ab != null) {
	    	ab.setTitle(title);
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Periodic location updates run only while the activity is in the foreground: they start
		// here and stop in onPause.
		if(mapModuleRef.get() != null)
			mapModuleRef.get().startPeriodicUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mapModuleRef.get() != null)
			mapModuleRef.get().stopPeriodicUpdates();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Disconnects the tracker after onPause has already stopped its updates.
		if(mapModuleRef.get() != null)
			mapModuleRef.get().disconnect();
	}
}
