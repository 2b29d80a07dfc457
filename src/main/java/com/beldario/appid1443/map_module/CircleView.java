/*
 * A round badge that shows an icon and a text value on a colored circle, laid out as a
 * LinearLayout. XML attributes set the icon, the circle color and the text color, and the
 * background is a state list that turns light blue while pressed. Text changes can come with
 * rotation animations, and startVibrate plays the vibrate animation. Every animation runs on
 * circleContainer, so that child must be set before any of these calls.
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
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;

public class CircleView extends LinearLayout {
	ImageView icon;
	TextView text;
	RelativeLayout circleContainer;
	Context context=null;

	protected CircleView() {
		super(null);
	}

	private void startRotate180() {
		Animation a = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_180);
		circleContainer.startAnimation(a);
	}

	private void startRotate360() {
		Animation a = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_360);
		circleContainer.startAnimation(a);
	}

	// Задаем аттрибуты
	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// Indices 0, 1 and 2 are the icon, the circle color (default Color.BLUE) and the text
			// color (default Color.WHITE).
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircleView, 0, 0);
			setIcon(a.getDrawable(0));
			setCircleBackGround(a.getColor(1, Color.BLUE));
			setCircleTextColor(a.getColor(2, Color.WHITE));
			a.recycle();
		}
	}

	// запускает виброанмацию
	public void startVibrate() {
		Animation a = AnimationUtils.loadAnimation(context, R.anim.vibrate);
		circleContainer.startAnimation(a);
	}

	// задает цвет круга
	@SuppressWarnings("deprecation")
	public void setCircleBackGround(final int color) {

		// This is the same two-state background as the small circle: the given color for the
		// normal state, and LightBlue added first for the pressed state so that it wins over
		// WILD_CARD.
		GradientDrawable def = (GradientDrawable) context.getResources()
				.getDrawable(R.drawable.circle);
		if (def != null) {
			def.setColor(color);
			GradientDrawable press = (GradientDrawable) def.getConstantState()
					.newDrawable();
			press.setColor(context.getResources().getColor(R.color.LightBlue));

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, press);
			states.addState(StateSet.WILD_CARD, def);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				circleContainer.setBackground(states);
			} else {
				circleContainer.setBackgroundDrawable(states);
			}
		}

	}

	// Задает значение текста
	public void setCircleText(String t) {
		text.setText(t);
	}

	// Задает цвет текста
	public void setCircleTextColor(int color) {
		text.setTextColor(color);
	}

	// Задает значение текста с анимацией
	public void setCircleTextWithAnimate(String t) {
		// startAnimation replaces any animation already set on the view, so the 360-degree
		// rotation is the one that runs; the text changes at once.
		startRotate180();
		text.setText(t);
		startRotate360();
	}

	// задает иконку
	public void setIcon(Drawable icon) {
		this.icon.setImageDrawable(icon);
	}

}
