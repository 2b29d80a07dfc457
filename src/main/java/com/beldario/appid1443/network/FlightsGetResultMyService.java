/*
 * RoboSpice Retrofit service pointed at the flight-results host. It returns null from both
 * createConverter and createCacheManager, so it builds neither a converter nor a cache itself.
 * getServerUrl supplies BASE_URL.
 */
package com.beldario.appid1443.network;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.retrofit.RetrofitSpiceService;

import retrofit.converter.Converter;

public class FlightsGetResultMyService extends RetrofitSpiceService {
    private static final String BASE_URL = "http://api.travelpayouts.com";

    @Override
    protected Converter createConverter() {
        return null;
    }

    @Override
    protected String getServerUrl() {
        return BASE_URL;
    }

    @Override
    public CacheManager createCacheManager(Application application) {
        return null;
    }
}
