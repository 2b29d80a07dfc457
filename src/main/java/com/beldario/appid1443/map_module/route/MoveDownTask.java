/*
 * Delayed step of moving a route point one place down. It swaps the point's id with the next id,
 * saves the new my_order values and redraws. It also marks the new index so getView highlights the
 * moved row.
 */
package com.beldario.appid1443.map_module.route;

import android.annotation.SuppressLint;
import android.os.Build;

import com.beldario.appid1443.R;

/**
 * Отложенная задача на перемещение вниз
 */
class MoveDownTask implements Runnable {
	final MoveDownClickListener listener;
	
	MoveDownTask(MoveDownClickListener listener){
		this.listener = listener;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void run() {
		// double check
		if(listener.position+1<listener.adapter.ids.length){
			// Возвращаем фон, чтобы лейаут маркера не остался залитым
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				listener.layout.setBackground(listener.adapter.context.getResources().getDrawable(R.drawable.background_block_clickable));
			} else {
				listener.layout.setBackgroundDrawable(listener.adapter.context.getResources().getDrawable(R.drawable.background_block_clickable));
			}
			// изменяем цвет нового текущего
			listener.adapter.highlightOrder = listener.position+1;
			// Rebuilds ids from the current items before swapping, so the swap works on the list
			// as currently shown.
			listener.adapter.loadIds();
			// Swap ids
			String temp = listener.adapter.ids[listener.position+1];
			// Example: position 2 swaps ids[2] and ids[3]. saveOrder then stores my_order 2 for
			// the former third id and 3 for the moved one.
			listener.adapter.ids[listener.position+1] = listener.adapter.ids[listener.position];
			listener.adapter.ids[listener.position] = temp;
			
			listener.adapter.saveOrder();
			((RouteMapActivity)listener.adapter.context).toggleSortType();
		}
	}
}
