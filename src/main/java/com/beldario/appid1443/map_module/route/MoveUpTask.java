/*
 * Delayed step of moving a route point one place up. It swaps the point's id with the previous id,
 * saves the order and redraws, highlighting the moved row. It has no bounds check of its own;
 * MoveUpClickListener posts it only when position > 0.
 */
package com.beldario.appid1443.map_module.route;

import android.util.Log;

/**
 * Отложенная задача на перемещение наверх
 */
class MoveUpTask implements Runnable {
	final MoveUpClickListener listener;
	
	MoveUpTask(MoveUpClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.adapter.highlightOrder = listener.position-1;
		Log.d(listener.adapter.logTag, "orderChanged= " + listener.adapter.highlightOrder);
		Log.d(listener.adapter.logTag, "currentOrder= " + listener.position);
		// загружаем айдишники 
		listener.adapter.loadIds();		
		Log.d(listener.adapter.logTag, "stack.length= " + listener.adapter.ids.length);
		// Swap ids
		String temp = listener.adapter.ids[listener.position-1];
		listener.adapter.ids[listener.position-1] = listener.adapter.ids[listener.position];
		listener.adapter.ids[listener.position] = temp;
		listener.adapter.saveOrder();
		((RouteMapActivity)listener.adapter.context).toggleSortType();
	}
}
