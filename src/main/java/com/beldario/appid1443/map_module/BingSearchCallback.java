package com.beldario.appid1443.map_module;

import android.util.Log;

import retrofit.client.Response;

/**
 * RoboSpice listener for Bing requests; failures are only logged, and the list is left as it was.
 */
final class BingSearchCallback implements com.octo.android.robospice.e.a.c_2<Response> {

    final AddressSearchFragment fragment;

    BingSearchCallback(AddressSearchFragment addressSearchFragment) {

        fragment = addressSearchFragment;
    }

    @Override
    public void a(com.octo.android.robospice.c.a.e spiceException) {
        Log.d(fragment.TAG, "My Request failed");

    }

    @Override
    public void a(Response mResponse) {

        Log.d(fragment.TAG, "My Request success");
        // A body that cannot be read gives null, and parseBingResponse ignores null.
        if (mResponse != null) {
            String json = fragment.readBody(mResponse);
            fragment.parseBingResponse(json);
        }

    }
}
