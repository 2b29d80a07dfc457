/*
 * Retrofit declaration of the location-search call. It returns the raw Response so the caller
 * reads the body, and sends all five query values as strings.
 */
package com.beldario.appid1443.network.address_search;

import retrofit.http.GET;
import retrofit.http.Query;

public interface AddressBingSearchInterface {
    @GET("/REST/v1/Locations/")
    retrofit.client.Response getMyThing(@Query("query") String query, @Query("userLocation") String userLocation, @Query("culture") String culture, @Query("key") String key, @Query("maxResults") String maxResults);
}
