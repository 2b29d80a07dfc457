package com.beldario.appid1443.map_module.easymap;

import android.view.View;

import com.beldario.appid1443.R;

/**
 * Posted when the search closes: empties and hides the search field and brings the search action
 * back to the toolbar.
 */
class EasyMapSearchController$4 implements Runnable {
    final EasyMapSearchController controller;

    EasyMapSearchController$4(EasyMapSearchController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.searchView.setText("");
        controller.searchContainer.setVisibility(View.GONE);
        controller.activity.optionsMenu.findItem(R.id.action_bar_search).setVisible(true);
    }
}
