/*
 * Turns a raw geocoder response body into points in the background, appends them to the search's
 * shared point list on the UI thread, and then asks for the list to be saved without a map
 * refresh. The source code selects the parser: 1 means Bing and any other value means Yandex. A
 * null body or an empty parse result yields null, which adds no points but still reaches the save
 * step.
 */
package com.beldario.appid1443.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;

import com.beldario.appid1443.map_module.GeoAddress;
import com.beldario.appid1443.map_module.GeoPoint2;
import com.beldario.appid1443.network.address_search.BingResultParser;
import com.beldario.appid1443.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;

class ParseAddressesTask extends
		AsyncTask<Void, Void, ArrayList<GeoPoint2>> {

	final EasyMapSearch loader;
	final String responseBody;
	final int source;

	ParseAddressesTask(EasyMapSearch loader, String responseBody, int source) {
		this.loader = loader;
		this.responseBody = responseBody;
		this.source = source;
	}

	protected ArrayList<GeoPoint2> parseAddresses(Void... p) {
		ArrayList<GeoPoint2> newPoints = null;
		if (responseBody != null) {
			ArrayList<GeoAddress> addressResults;
			// source 1 = Bing, otherwise Yandex
			if (source == 1) {
				addressResults = new BingResultParser()
						.parseBingAddress(responseBody);
			} else {
				addressResults = new YandexResultParser()
						.parseYandexAddress(responseBody);
			}

			if (addressResults != null && addressResults.size() > 0) {
				newPoints = new ArrayList<GeoPoint2>();
				for (GeoAddress addr : addressResults) {
					GeoPoint2 point = new GeoPoint2();
					Double lat = addr.getLatitude();
					// A zero coordinate is treated as missing and is not set, so the point keeps
					// its default value.
					if (lat != 0) {
						point.setLatitude(lat);
					}
					Double lon = addr.getLongitude();
					if (lon != 0) {
						point.setLongitude(lon);
					}
					// The address also serves as the display name.
					if (addr.getAddress() != null) {
						point.setAddress(addr.getAddress());
						point.setName(addr.getAddress());
					}
					newPoints.add(point);
				}
				// Reverses the parser's order, so results A, B and C are added as C, B and A.
				Collections.reverse(newPoints);
			} else {
				Log.d("EasyMapActivity", "Parser is null");
			}
		}
		return newPoints;
	}

	protected void applyParsedAddresses(ArrayList<GeoPoint2> newPoints) {
		if (newPoints != null) {
			for (GeoPoint2 p : newPoints) {
				loader.points.add(p);
			}
		}
		loader.savePointsToDb(false);
	}

	@Override
	protected ArrayList<GeoPoint2> doInBackground(Void... params) {
		return parseAddresses(params);
	}

	@Override
	protected void onPostExecute(ArrayList<GeoPoint2> result) {
		applyParsedAddresses(result);
	}
}
