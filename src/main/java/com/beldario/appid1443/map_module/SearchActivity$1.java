package com.beldario.appid1443.map_module;

import android.util.Log;
import android.view.View;

/**
 * POI tab click handler.
 */
class SearchActivity$1 implements View.OnClickListener {
    final SearchActivity activity;

    SearchActivity$1(SearchActivity searchactivity) {
        activity = searchactivity;
    }

    @Override
    public void onClick(View view) {
        Log.d("SearchActivity", "showList= " + activity.currentTab);
        // Clicking the tab that is already active does not rebuild its fragment.
        if (!activity.currentTab.equals("POI")) {
            activity.currentTab = "POI";
            activity.replaceFragment();
        }
    }
}
