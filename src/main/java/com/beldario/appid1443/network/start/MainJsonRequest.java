/*
 * RoboSpice request for the main menu. It keeps the appId given at construction and, when run,
 * calls the GET with action getMainMenu, the device locale language and that appId, returning the
 * raw Response.
 */
package com.beldario.appid1443.network.start;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;

import retrofit.client.Response;

public class MainJsonRequest extends RetrofitSpiceRequest<Response, MainJsonInterface> {

    String appId;

    public MainJsonRequest(String appId) {
        super(Response.class, MainJsonInterface.class);
        this.appId = appId;
    }

    @Override
    public Response loadDataFromNetwork() {
        return getService().getMyThing("getMainMenu", Locale.getDefault().getLanguage(), appId);
    }
}
