/*
 * Handles confirmation of removing a route point. It deletes the point's row, drops its id from
 * the adapter's id array, rewrites my_order for the remaining ids and redraws the list. The stored
 * position is the row's my_order value, used directly as an index into ids.
 */
package com.beldario.appid1443.map_module.route;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Подтверждение удаления с маршрута
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener{
	final DeleteLongClickListener listener;
	
	DeleteConfirmListener(DeleteLongClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		// загружаем айдишники, если их еще нет
		if (listener.adapter.ids == null || listener.adapter.ids.length == 0){
			// This keeps the index below safe when ids was never filled or was emptied.
			listener.adapter.loadIds();
		}
		// удаляем из базы
		listener.adapter.deleteById(listener.adapter.ids[listener.position]);
		
		// удаляем из массива
		String[] deletedIds = new String[listener.adapter.ids.length-1];
		// This copies every id except the deleted one. Example: ids {"7","3","9"} with position 1
		// gives {"7","9"}.
		int deletedCounter = 0;
		for(int i=0;i<listener.adapter.ids.length; i++){
			String value = listener.adapter.ids[i];
			Log.d(listener.adapter.logTag, "i= " + i);
			Log.d(listener.adapter.logTag, "value= " + value);
			
			if (!value.equals(listener.adapter.ids[listener.position])) {
				Log.d(listener.adapter.logTag, "new i= " + i);
				Log.d(listener.adapter.logTag, "new value= " + value);
				deletedIds[deletedCounter] = value;
				deletedCounter++;
			}
		}
		
		// The shortened array must be in place before saveOrder, so the survivors get my_order
		// 0..n-1 with no gap.
		listener.adapter.ids = deletedIds;
		
		// чтобы пересортировать
		listener.adapter.saveOrder();
		// чтобы перезагрузить
		listener.adapter.loadIds();
		((RouteMapActivity)listener.adapter.context).toggleSortType();
	}
}
