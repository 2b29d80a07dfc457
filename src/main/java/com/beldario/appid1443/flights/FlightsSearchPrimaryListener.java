package com.beldario.appid1443.flights;

import android.util.Log;

/**
 * Handles the IP lookup response; a failure or unparseable reply starts the lookup again.
 */
final class FlightsSearchPrimaryListener implements com.octo.android.robospice.request.listener.RequestListener<String>
{
	final FlightsSearchActivity activity;
	// Shared by the listener of each retry, so the count carries from one lookup to the next.
	static int retriesLeft = 3;

    FlightsSearchPrimaryListener(final FlightsSearchActivity flightsActivity)
	{
		activity = flightsActivity;
	}

    @Override
    public void onRequestFailure(final com.octo.android.robospice.persistence.exception.SpiceException e)
    {
    	Log.d("FlightsSearchActivity", "Request fail");
    	// After three failures in a row it stops quietly. A success sets the count back to 3.
    	if(retriesLeft!=0)
    	{
    		activity.fetchIpAddress();
    		retriesLeft = retriesLeft - 1;
    	}
    }
 
    @Override
    public void onRequestSuccess(final String jsonString)
    {
    	Log.d("FlightsSearchActivity", "Request success");
    	final org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
    	Object jsonObject = null;
		if (jsonString != null)
		{
			try
			{
				// The parse exception can only come from parsing, so a later failure in
				// onIpAddressReceived is not retried here.
				jsonObject = jsonParser.parse(jsonString);
				retriesLeft = 3;
				activity.onIpAddressReceived(jsonObject);
			}
	        catch (final org.json.simple.parser.ParseException e)
	        {
	        	// A parse error retries and counts down like a request failure.
	        	if(retriesLeft!=0)
	        	{
	        		activity.fetchIpAddress();
	        		retriesLeft = retriesLeft - 1;
	        	}
	        }
		}
    }
}
