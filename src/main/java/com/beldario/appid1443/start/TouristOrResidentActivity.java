/*
 * Asks the user to pick one of three profiles and turns that choice into eleven invitation
 * category switches stored in preferences. Each button writes its category set, then calls
 * saveUserStatus with 1, 2 or 3. saveUserStatus stores the status, marks invitations as set and
 * switched on, schedules notifications through AlarmHelper, and closes the screen. For the first
 * button only, it also opens TouristWithDateActivity when no trip start date is stored. The
 * touristSelected flag is the only state shared between the click handlers and that last step.
 */
package com.beldario.appid1443.start;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.notifications.AlarmHelper;

public class TouristOrResidentActivity extends AppCompatActivity {

	/**
	 * Created in onCreate; every helper below writes through it, so none of them may run before
	 * onCreate.
	 */
	MyPreferencesManager mPreferences;
	/**
	 * Set only by the first button, before saveUserStatus runs; openTouristDateIfNeeded reads it,
	 * so the other two buttons never open the date screen.
	 */
	boolean touristSelected = false;
	final String TAG = "TouristOrResident";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPreferences = new MyPreferencesManager(this);

        setContentView(R.layout.tourist_or_not);

        Button touristButton = (Button) findViewById(R.id.tourist_or_not_tourist_button);
        // The flag must be set before saveUserStatus, because saveUserStatus is where it is read.
        touristButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				touristSelected = true;
				applyTouristInvitationDefaults();
				saveUserStatus(1);
			}
		});

        Button touristResidentButton = (Button) findViewById(R.id.tourist_or_not_tourist_resident_button);
        // Status 2: every category except tourism.
        touristResidentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enableInvitationsExceptTourism();
				saveUserStatus(2);
			}
		});
        
        Button touristOtherButton = (Button) findViewById(R.id.tourist_or_not_tourist_other_button);
        // Status 3: all eleven categories on.
        touristOtherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enableAllInvitations();
				saveUserStatus(3);
			}
		});
        
	}

    /**
     * Turns on four of the eleven categories: events, travels, tourism and food. It writes the
     * same eleven keys as the other two setters, so a choice made earlier is fully overwritten.
     */
    final void applyTouristInvitationDefaults() {
    	mPreferences.saveBooleanPreferences("invitation_cars", false);
		mPreferences.saveBooleanPreferences("invitation_events", true);
		mPreferences.saveBooleanPreferences("invitation_medicine", false);
		mPreferences.saveBooleanPreferences("invitation_travels", true);
		mPreferences.saveBooleanPreferences("invitation_finance", false);
		mPreferences.saveBooleanPreferences("invitation_animals", false);
		mPreferences.saveBooleanPreferences("invitation_cinema", false);
		mPreferences.saveBooleanPreferences("invitation_tourism", true);
		mPreferences.saveBooleanPreferences("invitation_clothes", false);
		mPreferences.saveBooleanPreferences("invitation_food", true);
		mPreferences.saveBooleanPreferences("invitation_beauty", false);
	}
	
	/**
	 * Common final step for all three buttons; the status number is stored exactly as passed.
	 * finish() only requests the close, so the date screen can still be started from this context
	 * afterwards.
	 */
	final void saveUserStatus(int status) {
		mPreferences.saveIntPreferences("user_status_tourist_or_not", status);
		mPreferences.saveBooleanPreferences("is_invitation_set", true);
		mPreferences.saveBooleanPreferences("invitation_switch", true);
		scheduleInvitationNotifications();
		finish();
		openTouristDateIfNeeded();
	}

	/**
	 * All eleven keys set to true.
	 */
	final void enableAllInvitations() {
		mPreferences.saveBooleanPreferences("invitation_cars", true);
		mPreferences.saveBooleanPreferences("invitation_events", true);
		mPreferences.saveBooleanPreferences("invitation_medicine", true);
		mPreferences.saveBooleanPreferences("invitation_travels", true);
		mPreferences.saveBooleanPreferences("invitation_finance", true);
		mPreferences.saveBooleanPreferences("invitation_animals", true);
		mPreferences.saveBooleanPreferences("invitation_cinema", true);
		mPreferences.saveBooleanPreferences("invitation_tourism", true);
		mPreferences.saveBooleanPreferences("invitation_clothes", true);
		mPreferences.saveBooleanPreferences("invitation_food", true);
		mPreferences.saveBooleanPreferences("invitation_beauty", true);
	}

	/**
	 * Differs from enableAllInvitations only in writing false for invitation_tourism.
	 */
	final void enableInvitationsExceptTourism() {
		mPreferences.saveBooleanPreferences("invitation_cars", true);
		mPreferences.saveBooleanPreferences("invitation_events", true);
		mPreferences.saveBooleanPreferences("invitation_medicine", true);
		mPreferences.saveBooleanPreferences("invitation_travels", true);
		mPreferences.saveBooleanPreferences("invitation_finance", true);
		mPreferences.saveBooleanPreferences("invitation_animals", true);
		mPreferences.saveBooleanPreferences("invitation_cinema", true);
		mPreferences.saveBooleanPreferences("invitation_tourism", false);
		mPreferences.saveBooleanPreferences("invitation_clothes", true);
		mPreferences.saveBooleanPreferences("invitation_food", true);
		mPreferences.saveBooleanPreferences("invitation_beauty", true);
	}


	/**
	 * Opens the date screen only when the tourist button was pressed and the stored start date is
	 * empty. If an earlier run already saved a start date, the user is not asked again.
	 */
	private void openTouristDateIfNeeded() {
		String startDate = mPreferences.loadStringPreferences("tourist_with_date_start_date");
		boolean selected = touristSelected;
		if (startDate.equals("") && selected) {
			Intent intent = new Intent(this, TouristWithDateActivity.class);
			startActivity(intent);
		}
	}

	private void scheduleInvitationNotifications() {
		
		// Builds an AlarmHelper on this activity and asks it for the next-day schedule, once per
		// button press.
		AlarmHelper alarmHelper = new AlarmHelper(this);
		alarmHelper.scheduleNextDay();
    	
    }
	
	/**
	 * Runs each time the screen comes to the front, so the title color is reapplied then. The
	 * color and title are set only when an action bar exists and the API level is at least
	 * Honeycomb.
	 */
	@Override
	public void onResume() {
		super.onResume();
		android.support.v7.app.ActionBar ab = getSupportActionBar();
    	ColorsManager colorsManager = new ColorsManager(this);
    	if (ab != null) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			ab.setBackgroundDrawable(new ColorDrawable(colorsManager.getTitleColor()));
    			ab.setTitle(getString(R.string.how_are_you));
    		}
    	}
	}
}
