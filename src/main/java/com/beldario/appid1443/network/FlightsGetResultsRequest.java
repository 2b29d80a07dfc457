/*
 * RoboSpice request that fetches the results of one flight search. The constructor stores the
 * search id and the result and interface class literals the base request needs.
 */
package com.beldario.appid1443.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class FlightsGetResultsRequest extends RetrofitSpiceRequest<FlightsGetResultContributor.List, FlightsGetResultInterface> {
    private String searchId;

    public FlightsGetResultsRequest(String searchId) {
        super(FlightsGetResultContributor.List.class, FlightsGetResultInterface.class);
        this.searchId = searchId;
    }

    @Override
    public FlightsGetResultContributor.List loadDataFromNetwork() {
        // getService() returns the Retrofit proxy for FlightsGetResultInterface that the running
        // spice service injects, so this call blocks until the HTTP response is parsed.
        return getService().getMyThing(this.searchId);
    }
}
