package com.beldario.appid1443.map_module;

import android.widget.CompoundButton;

import com.beldario.appid1443.R;

/**
 * Check listener for the car radio; it mirrors RoutingActivity$1.
 */
class RoutingActivity$2 implements CompoundButton.OnCheckedChangeListener {
    final RoutingActivity activity;

    RoutingActivity$2(RoutingActivity routingactivity) {
        activity = routingactivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        // Ignores uncheck events, which stops the two listeners from toggling each other back and
        // forth.
        if (compoundbutton.isChecked()) {
            activity.footRadio.setChecked(false);
            activity.routeManager.carMode = true;
            activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
            activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
        }
    }
}
