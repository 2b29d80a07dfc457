/*
 * Receives the result of the main JSON network request and routes both outcomes into
 * MainJsonHelper. Success extracts the JSON from the response, stops further requests, then parses
 * it.
 */
package com.beldario.appid1443.start;

import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class StartRequestListener implements RequestListener<Response> {
    final StartActivity activity;

    StartRequestListener(StartActivity startActivity) {
        this.activity = startActivity;
    }

    @Override
    public final void onRequestFailure(SpiceException spiceException) {
        Log.d("StartActivity", "My Request failed");
        activity.analytics.send(MapBuilder.createEvent("start", "main json", "finish download failed", null).build());
        // On failure, whatever loadMainJson returns (cached file, bundled asset or null) goes to
        // parseMainJson, which routes null to checkDatabase.
        activity.statusController.parseMainJson(activity.statusController.loadMainJson());

    }

    @Override
    public final void onRequestSuccess(Response json) {
        Log.d("StartActivity", "My Request success");
        activity.analytics.send(MapBuilder.createEvent("start", "main json", "finish download success", null).build());

        Object object = activity.loadMainJson(json);
        activity.stopRequests();

        activity.statusController.parseMainJson(object);
    }


}
