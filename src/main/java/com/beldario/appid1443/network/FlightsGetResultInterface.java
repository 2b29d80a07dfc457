/*
 * Retrofit declaration of one GET call that fetches flight search results, with the search id sent
 * as the uuid query parameter.
 */
package com.beldario.appid1443.network;

import retrofit.http.GET;
import retrofit.http.Query;

public interface FlightsGetResultInterface {

    @GET("/v1/flight_search_results")
    FlightsGetResultContributor.List getMyThing(@Query("uuid") String uuid);
}
