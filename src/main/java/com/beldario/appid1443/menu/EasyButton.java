/*
 * Builds a rounded, colored button with a centered white label. Unless the target is "send", a
 * click passes the context, target, link and label to IntentChooser.
 */
package com.beldario.appid1443.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.RoundedDrawble;

@SuppressWarnings("deprecation")
public class EasyButton extends RelativeLayout {
	final String tag = "EasyButton";

	public EasyButton(final Context context, final String labelText, int buttonColor, final String target,
			final String link) {
		super(context);
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, new RoundedDrawble(Helper.dipToPixels(context, 10),
				Color.GRAY));
		sd.addState(new int[] { android.R.attr.state_focused }, new RoundedDrawble(Helper.dipToPixels(context, 10),
				Color.GRAY));
		// StateListDrawable uses the first entry that matches the state, so this catch-all empty
		// set must come after the pressed and focused entries or it would always win.
		sd.addState(new int[] {}, new RoundedDrawble(Helper.dipToPixels(context, 7), buttonColor));
		setBackgroundDrawable(sd);
		TextView text = new TextView(context);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		text.setText(labelText);
		text.setTextSize(12);
		text.setTextColor(Color.WHITE);
		this.addView(text, rlParams);
		// target must not be null because equals is called on it. A "send" button gets no click
		// listener here.
		if (!target.equals("send")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(tag, "EasyButton");
					new IntentChooser(context, target, link, labelText);
				}
			});
		}
	}
}
