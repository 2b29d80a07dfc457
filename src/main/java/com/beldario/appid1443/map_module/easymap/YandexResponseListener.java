/*
 * Routes the outcome of a Yandex address request to the activity with source code 0. A failure is
 * passed on as a null response, so the activity's handling runs in both cases, unlike with the
 * Bing listener.
 */
package com.beldario.appid1443.map_module.easymap;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class YandexResponseListener implements RequestListener<Response> {

	final EasyMapActivity activity;

	YandexResponseListener(EasyMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		// source 0 = Yandex; a null response yields no parsed addresses
		activity.handleAddressResponse(null, 0);
	}

	@Override
	public void onRequestSuccess(Response response) {
		activity.handleAddressResponse(response, 0);
	}

}
