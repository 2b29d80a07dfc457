/*
 * Click handler for a row's down arrow. It tints the row Lavender at once, then posts a
 * MoveDownTask that does the actual swap.
 */
package com.beldario.appid1443.map_module.route;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.beldario.appid1443.R;

/**
 * Листенер на клик по кнопке, двигает элемент "Вниз" 
 */
class MoveDownClickListener implements View.OnClickListener{
	final RouteDayAdapter adapter;
	final LinearLayout layout;
	final int position;
	
	MoveDownClickListener(RouteDayAdapter adapter, LinearLayout layout, int position){
		this.adapter = adapter;
		this.layout = layout;
		this.position = position;
	}
	
	@Override
	public void onClick(View arg0) {
		layout.setBackgroundColor(adapter.context.getResources().getColor(R.color.Lavender));
		// задержка, чтобы элемент не сходу исчез
		Handler handler2 = new Handler();
		// The 1000 ms delay keeps the tint visible before the list reloads and the row moves away.
		handler2.postDelayed(new MoveDownTask(this), 1000);
	}
}
