package com.beldario.appid1443.flights;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;

/**
 * Posts the signed search request and hands the parsed reply to the search screen. A network or
 * parse failure passes null, which the screen treats like a reply without "search_id".
 */
public class FlightSearchTask extends AsyncTask<Void, Void, Object>
{
	static final String SEARCH_URL = "http://api.travelpayouts.com/v1/flight_search";

	Context context;
	String logTag;
	JSONObject signedRequest;
	ProgressBar loader;

	public FlightSearchTask(Context context, String logTag, JSONObject signedRequest, ProgressBar loader)
	{
		this.context = context;
		this.logTag = logTag;
		this.signedRequest = signedRequest;
		this.loader = loader;
	}

	@Override
	protected void onPreExecute()
	{
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}

	@Override
	protected Object doInBackground(Void... params)
	{
		try
		{
			OkHttpClient client = new OkHttpClient();
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
					signedRequest.toJSONString());
			Response response = client.newCall(new Request.Builder().url(SEARCH_URL).post(body).build()).execute();
			String responseBody = response.body().string();
			Log.d(logTag, "search response= " + responseBody);
			if (!response.isSuccessful())
			{
				return null;
			}
			return new JSONParser().parse(responseBody);
		}
		catch (IOException e)
		{
			Log.d(logTag, "IOException= " + e);
		}
		catch (ParseException e)
		{
			Log.d(logTag, "ParseException= " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (loader != null)
			loader.setVisibility(View.GONE);
		// onSearchIdReceived opens the results for a reply with "search_id" and takes its error
		// path for anything else, null included.
		((FlightsSearchActivity) context).onSearchIdReceived(result);
	}
}
