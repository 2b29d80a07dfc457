package com.beldario.appid1443.network.address_search;

import com.beldario.appid1443.flights.TimeoutUrlConnectionClient;
import com.octo.android.robospice.f.a_2;

import retrofit.RestAdapter;

public class AddressYandexSearchService extends a_2 {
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
