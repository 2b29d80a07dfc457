/*
 * Routes the outcome of a Bing address request back to the activity: a success hands the raw
 * response on with source code 1, while a failure only logs and ends the running address search.
 */
package com.beldario.appid1443.map_module.easymap;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class BingResponseListener implements RequestListener<Response> {

	final EasyMapActivity activity;

	BingResponseListener(EasyMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		Log.d("EasyMapActivity", "Bing Error");
		// Unlike the Yandex listener, a failure skips response handling and closes the search
		// directly.
		activity.addressSearch.onSearchFinished();
	}

	@Override
	public void onRequestSuccess(Response response) {
		Log.d("EasyMapActivity", "Bing OK");
		// source 1 = Bing
		activity.handleAddressResponse(response, 1);
	}

}
