/*
 * Row click handler that opens the contact page for a route point, passing the point's id and
 * map_id from its row map as extras.
 */
package com.beldario.appid1443.map_module.route;

import android.content.Intent;
import android.view.View;

import com.beldario.appid1443.map_module.contact_page.RouteContactActivity;

import java.util.HashMap;

/**
 * Листенер на клик, вызывает активность с контактом
 */
class RouteContactClickListener implements View.OnClickListener{
	final RouteDayAdapter adapter;
	final HashMap map;
	
	RouteContactClickListener(RouteDayAdapter adapter, HashMap map){
		this.adapter = adapter; 
		this.map = map;
	}
	@Override
	public void onClick(View arg0) {
		// переход на контакт
		Intent intent = new Intent(adapter.context, RouteContactActivity.class);
		// The id is stored as a string and sent as an Integer extra. A missing id or one that is
		// not numeric throws here.
		intent.putExtra("id", Integer.valueOf((String)map.get("id")));
		intent.putExtra("map_id", (String)map.get("map_id"));
		adapter.context.startActivity(intent);
	}
}
