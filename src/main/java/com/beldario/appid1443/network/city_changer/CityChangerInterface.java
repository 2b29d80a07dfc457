/*
 * Retrofit API with one synchronous GET call that sends a lang query parameter and returns the raw
 * HTTP response.
 */
package com.beldario.appid1443.network.city_changer;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface CityChangerInterface {

    @GET("/appsRelations/api/getList/module/35561/v/1/")
    public Response getMyThing(@Query("lang") String lang);

}
