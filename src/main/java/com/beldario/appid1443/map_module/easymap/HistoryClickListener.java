/*
 * Ties one history entry's stored values to a view, so that tapping it hands them to the search's
 * saveHistory.
 */
package com.beldario.appid1443.map_module.easymap;

import android.view.View;

class HistoryClickListener implements View.OnClickListener {

	final EasyMapSearch loader;

	final String name;
	final String address;
	final String serverId;
	final String mapId;
	final String latitude;
	final String longitude;

	HistoryClickListener(EasyMapSearch loader, String name, String address,
						 String serverId, String mapId, String latitude, String longitude) {
		this.loader = loader;
		this.name = name;
		this.address = address;
		this.serverId = serverId;
		this.mapId = mapId;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onClick(View v) {
		// The argument order differs from the constructor's: serverId comes first and mapId last,
		// so keep it in step with the saveHistory signature.
		loader.saveHistory(serverId, name, address, latitude, longitude, mapId);
	}

}
