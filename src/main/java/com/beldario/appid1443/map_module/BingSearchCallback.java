/*
 * Receives the RoboSpice outcome of the Bing address request. On success, readBody turns the body
 * into text and parseBingResponse receives it; a failure is only logged, which leaves the
 * fragment's results unchanged.
 */
package com.beldario.appid1443.map_module;

import android.util.Log;

import retrofit.client.Response;

final class BingSearchCallback implements com.octo.android.robospice.request.listener.RequestListener<Response> {

    final AddressSearchFragment fragment;

    BingSearchCallback(AddressSearchFragment addressSearchFragment) {

        fragment = addressSearchFragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
        Log.d(fragment.TAG, "My Request failed");

    }

    @Override
    public void onRequestSuccess(Response mResponse) {

        Log.d(fragment.TAG, "My Request success");
        // A null body from readBody is ignored by parseBingResponse.
        if (mResponse != null) {
            String json = fragment.readBody(mResponse);
            fragment.parseBingResponse(json);
        }

    }
}
