/*
 * RoboSpice request that, when run by a spice service with CityChangerInterface registered, calls
 * its GET with the device locale's language code, such as "en", and returns the raw Response
 * unparsed.
 */
package com.beldario.appid1443.network.city_changer;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;

import retrofit.client.Response;

public class CityChangerRequest  extends RetrofitSpiceRequest<Response, CityChangerInterface> {

    public CityChangerRequest() {
        super(Response.class, CityChangerInterface.class);
    }

    @Override
    public Response loadDataFromNetwork() {
        return getService().getMyThing(Locale.getDefault().getLanguage());
    }
}
