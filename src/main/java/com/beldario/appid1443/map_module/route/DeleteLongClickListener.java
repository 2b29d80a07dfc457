/*
 * Long-press handler on a route row. It opens a yes/no dialog, and the confirm button removes the
 * point at the stored position. Both buttons get this listener so they can reach the adapter and
 * the position.
 */
package com.beldario.appid1443.map_module.route;

import android.app.AlertDialog;
import android.view.View;

import com.beldario.appid1443.R;

/**
 * Листенер на долгий клик, удаляет элемент с маршрута
 */
class DeleteLongClickListener implements View.OnLongClickListener{
	final RouteDayAdapter adapter;
	final int position;
	
	DeleteLongClickListener(RouteDayAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public boolean onLongClick(View arg0) {
		// Диалог
		AlertDialog.Builder alert = new AlertDialog.Builder(adapter.context);
		alert.setMessage(adapter.context.getString(R.string.default_delete) + "?");
		alert.setPositiveButton(adapter.context.getString(R.string.default_ok), new DeleteConfirmListener(this));
		alert.setNegativeButton(adapter.context.getString(R.string.default_cancel), new DeleteCancelListener(this));
		alert.show();
		
		// Returning true consumes the long press, so the row's ordinary click, which opens the
		// contact, does not also fire.
		return true;
	}
}
