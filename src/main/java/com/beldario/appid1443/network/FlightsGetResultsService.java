/*
 * RoboSpice service that parses with Gson and serves flight-result requests. onCreate registers
 * FlightsGetResultInterface so requests typed on it can run, and getServerUrl supplies the host.
 * createRestAdapterBuilder swaps the HTTP client for a TimeoutUrlConnectionClient.
 */
package com.beldario.appid1443.network;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class FlightsGetResultsService extends RetrofitGsonSpiceService {
    private static final String BASE_URL = "http://api.travelpayouts.com";

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(FlightsGetResultInterface.class);
    }

    @Override
    protected String getServerUrl() {
        return BASE_URL;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // Starting from the parent's builder keeps whatever it already configured, such as the
        // endpoint and Gson converter; only the client is replaced.
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setClient(new TimeoutUrlConnectionClient());
        return builder;
    }
}
