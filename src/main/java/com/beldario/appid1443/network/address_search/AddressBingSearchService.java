/*
 * RoboSpice service that parses with Gson and serves address-search requests. onCreate registers
 * AddressBingSearchInterface, and getServerUrl supplies the public BASE_URL. The rest adapter is
 * built from the parent's builder with only the client replaced by a TimeoutUrlConnectionClient.
 */
package com.beldario.appid1443.network.address_search;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class AddressBingSearchService extends RetrofitGsonSpiceService {
    public static final String BASE_URL = "http://dev.virtualearth.net";

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(AddressBingSearchInterface.class);
    }

    @Override
    protected String getServerUrl() {
        return BASE_URL;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setClient(new TimeoutUrlConnectionClient());
        return builder;
    }
}
