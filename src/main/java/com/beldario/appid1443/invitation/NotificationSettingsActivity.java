/*
 * Asks which invitation categories the user wants notifications for, stores the choices as boolean
 * preferences and schedules notifications. Until is_invitation_set is true the form is shown;
 * after that, a launch without from_settings goes straight to the map. The Next button saves the
 * checkboxes and switch, asks AlarmHelper for the next day's alarm, then either finishes back to
 * settings or opens EasyMapActivity. loadSettings and saveSettings use the same keys, so the form
 * reopens with the last saved choices.
 */
package com.beldario.appid1443.invitation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.notifications.AlarmHelper;

public class NotificationSettingsActivity extends AppCompatActivity {
    final String logTag = "NotificationSettingsActivity";
    /**
     * Set from the from_settings extra. It decides whether Next returns by finishing or opens the
     * map, and whether an already configured user sees the form at all.
     */
    boolean fromSettings = false;
    /**
     * Stays null below Honeycomb, where it is never created, so every use checks for null first.
     */
    Switch invitationSwitch;
    CheckBox carsCheckBox, eventsCheckBox, medicineCheckBox, travelsCheckBox, financeCheckBox, animalsCheckBox;
    CheckBox cinemaCheckBox, tourismCheckBox, clothesCheckBox, foodCheckBox, beautyCheckBox;
    MyPreferencesManager preferences;

    /**
     * Fills the form only after a first save has set is_invitation_set. Before that the checkboxes
     * keep their layout defaults and the switch stays on.
     */
    private void loadSettings() {
        boolean isSet = preferences.loadBooleanPreferences("is_invitation_set");
        if (isSet) {
            carsCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_cars"));
            eventsCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_events"));
            medicineCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_medicine"));
            travelsCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_travels"));
            financeCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_finance"));
            animalsCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_animals"));
            cinemaCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_cinema"));
            tourismCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_tourism"));
            clothesCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_clothes"));
            foodCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_food"));
            beautyCheckBox.setChecked(preferences.loadBooleanPreferences("invitation_beauty"));
            // Changing the switch value here fires its listener, which also shows or hides the
            // category list.
            if (invitationSwitch != null) invitationSwitch.setChecked(preferences.loadBooleanPreferences("invitation_switch"));
        }
    }

    /**
     * Each Next tap asks AlarmHelper to schedule the next day's alarm.
     */
    final void scheduleNotifications() {
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.scheduleNextDay();
    }

    /**
     * Writes each checkbox under its invitation_ key, and the switch when it exists.
     * is_invitation_set is written last, which makes onCreate skip the form on later normal
     * launches.
     */
    final void saveSettings() {
        preferences.saveBooleanPreferences("invitation_cars", carsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_events", eventsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_medicine", medicineCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_travels", travelsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_finance", financeCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_animals", animalsCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_cinema", cinemaCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_tourism", tourismCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_clothes", clothesCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_food", foodCheckBox.isChecked());
        preferences.saveBooleanPreferences("invitation_beauty", beautyCheckBox.isChecked());
        if (invitationSwitch != null) preferences.saveBooleanPreferences("invitation_switch", invitationSwitch.isChecked());
        preferences.saveBooleanPreferences("is_invitation_set", true);
    }

    /**
     * From settings, finish returns to the caller. Otherwise the map opens with map_trigger set to
     * "online_map".
     */
    final void finishOrOpenMap() {
        if (fromSettings) {
            finish();
        } else {
            Intent intent = new Intent(this, EasyMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        // Defaults to false, so a launch without the extra follows the first-run flow.
        fromSettings = getIntent().getBooleanExtra("from_settings", false);
        boolean invitationIsSet = preferences.loadBooleanPreferences("is_invitation_set");
        // Already configured and not opened from settings: open the map and close this screen
        // without inflating the layout.
        if (invitationIsSet && !fromSettings) {
            finishOrOpenMap();
            finish();
        } else {
            setContentView(R.layout.invitation_notification);

            // Next button
            Button next = (Button) findViewById(R.id.invitation_next_button);
            // The button takes the same title color that onResume gives the action bar.
            next.setBackgroundColor((new ColorsManager(this)).getTitleColor());
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSettings();
                    scheduleNotifications();
                    finishOrOpenMap();
                }
            });

            final LinearLayout categoriesLayout = (LinearLayout) findViewById(R.id.invitation_notification_checkboxes);
            // The switch is built only on Honeycomb and up. On older versions there is no switch,
            // and the category list keeps its layout visibility.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                LinearLayout invitationForLayout = (LinearLayout) findViewById(R.id.invitation_for_switch);
                invitationSwitch = new Switch(this);
                // Checked before the listener is attached, so the Yes/No label and category
                // visibility are first set only when the value changes.
                invitationSwitch.setChecked(true);
                invitationForLayout.addView(invitationSwitch);
                invitationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isOn) {
                        if (isOn) {
                            invitationSwitch.setText(getString(R.string.default_yes));
                            categoriesLayout.setVisibility(View.VISIBLE);
                        } else {
                            invitationSwitch.setText(getString(R.string.default_no));
                            categoriesLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            carsCheckBox = (CheckBox) findViewById(R.id.invitation_cars);
            eventsCheckBox = (CheckBox) findViewById(R.id.invitation_events);
            medicineCheckBox = (CheckBox) findViewById(R.id.invitation_medicine);
            travelsCheckBox = (CheckBox) findViewById(R.id.invitation_travels);
            financeCheckBox = (CheckBox) findViewById(R.id.invitation_finance);
            animalsCheckBox = (CheckBox) findViewById(R.id.invitation_animals);
            cinemaCheckBox = (CheckBox) findViewById(R.id.invitation_cinema);
            tourismCheckBox = (CheckBox) findViewById(R.id.invitation_tourism);
            clothesCheckBox = (CheckBox) findViewById(R.id.invitation_clothes);
            foodCheckBox = (CheckBox) findViewById(R.id.invitation_food);
            beautyCheckBox = (CheckBox) findViewById(R.id.invitation_beauty);

            // Must run after the checkboxes and the switch exist, because it writes to them.
            loadSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        ColorsManager colors = new ColorsManager(this);
        // Recolors the action bar with the title color on each resume, on Honeycomb and up only.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable(new ColorDrawable(colors.getTitleColor()));
        }
    }
}
