package com.beldario.appid1443.binder_module;

import android.util.Log;
import android.view.View;

import retrofit.client.Response;

final class RegionBindCallback implements com.octo.android.robospice.e.a.c_2<Response> {
    final    RegionBindActivity  activity;
    RegionBindCallback(RegionBindActivity activity) {
        this.activity = activity;
    }


    @Override
    public void a(com.octo.android.robospice.c.a.e spiceException) {

        activity.progressBar.setVisibility(View.GONE);

        Log.d("RegionBindActivity", "My Request failed");
        activity.showSavedRegions();
    }

    @Override
    public void a(Response response) {
        Log.d("RegionBindActivity", "My Request success");
        activity.progressBar.setVisibility(View.GONE);

        Object root = activity.parseResponse(response);
        activity.onRegionsLoaded(root);

    }


}
