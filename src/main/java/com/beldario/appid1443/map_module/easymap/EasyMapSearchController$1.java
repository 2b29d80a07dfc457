package com.beldario.appid1443.map_module.easymap;

import android.view.View;

/**
 * Clear button of the search field: empties the typed query.
 */
class EasyMapSearchController$1 implements View.OnClickListener {
    final EasyMapSearchController controller;

    EasyMapSearchController$1(EasyMapSearchController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        controller.searchView.setText("");
    }
}
