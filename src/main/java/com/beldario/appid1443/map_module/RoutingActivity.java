/*
 * Shows the offline routing screen. It inflates the routing layout into the drawer, styles the
 * start, end and route buttons, and passes them to a RoutingHelper together with the shared
 * preferences, the analytics tracker and a LocationTracker; the helper does the routing work. The
 * foot and car radios are shown only when an extracted routing folder exists for the saved offline
 * map. Their listeners keep the two radios exclusive and write the choice into the helper's
 * carMode flag. Picked places come back through onActivityResult and go to the helper as start or
 * end points with their names, while the tracker's periodic updates follow pause and resume.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.SubActivity;

import java.io.File;

public class RoutingActivity extends SubActivity {
    /**
     * Log tag, also passed to the LocationTracker when it is created.
     */
    final String tag = "RoutingActivity";

    EasyTracker analytics;

    /**
     * Read from the launching intent's backToMainMenu extra and false when the extra is absent.
     * When true, the first back press and the home button both open MainActivity instead of using
     * the default behavior.
     */
    boolean backToMainMenu;

    /**
     * Created as the last step of onCreate and used afterwards by onActivityResult and by both
     * radio listeners.
     */
    RoutingHelper routeManager;
    MyPreferencesManager preferences;
    LocationTracker tracker;

    /**
     * Kept as fields so that each radio's listener can uncheck and recolor the other radio.
     */
    RadioButton footRadio, carRadio;
    TextView buyErrorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then inserted at index 0 of the drawer, so the routing
        // content comes before the drawer's other children.
        View routingView = inflater.inflate(R.layout.routing, null, false);
        mDrawer.addView(routingView, 0);

        backToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);

        analytics = EasyTracker.getInstance(this);
        // Counts each creation of this screen as one routing load event.
        analytics.send(MapBuilder.createEvent("routing", "loads counter", "loads", null)
                .build());

        buyErrorView = (TextView) findViewById(R.id.routing_buy_error);
        tracker = new LocationTracker(this, tag);

        TextView pageTitle = (TextView) findViewById(R.id.routing_title);
        pageTitle.setText(getString(R.string.routing_get_directions) + " (" +
                getString(R.string.default_offline) + "):");

        int titleColor = new ColorsManager(this).getTitleColor();
        LinearLayout radioBar = (LinearLayout) findViewById(R.id.routing_radioBar);

        preferences = new MyPreferencesManager(this);
        // The stored name may end in .zip, and every occurrence of .zip is removed, so "city.zip"
        // becomes "city".
        String mapFileName = preferences.loadStringPreferences("offline_map_name");
        mapFileName = mapFileName.replace(".zip", "");
        // For "city" this resolves to <external storage>/mobotex/city-gh/city-gh/.
        File folder = new File(Environment.getExternalStorageDirectory(),
                "/mobotex/" + mapFileName + "-gh/" + mapFileName + "-gh/");

        // The mode radios appear only when that folder exists. INVISIBLE, unlike GONE, keeps the
        // bar's space in the layout.
        if (folder.exists())
            radioBar.setVisibility(View.VISIBLE);
        else
            radioBar.setVisibility(View.INVISIBLE);
        footRadio = (RadioButton) findViewById(R.id.routing_foot_radio);
        footRadio.setOnCheckedChangeListener(new FootRadioCheckListener(this));
        carRadio = (RadioButton) findViewById(R.id.routing_car_radio);
        carRadio.setOnCheckedChangeListener(new CarRadioCheckListener(this));
        Button startPointButton = (Button) findViewById(R.id.routing_start_point);
        // The start, end and generate buttons all take the theme's title color as their
        // background.
        startPointButton.setBackgroundColor(titleColor);
        startPointButton.setText(getString(R.string.routing_from));

        Button endPointButton = (Button) findViewById(R.id.routing_end_point);
        endPointButton.setText(getString(R.string.routing_to));
        endPointButton.setBackgroundColor(titleColor);

        Button generateRouteButton = (Button) findViewById(R.id.routing_generate_route);
        generateRouteButton.setText(getString(R.string.routing_get_directions));
        generateRouteButton.setBackgroundColor(titleColor);

        // The car flag starts from the radio here; the radio listeners pass later changes on.
        routeManager = new RoutingHelper(this, analytics, preferences, tracker, carRadio.isChecked(), startPointButton, endPointButton, generateRouteButton);
    }

    /**
     * Passes a successful pick result to the helper. Request code 464 fills the start point and
     * 741 the end point, each from the latitude, longitude and name extras, and missing
     * coordinates default to 0. Cancelled results and other request codes change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        if (requestCode == 464
                && resultCode == RESULT_OK) {
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");
            routeManager.setStartPoint(latitude, longitude);
            routeManager.setStartText(name);
        }
        if (requestCode == 741
                && resultCode == RESULT_OK) {
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");
            routeManager.setEndPoint(latitude, longitude);
            routeManager.setEndText(name);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With backToMainMenu set, only the first press of the back key (repeat count 0) is taken
        // over. It opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities
        // above an existing MainActivity in the task, and returns true so the default back
        // handling is skipped. Held-key repeats and other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && backToMainMenu) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the tracker's periodic updates while the screen is in the background. onResume starts
     * them again, so these two calls stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
        if (tracker != null)
            tracker.stopPeriodicUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tracker != null)
            tracker.startPeriodicUpdates();
    }

    /**
     * Disconnects the tracker once the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (tracker != null)
            tracker.disconnect();
    }

    /**
     * Sets the default routing title only when the intent has no title extra. When the extra is
     * present, this method leaves the action bar unchanged.
     */
    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.routing_get_directions));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home button goes to MainActivity only when backToMainMenu is set. Otherwise
            // control leaves the switch and the superclass handles the item.
            case android.R.id.home:
                if (backToMainMenu) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the two radios exclusive: when the foot radio becomes checked, it unchecks the car
     * radio, clears carMode and swaps the highlight colors.
     */
    static class FootRadioCheckListener implements CompoundButton.OnCheckedChangeListener {
        final RoutingActivity activity;

        FootRadioCheckListener(RoutingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
            // This guard stops the two listeners from looping. Unchecking the other radio fires
            // that radio's listener with an unchecked button, and that call then does nothing.
            if (compoundbutton.isChecked()) {
                activity.carRadio.setChecked(false);
                activity.routeManager.carMode = false;
                // Lavender marks the selected mode and White marks the other one.
                activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
                activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
            }
        }
    }

    /**
     * Check listener for the car radio; it mirrors FootRadioCheckListener.
     */
    static class CarRadioCheckListener implements CompoundButton.OnCheckedChangeListener {
        final RoutingActivity activity;

        CarRadioCheckListener(RoutingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
            if (compoundbutton.isChecked()) {
                activity.footRadio.setChecked(false);
                activity.routeManager.carMode = true;
                activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
                activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
            }
        }
    }
}
