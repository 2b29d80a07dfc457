package com.beldario.appid1443.map_module.easymap;

import android.view.Gravity;
import android.view.View;

/**
 * Toolbar navigation button: the arrow closes an open search, the burger opens the drawer.
 */
class EasyMapSearchController$2 implements View.OnClickListener {
    final EasyMapSearchController controller;

    EasyMapSearchController$2(EasyMapSearchController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        if (!controller.searchClosed) {
            controller.setSearchVisible(false);
        } else {
            controller.activity.mDrawer.openDrawer(Gravity.START);
        }
    }
}
