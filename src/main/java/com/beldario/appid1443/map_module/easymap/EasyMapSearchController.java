/*
 * Drives the toolbar search mode of EasyMapActivity. It finds the search field, container, loader
 * and clear button in the activity layout, and setSearchVisible switches between the normal
 * toolbar and the search field. Each switch locks or unlocks the drawer, shows or hides the
 * container and results, moves focus and the keyboard, and calls animateNavIcon to morph the
 * drawer toggle between BURGER and ARROW. searchClosed records which mode is active.
 */
package com.beldario.appid1443.map_module.easymap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1443.R;

import java.lang.reflect.Field;

public class EasyMapSearchController {
    final String logTag = "EasyMapToolbarSearch";
    EasyMapActivity activity;
    Toolbar toolbar;
    EditText searchView;
    LinearLayout searchContainer;
    /**
     * Only animateNavIcon sets this here, just before the animation starts.
     */
    boolean animating;
    ProgressBar searchLoader;
    /**
     * Starts true because initViews hides the search container.
     */
    protected boolean searchClosed = true;

    public EasyMapSearchController(EasyMapActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;

        initViews();
    }

    /**
     * With reinit, the toggle offset runs from start to end over 300 ms: for BURGER start is 1 and
     * end is |1 - 1| = 0, and for ARROW start is 0 and end is 1. Below Honeycomb, which lacks
     * ValueAnimator, nothing happens. Without reinit, BURGER calls toggle.onDrawerClosed and ARROW
     * calls toggle.onDrawerOpened, both with null and without animation.
     */
    private void animateNavIcon(NavIconState state, ActionBarDrawerToggle toggle, boolean reinit) {
        if (reinit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                float start = state == NavIconState.BURGER ? 1.0F : 0.0F;
                float end = Math.abs(start - 1);
                ValueAnimator offsetAnimator = ValueAnimator.ofFloat(start, end);
                offsetAnimator.setDuration(300);
                offsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                offsetAnimator.addUpdateListener(new NavIconOffsetUpdateListener(this, toggle));
                offsetAnimator.addListener(new NavIconAnimationEndListener(this));
                animating = true;
                offsetAnimator.start();
            }
        } else {
            if(state == NavIconState.BURGER) {
                toggle.onDrawerClosed(null);
            } else {
                toggle.onDrawerOpened((View) null);
            }
        }
    }

    /**
     * Called from the constructor, so the activity's content view must already hold these ids. A
     * missing clear button throws when its listener is attached.
     */
    protected void initViews() {
        this.searchView = (EditText) activity.findViewById(R.id.search_view);
        searchContainer = (LinearLayout) activity.findViewById(R.id.search_container);
        searchLoader = (ProgressBar) activity.findViewById(R.id.search_loader);
        ImageView clearButton = (ImageView) activity.findViewById(R.id.search_clear);
        // Use the custom cursor drawable for the search field
        try {
            // The field is private and set by reflection. Any failure is swallowed and the field
            // keeps its existing cursor.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchView, R.drawable.cursor);
        } catch (Exception e) {}
        clearButton.setOnClickListener(new SearchClearClickListener(this));

        searchContainer.setVisibility(View.GONE);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    public void setSearchVisible(boolean visible) {
        if (visible) {
            searchClosed = false;
            // Locking the drawer closed keeps it from being swiped open while search owns the
            // toolbar. The hide branch unlocks it again.
            activity.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // optionsMenu must already exist, or findItem throws.
            MenuItem searchItem = activity.optionsMenu.findItem(R.id.action_bar_search);
            searchItem.setVisible(false);
            searchContainer.setVisibility(View.VISIBLE);
            animateNavIcon(NavIconState.ARROW, activity.supportDelegate, true);
            searchView.requestFocus();
            new Handler().postDelayed(new ShowKeyboardTask(this), 200);
        } else {
            searchClosed = true;
            activity.searchList.removeAllViews();
            activity.searchList.setVisibility(View.GONE);
            activity.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            searchView.postDelayed(new CloseSearchFieldTask(this), 200);
            animateNavIcon(NavIconState.BURGER, activity.supportDelegate, true);
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.
                    getWindowToken(), 0);
        }
    }

    /**
     * Clear button of the search field: empties the typed query.
     */
    static class SearchClearClickListener implements View.OnClickListener {
        final EasyMapSearchController controller;

        SearchClearClickListener(EasyMapSearchController controller) {
            this.controller = controller;
        }

        @Override
        public void onClick(View view) {
            controller.searchView.setText("");
        }
    }

    /**
     * Toolbar navigation button: the arrow closes an open search, the burger opens the drawer.
     */
    static class NavigationClickListener implements View.OnClickListener {
        final EasyMapSearchController controller;

        NavigationClickListener(EasyMapSearchController controller) {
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

    /**
     * Posted after the search field takes focus: shows the keyboard for it.
     */
    static class ShowKeyboardTask implements Runnable {
        final EasyMapSearchController controller;

        ShowKeyboardTask(EasyMapSearchController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            ((InputMethodManager) controller.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(controller.searchView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Posted when the search closes: empties and hides the search field and brings the search action
     * back to the toolbar.
     */
    static class CloseSearchFieldTask implements Runnable {
        final EasyMapSearchController controller;

        CloseSearchFieldTask(EasyMapSearchController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            controller.searchView.setText("");
            controller.searchContainer.setVisibility(View.GONE);
            controller.activity.optionsMenu.findItem(R.id.action_bar_search).setVisible(true);
        }
    }

    /**
     * Feeds each animated offset to the drawer toggle, which draws the icon between burger (0) and
     * arrow (1).
     */
    static class NavIconOffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        final EasyMapSearchController controller;
        final ActionBarDrawerToggle toggle;

        NavIconOffsetUpdateListener(EasyMapSearchController controller, ActionBarDrawerToggle toggle) {
            this.controller = controller;
            this.toggle = toggle;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            toggle.onDrawerSlide(null, (Float) animation.getAnimatedValue());
        }
    }

    /**
     * Clears the animating flag once the icon animation ends.
     */
    static class NavIconAnimationEndListener extends AnimatorListenerAdapter {
        final EasyMapSearchController controller;

        NavIconAnimationEndListener(EasyMapSearchController controller) {
            this.controller = controller;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            controller.animating = false;
        }
    }
}
