package com.beldario.appid1443.map_module.easymap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Clears the animating flag once the icon animation ends.
 */
class EasyMapSearchController$6 extends AnimatorListenerAdapter {
    final EasyMapSearchController controller;

    EasyMapSearchController$6(EasyMapSearchController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        controller.animating = false;
    }
}
