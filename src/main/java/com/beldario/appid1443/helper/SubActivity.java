/*
 * Base activity for the app's sub-screens: it builds a navigation drawer whose list comes from a
 * database menu table, and it counts launches in preferences to pace a rate-the-app prompt and
 * interstitial ads. onCreate creates the preferences manager first, because getHeader and the
 * counters read through it. The menu list and its click listener share one SparseArray whose keys
 * equal list positions minus the header row. Subclasses supply the action bar title through
 * SubInterface and may override loadLeftMenu. Analytics are started in onStart and stopped in
 * onStop.
 */
package com.beldario.appid1443.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.LeftMenu;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.menu.LeftMenuSqlAdapter;

import java.util.HashMap;

public abstract class SubActivity extends AppCompatActivity implements SubInterface {

    final String LOG_TAG = "SubActivity";
    public MyPreferencesManager myPreferencesManager;
    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000000";
    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
    public EasyTracker easyTracker;
    /**
     * Cycles 0..4 across launches and is persisted under "ads_counter"; an ad is tried only when
     * the stored value is 4.
     */
    private int adsCounter;
    /**
     * Launch count persisted under "sub_activity_counter"; each multiple of 7 can trigger the rate
     * prompt.
     */
    private int activityCounter = 0;
    /**
     * 0 means the user has not yet accepted the rate prompt; set to 1 once they do, which stops
     * further prompts.
     */
    int isNeedAskRateApp;
    public DrawerLayout mDrawer;
    public String mainDbFileName = "";


    /**
     * Builds the drawer header from two stored preferences. An empty banner URL hides the whole
     * image frame rather than leaving a blank image. The button and its separator are always made
     * visible here.
     */
    private View getHeader() {
		String urlBanner = myPreferencesManager.loadStringPreferences("top_banner_url");
		String author = myPreferencesManager.loadStringPreferences("banner_author");

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(
		R.layout.drawer_header_for_offlinemaps, null, false);

		ImageView imageUrl = (ImageView) headerView.findViewById(R.id.drawer_header_for_offlinemaps_image);
		FrameLayout frame_image = (FrameLayout) headerView.findViewById(R.id.drawer_header_for_image_frame);

		if (!urlBanner.equals("")) {
			Picasso.with(this).load(urlBanner).into(imageUrl);
		} else {
			frame_image.setVisibility(View.GONE);
		}

		TextView authorText = (TextView) headerView.findViewById(R.id.drawer_header_for_offlinemaps_author);
		authorText.setText(author);

		LinearLayout layoutButton = (LinearLayout) headerView.findViewById(R.id.drawer_header_for_offlinemaps_button);
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentChooser(SubActivity.this, "link_to_single_guide", "com.beldario.cityguides", "");
			}
		});

		FrameLayout frameButton = (FrameLayout) headerView.findViewById(R.id.drawer_header_for_offlinemaps_separator);

		layoutButton.setVisibility(View.VISIBLE);
		frameButton.setVisibility(View.VISIBLE);

		return headerView;
	}

    /**
     * On an EasyMapActivity the points are loaded into the map already on screen and the drawer is
     * closed, so no new screen opens; any other activity hands the request to IntentChooser.
     */
    final void showPointsToMap(String type, String url, String title) {
		if (this instanceof EasyMapActivity) {
			((EasyMapActivity) this).loadPoints(url);
			((EasyMapActivity) this).updateMap();
			mDrawer.closeDrawers();
		} else {
			new IntentChooser(this, type, url, title);
		}
	}

    /**
     * Empty default so subclasses only override it when they need it.
     */
    public void loadLeftMenu() {
    }

    /**
     * Called from the ad listener once loading finishes. It expects the interstitial to have been
     * created in onCreate's ad branch, the only place that assigns it; isLoaded guards against
     * showing an unfinished ad.
     */
    public void displayInterstitial() {
      if (interstitial.isLoaded()) {
        interstitial.show();
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content
        // to the window.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);

        setContentView(R.layout.drawer_n_activity);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        Settings settings = new Settings();
        mainDbFileName = settings.getDbFileName(this);

        ListView leftMenu = (ListView) findViewById(R.id.left_drawer);

        final View header = getHeader();
        leftMenu.addHeaderView(header);

        // Opened here and closed after the menu is built, because select copies the rows into a
        // SparseArray.
        final LeftMenu leftMenuDB = new LeftMenu(SubActivity.this, mainDbFileName);

        if(leftMenuDB.isTableExists()) {
			SparseArray<HashMap<String, String>> SQLitems = leftMenuDB.select(new String [] {"item_name", "item_type", "item_url", "button_id"}, "button_index ASC");

			final SparseArray<HashMap<String, String>> items = new SparseArray<HashMap<String, String>>();
			// k tracks the next dense key, so item keys stay 0..size-1 and match click positions
			// minus the header.
			int k = items.size();

			// Runs once more than there are rows, to make room for the offers entry inserted at
			// slot 1. With rows 0,1,2: i=0 adds row 0, i=1 adds offers, i=2 adds row 1, i=3 adds
			// row 2. With no rows, only i=0 runs, get(0) is null, and offers is never added.
			for (int i = 0; i < SQLitems.size() + 1; i++) {
			   if (i == 1) {
					//offer button
					HashMap<String, String> offersItem = new HashMap<String, String>();
					offersItem.put("item_name", getString(R.string.offers));
					offersItem.put("item_type", "invitation");
					offersItem.put("item_url", "");
					items.append(k, offersItem);
			   } else {
					// Shifts back by one after slot 1 so that no row is lost to the offers entry.
					int j = i == 0 ? i : i - 1;

				   HashMap<String, String> item = SQLitems.get(j);
				   // Missing keys and the listed types are left out of the drawer menu; continue
				   // also skips the k++ below.
				   if(item == null
						   || item.get("item_type").equals("map")
						   || item.get("item_type").equals("flights")
						   || item.get("item_type").equals("map_editable")
						   || item.get("item_type").equals("search")
						   || item.get("item_type").equals("routing")
						   || item.get("item_type").equals("link")
						   ) {
						   continue;
					   }

	               if(item.get("item_type").equals("review")) {
		               continue;
	               }

				   // Recomputed from the size, so skipped rows leave no gaps in the keys.
				   k = items.size();
				   items.append(k, item);
			   }
			   k++;
			}

			// Always appended last, so the list is never empty once the table exists.
			HashMap<String, String> disableAds = new HashMap<String, String>();
			disableAds.put("item_name", getString(R.string.disable_advertising));
			disableAds.put("item_type", "premium_access");
			disableAds.put("item_url", "");

			int adsItem = items.size();
			items.append(adsItem, disableAds);

			if(items.size() != 0) {
				leftMenu.setAdapter(new LeftMenuSqlAdapter(SubActivity.this, items));
				leftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   @Override
				   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				       mDrawer.closeDrawers();
				       // Position 0 is the header view, so it is ignored, and the other positions
				       // are shifted by one to reach the item keys.
				       if(position != 0) {
	                       HashMap<String, String> item = items.get(position - 1);
	                       Log.d(LOG_TAG, "position = " + position);

	                       String itemUrl = item.get("item_url");
					       // easyTracker is assigned further down in onCreate; that works because
					       // clicks can only happen after onCreate returns.
					       easyTracker.send(MapBuilder.createEvent("left_menu", "item press", "item press", null).build());
	                       String itemName = item.get("item_name");
	                       String itemType = item.get("item_type");

					       if(!itemType.equals("map")) {
						       new IntentChooser(SubActivity.this, itemType, itemUrl, itemName);
					       } else {
						       showPointsToMap(itemType, itemUrl, itemName);
					       }
				       }
				   }
				});
			}
        }

		leftMenuDB.closeDatabase();

        easyTracker = EasyTracker.getInstance(this);

        String is_show_ads = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admob_number = myPreferencesManager.loadStringPreferences("admob_number");
        int offline_map_access = myPreferencesManager.loadIntPreferences("offline_map_access");

        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        ActionBar actionbar = getSupportActionBar();

	        if (actionbar != null) {
	            // A title passed with the Intent takes priority over the subclass's own
	            // setActionBarTitle.
	            String src = getIntent().getStringExtra("title");
	            if (src != null) {
	                actionbar.setTitle(src);
	            } else {
	                setActionBarTitle();
	            }
	        }
	    }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        // Incremented and saved on every creation, including recreations such as rotation.
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

		if(isNeedAskRateApp == 0) {
			// For example, counts 7, 14 and 21 show the dialog; Cancel leaves the flag at 0, so
			// the dialog comes back seven launches later.
			if(activityCounter % 7 == 0) {
				easyTracker.send(MapBuilder.createEvent("rate it", "show", "loads", null).build());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.rate_the_app));

				builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						easyTracker.send(MapBuilder.createEvent("rate it", "ok click", "loads", null).build());
						isNeedAskRateApp = 1;
						myPreferencesManager.saveIntPreferences("is_need_ask_rate_app", isNeedAskRateApp);

						String market_uri = "market://details?id=" + getApplicationContext().getPackageName();
						Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
						gotoMarket.setData(Uri.parse(market_uri));
						// Devices without a market app throw ActivityNotFoundException, which is
						// turned into a toast instead of a crash.
						try {
							startActivity(gotoMarket);
						} catch (ActivityNotFoundException marketException) {
							Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
						}
					}
				});

				builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						easyTracker.send(MapBuilder.createEvent("rate it", "cancel click", "loads", null).build());
					}
				});

				builder.show();
			}
		}

        // For example, a stored 4 tries an ad and saves 0, while a stored 2 saves 3 and shows
        // nothing; so an ad is tried on one creation in five.
        if(adsCounter == 4) {
           // The ad is loaded only when the "is_show_ads" preference is "1" and offline map access
           // is 0.
           if(is_show_ads.equals("1") && offline_map_access == 0) {
							Log.d(LOG_TAG, "Показ рекламы включен");

		            interstitial = new InterstitialAd(SubActivity.this);
   		         interstitial.setAdUnitId(admob_number);

               AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);
					// Loading is asynchronous; the ad is shown from this callback once it is
					// ready, not here in onCreate.
					interstitial.setAdListener(new AdListener() {
		               @Override
		               public void onAdLoaded() {
		                 displayInterstitial();
		               }
		            });
           }

           adsCounter = 0;
        } else {
           adsCounter++;
        }

        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow finishes this screen and returns to the one beneath it.
            case android.R.id.home:
          Log.d(LOG_TAG, "home click");
                    finish();
                    return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Colors are applied on every resume, so a changed title color takes effect when the user
        // comes back to this screen.
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                ColorsManager colorsManager = new ColorsManager(this);
                ColorDrawable colorDrawable = new ColorDrawable(colorsManager.getTitleColor());
                actionbar.setBackgroundDrawable(colorDrawable);
                // EasyMapActivity gets no up arrow; all other sub-screens do.
                if (!(this instanceof EasyMapActivity)) {
                    actionbar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sessions follow the visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
}
