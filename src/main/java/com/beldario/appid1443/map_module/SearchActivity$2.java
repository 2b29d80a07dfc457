package com.beldario.appid1443.map_module;

import android.view.View;

/**
 * Address tab click handler; it does nothing if this tab is already active.
 */
class SearchActivity$2 implements View.OnClickListener {
    final SearchActivity activity;

    SearchActivity$2(SearchActivity searchactivity) {
        activity = searchactivity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.currentTab.equals("address")) {
            activity.currentTab = "address";
            activity.replaceFragment();
        }
    }
}
