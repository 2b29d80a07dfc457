package com.beldario.appid1443.flights;

import android.util.Log;

/**
 * Handles the IP lookup response; a failure or unparseable reply starts the lookup again.
 */
final class FlightsSearchPrimaryListener implements com.octo.android.robospice.e.a.c_2<String>
{
	final FlightsSearchActivity activity;
	int retriesLeft;

    FlightsSearchPrimaryListener(final FlightsSearchActivity flightsActivity)
	{
		activity = flightsActivity;
		retriesLeft = 3;
	}

    @Override
    public void a(final com.octo.android.robospice.c.a.e e)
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
    public void a(final String jsonString)
    {
    	Log.d("FlightsSearchActivity", "Request success");
    	retriesLeft = 3;
    	final org.b.a.a.b_2 jsonParser = new org.b.a.a.b_2();
    	Object jsonObject = null;
		if (jsonString != null)
		{
			try
			{
				// The parse exception can only come from parsing, so a later failure in
				// onIpAddressReceived is not retried here.
				jsonObject = jsonParser.a(jsonString);
				activity.onIpAddressReceived(jsonObject);
			}
	        catch (final org.b.a.a.c_2 e)
	        {
	        	// A parse error retries without counting down, so malformed replies can loop
	        	// without limit.
	        	activity.fetchIpAddress();
	        }
		}
    }
}
