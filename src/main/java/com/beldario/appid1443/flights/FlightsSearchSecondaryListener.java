package com.beldario.appid1443.flights;

import android.util.Log;

/**
 * Same as the primary listener, but a successful lookup goes straight on to the search.
 */
final class FlightsSearchSecondaryListener implements com.octo.android.robospice.e.a.c_2<String>
{
	final FlightsSearchActivity activity;
	int retriesLeft;
    
    FlightsSearchSecondaryListener(final FlightsSearchActivity flightsActivity)
    {
    	activity = flightsActivity;
    	retriesLeft = 3;
	}

	@Override
    public void a(final com.octo.android.robospice.c.a.e e)
    {
    	 Log.d("FlightsSearchActivity", "Request fail");
    	 // This allows at most three retries in a row after failures; it resets on success.
    	 if(retriesLeft!=0){
    		 activity.fetchIpAndSearch();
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
				jsonObject = jsonParser.a(jsonString);
				// Runs only when parsing succeeds. A null body does nothing, with no retry.
				activity.onIpAddressReceivedAndSearch(jsonObject);
			}
	        catch (final org.b.a.a.c_2 e)
	        {
	        	// Parse errors retry without counting down, so a steady bad reply keeps retrying.
	        	activity.fetchIpAndSearch();
	        }
		}
    }
}
