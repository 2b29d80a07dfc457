package com.beldario.appid1443.map_module.easymap;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted after the search field takes focus: shows the keyboard for it.
 */
class EasyMapSearchController$3 implements Runnable {
    final EasyMapSearchController controller;

    EasyMapSearchController$3(EasyMapSearchController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ((InputMethodManager) controller.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(controller.searchView, InputMethodManager.SHOW_IMPLICIT);
    }
}
