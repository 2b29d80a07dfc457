package com.beldario.appid1443.map_module.easymap;

import android.animation.ValueAnimator;
import android.support.v7.app.ActionBarDrawerToggle;

/**
 * Feeds each animated offset to the drawer toggle, which draws the icon between burger (0) and
 * arrow (1).
 */
class EasyMapSearchController$5 implements ValueAnimator.AnimatorUpdateListener {
    final EasyMapSearchController controller;
    final ActionBarDrawerToggle toggle;

    EasyMapSearchController$5(EasyMapSearchController controller, ActionBarDrawerToggle toggle) {
        this.controller = controller;
        this.toggle = toggle;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        toggle.onDrawerSlide(null, (Float) animation.getAnimatedValue());
    }
}
