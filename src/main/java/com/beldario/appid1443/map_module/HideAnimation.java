/*
 * Slides a CircleSmallView down by lowering its bottom margin over the animation and hides it with
 * GONE on the last frame.
 */
package com.beldario.appid1443.map_module;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

class HideAnimation extends Animation{
	final CircleSmallView circle;
	final int dist1;
	final int dist;
	HideAnimation(CircleSmallView circle,int dist1,int dist){
		this.circle=circle;
		this.dist1=dist1;
		this.dist=dist;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circle.getLayoutParams();
         // The margin runs from dist1 to dist1 - dist; with a start of 200 px and dist of 240 px
         // it is 80 px halfway and -40 px at the end.
         params.bottomMargin = (int)dist1-(int)(dist*interpolatedTime); 
         circle.setLayoutParams(params);
         // GONE is set only when a frame reports a time of exactly 1.0.
         if(Float.compare(interpolatedTime, 1.0f)==0)
        	 circle.setVisibility(View.GONE);
	}

}
