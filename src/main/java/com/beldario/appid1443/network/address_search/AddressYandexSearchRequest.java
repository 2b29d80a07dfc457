/*
 * RoboSpice request for a geocoder lookup. The constructor stores the query, language and a
 * combined position string. loadDataFromNetwork sends them with fixed format, span and
 * result-count values and returns the raw response.
 */
package com.beldario.appid1443.network.address_search;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class AddressYandexSearchRequest extends RetrofitSpiceRequest<retrofit.client.Response, AddressYandexSearchInterface> {
    private String lang;
    private String ll;
    private String query;

    public AddressYandexSearchRequest(String query, String lat, String lon, String lang) {
        super(retrofit.client.Response.class, AddressYandexSearchInterface.class);
        this.query = query;
        // The ll value puts longitude first, so lat "55.7" and lon "37.6" become "37.6,55.7".
        this.ll = lon + "," + lat;
        this.lang = lang;
    }

    @Override
    public retrofit.client.Response loadDataFromNetwork() {
        // The JSON format, the spn value and the cap of two results are fixed for every request.
        return getService().getMyThing(this.query, "json", this.ll, "5,5", this.lang, "2");
    }
}
