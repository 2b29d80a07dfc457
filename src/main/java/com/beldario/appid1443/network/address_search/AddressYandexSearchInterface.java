/*
 * Retrofit declaration of a geocoder GET call. It returns the raw Response so the caller parses
 * the body, and passes six query values as strings.
 */
package com.beldario.appid1443.network.address_search;

import retrofit.http.GET;
import retrofit.http.Query;

public interface AddressYandexSearchInterface {
    @GET("/1.x/")
    retrofit.client.Response getMyThing(@Query("geocode") String geocode, @Query("format") String format, @Query("ll") String ll, @Query("spn") String spn, @Query("lang") String lang, @Query("results") String results);
}
