/*
 * Dialog button handler for cancelling removal of a route point; it only dismisses and leaves the
 * database and list untouched.
 */
package com.beldario.appid1443.map_module.route;

import android.content.DialogInterface;

/**
 * Отмена удаления с маршрута
 */
class DeleteCancelListener implements DialogInterface.OnClickListener{
	final DeleteLongClickListener listener;
	
	DeleteCancelListener(DeleteLongClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		return;
	}
}
