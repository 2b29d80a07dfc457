/*
 * RoboSpice service that builds the Retrofit adapter used by MainJsonRequest. It takes the
 * superclass builder, swaps its HTTP client for TimeoutUrlConnectionClient, and targets a fixed
 * API host. MainJsonInterface is registered in onCreate after the superclass setup, so requests
 * typed to that interface can obtain a proxy.
 */
package com.beldario.appid1443.network.start;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class MainJsonService extends RetrofitGsonSpiceService {

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setClient(new TimeoutUrlConnectionClient());
        return builder;
    }

    @Override
    protected String getServerUrl() {
        return "http://api.backend.example";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(MainJsonInterface.class);
    }
}
