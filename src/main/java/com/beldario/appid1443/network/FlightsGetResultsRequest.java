package com.beldario.appid1443.network;

import com.octo.android.robospice.e.c.a_2;

public class FlightsGetResultsRequest extends a_2<FlightsGetResultContributor$List, FlightsGetResultInterface> {
    private String searchId;

    public FlightsGetResultsRequest(String searchId) {
        super(FlightsGetResultContributor$List.class, FlightsGetResultInterface.class);
        this.searchId = searchId;
    }

    @Override
    public FlightsGetResultContributor$List loadDataFromNetwork() {
        return getService().getMyThing(this.searchId);
    }
}
