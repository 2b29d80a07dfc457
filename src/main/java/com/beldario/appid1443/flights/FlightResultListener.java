/*
 * Receives the outcome of a RoboSpice request for FlightsResultActivity: on success the returned
 * list goes to processSearchResults, and on failure only onSearchFinished is called, with no
 * results passed.
 */
package com.beldario.appid1443.flights;

import android.util.Log;

import com.beldario.appid1443.network.FlightsGetResultContributor;

public final class FlightResultListener implements com.octo.android.robospice.request.listener.RequestListener<FlightsGetResultContributor.List>
{
	final FlightsResultActivity activity;
	
	public FlightResultListener(FlightsResultActivity flightsActivity)
	{
		activity = flightsActivity;
	}
    @Override
    public void onRequestSuccess(FlightsGetResultContributor.List jsonArray) 
    {
    	Log.d("FlightsResultActivity", "My Request success");
    	activity.processSearchResults(jsonArray);
    }
 
    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) 
    {
    	Log.d("FlightsResultActivity", "My Request failed");
    	activity.onSearchFinished();
    }
}
