/*
 * Moves a LinearLayout down by its own height and moves a ListView down by the same number of
 * pixels, both over 800 ms. It then turns the animated positions into real RelativeLayout margins.
 * A TranslateAnimation only changes where a view is drawn, so each end listener clears its
 * animation and sets margins that hold the new position. Both views need
 * RelativeLayout.LayoutParams for those casts to succeed.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldario.appid1443.helper.Helper;

/**
 * Slides the layout down by its own height and shifts the list by the same amount
 */
public class SlideAnimator {
    //the layout to slide down
    LinearLayout layout;
    //list
    ListView listView;
    //context
    Context context;
    //margin in pix
    int margin;
  //initial layout constructor
    public SlideAnimator(Context context, LinearLayout layout, ListView listView){
        this.layout = layout;
        this.listView = listView;
        this.context = context;
        // 5 dp converted to pixels for the screen density; used as the layout's side and bottom
        // margins and, multiplied by 11, in the list's top offset.
        margin = (int) Helper.dipToPixels(context, 5);


    }
    public void animateSlide(){

        // Y moves from 0 to 1.0 of the view's own height, so the layout ends exactly one height
        // below where it started.
        Animation slideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );

        slideDown.setDuration(800);
        // fillAfter keeps each view at its end position until its listener swaps the animation for
        // margins; without it the view would snap back for a frame first.
        slideDown.setFillAfter(true);
        slideDown.setFillEnabled(true);
        layout.startAnimation(slideDown);

        slideDown.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                layout.clearAnimation();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // The top margin adds the layout height so the resting position matches where the
                // animation ended. Example: margin 10 px and height 200 px gives left 10, top 210,
                // right 10, bottom 10.
                lp.setMargins(margin, margin + layout.getHeight(), margin, margin);
                layout.setLayoutParams(lp);

            }
        });

        // An ABSOLUTE Y delta in pixels equal to the layout height read right now; if the layout
        // has not been measured yet, the height is 0 and the list does not move.
        Animation listUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, layout.getHeight()
        );
        listUp.setDuration(800);
        listUp.setFillAfter(true);
        listUp.setFillEnabled(true);
        listView.startAnimation(listUp);

        listUp.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                listView.clearAnimation();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                // Top margin is eleven margins plus the layout height. Example: margin 10 px and
                // height 200 px gives a top margin of 310 px, with the other sides at 0.
                lp.setMargins(0, (margin * 11) + layout.getHeight(), 0, 0);
                listView.setLayoutParams(lp);

            }
        });


    }

}
