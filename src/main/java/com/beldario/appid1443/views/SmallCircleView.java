/*
 * An ImageView that behaves like BigCircleView. Each constructor also keeps its Context through
 * setContext, and setPressedBackground gives the view a background that switches between a tinted
 * circle and the pressed circle.
 */
package com.beldario.appid1443.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid1443.R;

public class SmallCircleView extends ImageView {

	final String tag = "SmallCircleView";

	/**
	 * Set by every constructor through setContext.
	 */
	Context context;

	public SmallCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public SmallCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public SmallCircleView(Context context) {
		super(context);
		setContext(context);
	}

	public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

    /**
     * The given color applies only to the normal state; the pressed circle keeps whatever color
     * its resource defines.
     */
    public void setPressedBackground(int color) {
        GradientDrawable circle = (GradientDrawable) getResources()
                .getDrawable(R.drawable.circle);
        if (circle != null) {
            circle.setColor(color);
            GradientDrawable pressedCircle = (GradientDrawable) getResources()
                    .getDrawable(R.drawable.circle_pressed);
            StateListDrawable sld = new StateListDrawable();
            // Added before the wildcard entry because the first matching state wins, and WILD_CARD
            // matches every state.
            sld.addState(new int[] { android.R.attr.state_pressed },
                    pressedCircle);
            sld.addState(StateSet.WILD_CARD, circle);

            // API 16 and up use setBackground, and earlier versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(sld);
            } else {
                setBackgroundDrawable(sld);
            }
        }
    }

}
