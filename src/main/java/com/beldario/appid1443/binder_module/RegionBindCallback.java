/*
 * Receives the result of a RoboSpice request and hands it back to RegionBindActivity, hiding the
 * activity's progress bar first in both cases. A failure falls back to showSavedRegions. A success
 * parses the response and passes the parsed root to onRegionsLoaded.
 */
package com.beldario.appid1443.binder_module;

import android.util.Log;
import android.view.View;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class RegionBindCallback implements RequestListener<Response> {
    final    RegionBindActivity  activity;
    RegionBindCallback(RegionBindActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onRequestFailure(SpiceException spiceException) {

        activity.progressBar.setVisibility(View.GONE);

        Log.d("RegionBindActivity", "My Request failed");
        activity.showSavedRegions();
    }

    @Override
    public void onRequestSuccess(Response response) {
        Log.d("RegionBindActivity", "My Request success");
        activity.progressBar.setVisibility(View.GONE);

        Object root = activity.parseResponse(response);
        activity.onRegionsLoaded(root);

    }


}
