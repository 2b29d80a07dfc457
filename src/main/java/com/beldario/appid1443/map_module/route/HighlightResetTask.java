/*
 * Delayed runnable that puts the clickable block background back on a route row, ending the
 * Lavender highlight that getView sets on a newly moved row.
 */
package com.beldario.appid1443.map_module.route;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.LinearLayout;

import com.beldario.appid1443.R;

/**
 * Отложенная задача на убирание подсветки у пункта маршрута
 */
class HighlightResetTask implements Runnable {
	final RouteDayAdapter adapter;
	final LinearLayout layout;
	
	HighlightResetTask(RouteDayAdapter adapter, LinearLayout layout){
		this.adapter = adapter;
		this.layout = layout;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void run() {
		// setBackground exists only from API 16 (Jelly Bean). Older devices need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			layout.setBackground(adapter.context.getResources().getDrawable(R.drawable.background_block_clickable));
		} else {
			layout.setBackgroundDrawable(adapter.context.getResources().getDrawable(R.drawable.background_block_clickable));
		}
	}
}
