/*
 * RoboSpice service that builds the Retrofit adapter used by CityChangerRequest. It takes the
 * superclass builder, replaces its HTTP client with TimeoutUrlConnectionClient, and points the
 * adapter at a fixed server. It registers CityChangerInterface in onCreate, after the superclass
 * setup, so requests typed to that interface can get a service proxy.
 */
package com.beldario.appid1443.network.city_changer;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class CityChangerService extends RetrofitGsonSpiceService {

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setClient(new TimeoutUrlConnectionClient());
        return builder;
    }

    @Override
    protected String getServerUrl() {
        return "http://backend.example";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(CityChangerInterface.class);
    }
}
