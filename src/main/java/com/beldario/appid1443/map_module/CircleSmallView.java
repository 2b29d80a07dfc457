/*
 * A small round button, an icon on a colored circle, that slides up or down by changing its own
 * bottom margin inside a RelativeLayout parent. setAttrs reads the icon and circle color from XML
 * attributes. setCircleBackGround builds a two-state background that shows light blue while
 * pressed. showCircleWithAnimate and hideCircleWithAnimate each start a 500 ms animation that
 * moves the view 80 dp from its current margin, and the hide animation sets the view GONE on its
 * last frame.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;

public class CircleSmallView extends RelativeLayout{
	ImageView icon;
	RelativeLayout circleContainer;
	Context context=null;
	protected CircleSmallView(){
		super(null);
	}
	private void setAttrs(AttributeSet attrs){
		  if (attrs != null) 
		  {
		      // Index 0 is read as the icon drawable and index 1 as the circle color, with
		      // Color.BLUE when unset; the TypedArray is recycled once both values are taken.
		      TypedArray a=getContext().obtainStyledAttributes(attrs, R.styleable.CircleSmallView, 0, 0);
		      setIcon(a.getDrawable(0));
		      setCircleBackGround( a.getColor(1, Color.BLUE));
		      a.recycle();
		  }
	}

	//показать санимайцией этот круг
	public void showCircleWithAnimate(){
		Log.d("CircleSmallView","showCircleWithAnimate");
		this.setVisibility(VISIBLE);
		// The travel of 80 dp is converted to pixels, and the current bottom margin is the start
		// point, so the parent must supply RelativeLayout layout params for the cast to succeed.
		int dist=(int)Helper.dipToPixels(context, 80);
		int dist1=((LayoutParams)getLayoutParams()).bottomMargin;
		ShowAnimation anim=new ShowAnimation(this,dist1,dist);
		anim.setDuration(500);
		circleContainer.startAnimation(anim);
	}
	//убрать санимайцией этот круг
	public void hideCircleWithAnimate(){
		Log.d("CircleSmallView","showCircleWithAnimate");
		// The view is made visible first so the slide-down is drawn; HideAnimation switches it to
		// GONE at the end.
		this.setVisibility(VISIBLE);
		int dist=(int)Helper.dipToPixels(context, 80);
		int dist1=((LayoutParams)getLayoutParams()).bottomMargin;
		HideAnimation anim=new HideAnimation(this,dist1,dist);
		anim.setDuration(500);
		circleContainer.startAnimation(anim);
	}
	//задает цвет круга
	@SuppressWarnings("deprecation")
	public void setCircleBackGround(final int color){
		// The circle resource must be a GradientDrawable for this cast; a second drawable made
		// from its constant state gets the LightBlue color for the pressed state.
		GradientDrawable def = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle);
	    if( def != null ) {
	        def.setColor(color);
	        GradientDrawable press = (GradientDrawable) def.getConstantState().newDrawable();
	        press.setColor(context.getResources().getColor(R.color.LightBlue));

	        StateListDrawable states = new StateListDrawable();
	        // A StateListDrawable uses the first entry that matches, so the pressed entry goes
	        // before WILD_CARD, which matches every state.
	        states.addState(new int[] { android.R.attr.state_pressed }, press);
	        states.addState(StateSet.WILD_CARD, def);
	        // setBackground exists from API 16; older versions use the deprecated
	        // setBackgroundDrawable.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	circleContainer.setBackground(states);
	        } else {
	        	circleContainer.setBackgroundDrawable(states);
	        }
	    }
	    
	}

	public void setIcon(Drawable icon) {
		this.icon.setImageDrawable(icon);
	}
}
