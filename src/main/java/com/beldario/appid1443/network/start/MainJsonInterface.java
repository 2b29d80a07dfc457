/*
 * Retrofit API with one synchronous GET on api.php that passes action, lang and appId as query
 * parameters and returns the raw response.
 */
package com.beldario.appid1443.network.start;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface MainJsonInterface {

    @GET("/api.php")
    public Response getMyThing(@Query("action") String action, @Query("lang") String lang, @Query("appId") String appId);

}
