/*
 * Builds the basket button for the menu bar: a progress bar, a rounded basket icon tinted with the
 * title color, and a counter showing how many rows the orders table holds. The counter and
 * progress bar are static, so the static refreshCount can update the counter from anywhere.
 * Tapping the button hands the context and the target "busket" to IntentChooser.
 */
package com.beldario.appid1443.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

public class BasketButton extends RelativeLayout {
	/**
	 * Static and reassigned by each constructor call, so refreshCount always updates the counter
	 * of the most recently built button.
	 */
	static TextView counterView;
	static ProgressBar progressBar;

	public BasketButton(final Context context) {
		super(context);
		int padding = (int) Helper.dipToPixels(context, 5);
		setPadding(padding, padding, padding, padding);
		progressBar = new ProgressBar(context);
		int width = (int) Helper.dipToPixels(context, 50);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// A fixed id is set so that the icon can be placed RIGHT_OF the progress bar.
		progressBar.setId(641);
		// The value 4 is View.INVISIBLE: the bar stays hidden but still takes up its space in the
		// layout.
		progressBar.setVisibility(4);
		addView(progressBar, lp2);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.busket);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		lp2 = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		lp2.addRule(RelativeLayout.RIGHT_OF, progressBar.getId());
		addView(icon, lp2);
		int iPadding5 = (int) Helper.dipToPixels(context, 14);
		int iPadding = (int) Helper.dipToPixels(context, 10);
		icon.setPadding(iPadding5, iPadding, iPadding5, iPadding);
		// The array gives eight values, an x and a y radius for each of the four corners, and the
		// null inset and inner radii make a solid rounded rectangle.
		float radiuses = Helper.dipToPixels(context, 10);
		// float [] outerRadius, RectF inset,float [] innerRadius
		RoundRectShape rr = new RoundRectShape(new float[] { radiuses, radiuses, radiuses, radiuses, radiuses, radiuses,
				radiuses, radiuses }, null, null);
		ShapeDrawable sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(new ColorsManager(context).getTitleColor());
		icon.setBackgroundDrawable(sd);
		counterView = new TextView(context);
		// This placeholder is replaced at once by refreshCount below.
		counterView.setText("15");
		counterView.setTextSize(10);
		iPadding5 = (int) Helper.dipToPixels(context, 11);
		iPadding = (int) Helper.dipToPixels(context, 4);
		counterView.setPadding(0, 0, iPadding5, iPadding);
		counterView.setTextColor(Color.WHITE);
		counterView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		width = (int) Helper.dipToPixels(context, 100);
		lp2 = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		// The counter has no position rules, so it starts at the layout's left edge. Its
		// bottom-right gravity plus padding places the digits near the lower right of its 100dp
		// box.
		addView(counterView, lp2);
		refreshCount(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentChooser(context, "busket", null, "");
			}
		});
	}

	/**
	 * This method set total number of orders in basket to basket button counter
	 * 
	 * @param context
	 *            Parent activity context
	 */
	public static void refreshCount(Context context) {
		// Does nothing until a BasketButton has been built.
		if (counterView != null) {
			Log.d("ActionBarView", "reloadButtonValue");
			Settings settings = new Settings();
			Orders ordersTable = new Orders(context, settings.getDbFileName(context));
			SparseArray<HashMap<String, String>> ordersRaw = ordersTable.select(new String[] { "product_id" });
			// Shows the number of rows returned, one per order row, with no totalling of
			// quantities.
			counterView.setText("" + ordersRaw.size());
		}
	}
}
