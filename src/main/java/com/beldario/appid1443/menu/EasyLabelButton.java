/*
 * Builds a rounded, colored label with centered white text of a given size. It uses the same
 * pressed, focused and default backgrounds as EasyButton but sets no click action.
 */
package com.beldario.appid1443.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.RoundedDrawble;

@SuppressWarnings("deprecation")
public class EasyLabelButton extends RelativeLayout {
	final String tag = "EasyButton";

	public EasyLabelButton(Context context,final String labelText, int buttonColor,int textSize) {
		super(context);
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, new RoundedDrawble(Helper.dipToPixels(context, 10),
				Color.GRAY));
		sd.addState(new int[] { android.R.attr.state_focused }, new RoundedDrawble(Helper.dipToPixels(context, 10),
				Color.GRAY));
		// The empty state set matches every state, so it is added last so that the gray pressed
		// and focused entries are checked first.
		sd.addState(new int[] {}, new RoundedDrawble(Helper.dipToPixels(context, 7), buttonColor));
		setBackgroundDrawable(sd);
		TextView text = new TextView(context);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		text.setText(labelText);
		text.setTextSize(textSize);
		text.setTextColor(Color.WHITE);
		this.addView(text, rlParams);
	}
}
