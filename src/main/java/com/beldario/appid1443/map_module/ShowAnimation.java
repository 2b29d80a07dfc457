/*
 * Slides a CircleSmallView up by raising its bottom margin from its start value by dist over the
 * animation.
 */
package com.beldario.appid1443.map_module;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

class ShowAnimation extends Animation{
	final CircleSmallView circle;
	final int dist1;
	final int dist;
	ShowAnimation(CircleSmallView circle,int dist1,int dist){
		this.circle=circle;
		this.dist1=dist1;
		this.dist=dist;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circle.getLayoutParams();
         // For example, with a start of 0 and dist of 240 px, the margin is 120 px at half time
         // and 240 px at the end; the view stays visible.
         params.bottomMargin = (int)dist1+(int)(dist*interpolatedTime); 
         circle.setLayoutParams(params);
	}

}
