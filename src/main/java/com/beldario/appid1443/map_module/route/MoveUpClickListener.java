package com.beldario.appid1443.map_module.route;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.beldario.appid1443.R;

/**
 * Листенер на клик по кнопке, двигает элемент "Вверх" 
 */
class MoveUpClickListener implements View.OnClickListener{
	final RouteDayAdapter adapter;
	final LinearLayout layout;
	final int position;
	
	MoveUpClickListener(RouteDayAdapter adapter, LinearLayout layout, int position){
		this.adapter = adapter;
		this.layout = layout;
		this.position = position;
	}
	
	@Override
	public void onClick(View arg0) {
		layout.setBackgroundColor(adapter.context.getResources().getColor(R.color.Lavender));
		// double check
		if(position>0){
			// задержка, чтобы элемент не сходу исчез
			Handler handler = new Handler();
			// The move runs one second after the click so the highlight stays visible first. No
			// move happens for the first row.
			handler.postDelayed(new MoveUpTask(this), 1000);
		}
	}
}
