/*
 * RoboSpice service that parses with Gson and serves geocoder requests. onCreate registers
 * AddressYandexSearchInterface, and getServerUrl supplies the public BASE_URL. The rest adapter
 * keeps the parent's setup but uses a TimeoutUrlConnectionClient as its HTTP client.
 */
package com.beldario.appid1443.network.address_search;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

public class AddressYandexSearchService extends RetrofitGsonSpiceService {
    public static final String BASE_URL = "http://geocode-maps.yandex.ru";

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(AddressYandexSearchInterface.class);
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
