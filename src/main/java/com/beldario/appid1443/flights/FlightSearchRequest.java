/*
 * Builds and signs a flight search request, then hands it to FlightSearchTask along with the
 * progress bar. searchFlights puts the query fields into TreeMaps, which keep keys in alphabetical
 * order. It flattens every value in that order into one colon-joined string behind the API token
 * and adds the MD5 hex of that string as the signature. The finished map becomes the JSON object
 * given to the task.
 */
package com.beldario.appid1443.flights;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.beldario.appid1443.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FlightSearchRequest
{
	Context context;
	String userIp;
	final String logTag = "FlightsHelper";
	
	public FlightSearchRequest(Context context, String userIpAddress)
	{
		this.context = context;
		userIp = userIpAddress;
	}
	
	/**
	 * Returns the lowercase hex MD5 of str; BigInteger drops leading zero digits, so the loop pads
	 * the result back to 32 characters.
	 */
	private String md5(String str)
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		md.update(str.getBytes(), 0, str.length());
		str = new BigInteger(1, md.digest()).toString(16);
		while (str.length() < 32) {
			str = "0" + str;
		}
		return str;
	}
	protected void searchFlights(String departureIata, String destinationIata, String departureDate, String returnDate, String cabinClass, String adultPassengers, String childPassengers, String infantPassengers, ProgressBar progressBar)
	{
	    Map<String, Object> simpleMap = new TreeMap<String, Object>();
	    simpleMap.put("marker", "YOUR_MARKER");
	    simpleMap.put("host", "partner-site.example");	//change if need
	    simpleMap.put("user_ip", userIp);		//user's external IP address
	    simpleMap.put("locale", Locale.getDefault().getLanguage());
	    // Only a cabin class equal to the economy string sends Y; every other choice sends C.
	    if(cabinClass.equals(context.getResources().getString(R.string.economy)))
	    {
		    simpleMap.put("trip_class", "Y");
	    }
	    else
	    {
	    	simpleMap.put("trip_class", "C");
	    }
	    Map<String, Object> passengersMap = new TreeMap<String, Object>();
	    passengersMap.put("adults", adultPassengers);
	    passengersMap.put("children", childPassengers);
	    passengersMap.put("infants", infantPassengers);
	    simpleMap.put("passengers", passengersMap);
	    ArrayList<Map<String,Object>> segmentsArray = new ArrayList<Map<String,Object>>(); 
	    Map<String, Object> segmentsMap = new TreeMap<String, Object>();
	    segmentsMap.put("origin", departureIata);
	    segmentsMap.put("destination", destinationIata);
	    segmentsMap.put("date", departureDate);
	    segmentsArray.add(segmentsMap);
	    // A return date adds a second segment with origin and destination swapped.
	    if(returnDate != null)
	    {
	    	Map<String, Object> segmentsMap2 = new TreeMap<String, Object>();
	    	segmentsMap2.put("origin", destinationIata);
	    	segmentsMap2.put("destination", departureIata);
	    	segmentsMap2.put("date", returnDate);
	    	segmentsArray.add(segmentsMap2);
	    }
	    simpleMap.put("segments", segmentsArray);	//add nested arrays
	    Log.d(logTag, "request= "+simpleMap);
	    String signatureFinish = "";
	    String signatureStart = "YOUR_API_TOKEN";	//change if need
	    ArrayList<String> allValues = new ArrayList<String>();
         // Walks the top-level keys in TreeMap order: host, locale, marker, passengers, segments,
         // trip_class, user_ip. Passenger values come in adults, children, infants order, and each
         // segment gives date, destination, origin.
         for (Map.Entry<String,Object> entry : simpleMap.entrySet())
         {
        	 if(entry.getKey().equals("passengers"))
        	 {
        		 for (Map.Entry<String,Object> entry2 : passengersMap.entrySet())
        		 {
        			 // The nested values are cast to String, so passenger counts and segment
        			 // fields must be passed as strings.
        			 allValues.add((String) entry2.getValue());
        		 }
        	 }
        	 else if(entry.getKey().equals("segments"))
        	 {
        		 for (int isegments = 0; isegments < segmentsArray.size(); isegments++)
        		 {
		    	   	for (Map.Entry<String,Object> entry3 : segmentsArray.get(isegments).entrySet())
		    	   	{
		        	 	allValues.add((String) entry3.getValue());
		        	}
        		 }	
        	 }
        	 else
        	 {
        		 allValues.add(entry.getValue().toString());
        	 }
         }
         // Joins the token and the values with colons, as in
         // token:host:locale:marker:adults:children:infants:date:destination:origin:trip_class:user_ip
         // for a one-way trip.
         for (String value : allValues) {
        	 if(signatureFinish.equals(""))
        	 {
	        	 signatureFinish = signatureStart+":"+value;
        	 }
        	 else
        	 {
        		 signatureFinish += ":"+value;
        	 }
         }
        String signature = md5(signatureFinish);
        // Added after signing, so the signature is not part of the string it signs.
        simpleMap.put("signature", signature);
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        jsonObject.putAll(simpleMap);
	    Log.d(logTag, "jsonObject= "+jsonObject);
	    
        new FlightSearchTask(context, logTag, jsonObject, progressBar).execute();
	}
}
