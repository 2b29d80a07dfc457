package com.beldario.appid1443.map_module;

import android.view.View;

/**
 * Coordinates tab click handler; it does nothing if this tab is already active.
 */
class SearchActivity$3 implements View.OnClickListener {
    final SearchActivity activity;

    SearchActivity$3(SearchActivity searchactivity) {
        activity = searchactivity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.currentTab.equals("coordinates")) {
            activity.currentTab = "coordinates";
            activity.replaceFragment();
        }
    }
}
