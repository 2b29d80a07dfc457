/*
 * Receives the RoboSpice outcome of the Yandex address request. On success it reads the body with
 * the network Helper and passes the text to parseYandexResponse; a failure is only logged.
 */
package com.beldario.appid1443.map_module;

import android.util.Log;

import com.beldario.appid1443.network.Helper;

import java.io.IOException;

import retrofit.client.Response;

final class YandexSearchCallback implements com.octo.android.robospice.request.listener.RequestListener<Response> {

    final AddressSearchFragment fragment;

    YandexSearchCallback(AddressSearchFragment addressSearchFragment) {

        fragment = addressSearchFragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
        Log.d(fragment.TAG, "My Request failed");

    }

    @Override
    public void onRequestSuccess(Response mResponse) {

        Log.d(fragment.TAG, "My Request success");

        String json;
        // A null body, or an IOException while reading it, ends the callback without touching the
        // fragment's results.
        try {

            Helper helper = new Helper();
            json = helper.getMyBodyString(mResponse);

            if (json == null) {
                return;
            }
        } catch (IOException exc) {
            return;
        }

        fragment.parseYandexResponse(json);

    }
}
