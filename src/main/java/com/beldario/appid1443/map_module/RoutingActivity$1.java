package com.beldario.appid1443.map_module;

import android.widget.CompoundButton;

import com.beldario.appid1443.R;

/**
 * Check listener for the foot radio.
 */
class RoutingActivity$1 implements CompoundButton.OnCheckedChangeListener {
    final RoutingActivity activity;

    RoutingActivity$1(RoutingActivity routingactivity) {
        activity = routingactivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        // Acts only on becoming checked, so the setChecked(false) in the other listener does not
        // cause a loop.
        if (compoundbutton.isChecked()) {
            activity.carRadio.setChecked(false);
            activity.routeManager.carMode = false;
            activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
            activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
        }
    }
}
