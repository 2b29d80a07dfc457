/*
 * Handles the string reply of a request made for FlightsSearchActivity. A reply that parses as
 * JSON resets the shared retry count and goes to onIpAddressReceivedAndSearch. A request failure
 * or an unparseable reply calls fetchIpAndSearch again while retries remain. Once the count
 * reaches 0, further failures do nothing, and a null reply is ignored.
 */
package com.beldario.appid1443.flights;

import android.util.Log;

final class FlightsSearchSecondaryListener implements com.octo.android.robospice.request.listener.RequestListener<String>
{
	final FlightsSearchActivity activity;
	// Shared by the listener of each retry, so the count carries from one lookup to the next.
	static int retriesLeft = 3;
    
    FlightsSearchSecondaryListener(final FlightsSearchActivity flightsActivity)
    {
    	activity = flightsActivity;
	}

	@Override
    public void onRequestFailure(final com.octo.android.robospice.persistence.exception.SpiceException e)
    {
    	 Log.d("FlightsSearchActivity", "Request fail");
    	 if(retriesLeft!=0){
    		 activity.fetchIpAndSearch();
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
				jsonObject = jsonParser.parse(jsonString);
				// Reset only after a successful parse, so the next lookup starts with three
				// retries again.
				retriesLeft = 3;
				activity.onIpAddressReceivedAndSearch(jsonObject);
			}
	        catch (final org.json.simple.parser.ParseException e)
	        {
	        	// Parse errors count down the same retries as request failures.
	        	if(retriesLeft!=0){
	        		activity.fetchIpAndSearch();
	        		retriesLeft = retriesLeft - 1;
	        	}
	        }
		}
    }
}
