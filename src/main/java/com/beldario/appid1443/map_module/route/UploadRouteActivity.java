/*
 * Lets the user give their stored route a title and description and upload it. The upload button
 * checks, in order, that every one of this app's route rows has at least one point and that the
 * title is not empty. If either check fails, a dialog shows the matching message. Otherwise
 * submitRoute reads the ordered point server ids of each route row and builds JSON with title,
 * description and one id array per route. A background task posts that JSON as a form field. The
 * outcome is shown in a dialog whose OK button closes the screen.
 */
package com.beldario.appid1443.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UploadRouteActivity extends SubActivity {
	final String logTag = "UploadRouteActivity";					// Constant for logging
	/**
	 * Codes chosen by the caller to pick the dialog message in showResultDialog. They are separate
	 * from the 0 or 1 returned by postRoute, which onPostExecute maps to these dialogs.
	 */
	final int errorEmptyFields = 0;									// Page result
	final int errorNetwork = 1;										// Page result
	final int resultThankYou = 2;									// Page result
	final int errorEmptyDays = 3;									// Page result
	String appId = "";

	EditText titleInput;					// Title edit field
	EditText descriptionInput;				// Description edit field
	Button uploadButton;					// Upload button

	/**
	 * Post route to server
	 * 
	 * @param json					Route as json
	 * @return 0 posted, 1 the server did not accept the route
	 * @throws IOException
	 */
	private int postRoute(String json) throws IOException {
		int result = 0;

		OkHttpClient manager = new OkHttpClient();

		RequestBody formBody = new FormEncodingBuilder().add("json", json).build();

		// The language segment comes from the default locale, for example "en".
		String url = "http://mt.routes.example/gid/api/" + "saveNewRouter" + "/lang/" + Locale.getDefault().getLanguage() + "/appId/" + "1443";

		Request request = new Request.Builder().url(url).post(formBody).build();

		// execute blocks until the response arrives, so this is only called from the AsyncTask's
		// background thread.
		Response response = manager.newCall(request).execute();

		// The body is closed unread, because only the HTTP status is used.
		response.body().close();

		// Any non-2xx status is reported as 1, the same as a network failure.
		if (response.isSuccessful()) result = 0;
		else result = 1;

		return result;
	}
	
	/**
	 * Show an alert dialog by page result
	 * 
	 * @param result				Page result
	 */
	private void showResultDialog(int result) {
		String message = "";

		// An unknown code leaves the message empty.
		if (result == errorEmptyFields) {
			message = getString(R.string.all_fields_required);
		} else if (result == resultThankYou) {
			message = getString(R.string.default_thank_you);
		} else if (result == errorNetwork) {
			message = getString(R.string.network_error);
		} else if (result == errorEmptyDays) {
			message = getString(R.string.route_has_empty_days);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(UploadRouteActivity.this);
		dialog.setMessage(message);
		dialog.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
			// OK closes the activity for every result, including validation messages.
			public void onClick(DialogInterface dialog, int which) { finish(); }
		});
		dialog.show();
	}

	/**
	 * Check on empty days existing
	 * 
	 * @return True if there are routes and every one of them has points
	 */
	final boolean allRoutesHavePoints() {
		// Also stays false when this app has no route rows at all.
		boolean result = false;

		RouteTable routeTable = new RouteTable(UploadRouteActivity.this);
		SparseArray<HashMap<String, String>> routes;
    	
    	if (routeTable.getVersion() > 1) {
    		routes = routeTable.select(new String[] {"id"}, "app_id=?", new String[] {appId});
    	} else {
    		routes = routeTable.select(new String[] {"id"});
    	}

    	routeTable.closeDatabase();
		
		if (routes.size() > 0) {
			RoutePointsTable routePointsTable = new RoutePointsTable(UploadRouteActivity.this);

			for (int i = 0; i < routes.size(); i++) {
				SparseArray<HashMap<String, String>> points = routePointsTable.select(
					new String[] {"id"},
					"map_id=?",
					new String[] {routes.get(i).get("id")}
				);

				// Returns false on the first route without points, after closing routePointsTable.
				if (points.size() == 0) {
					routePointsTable.closeDatabase();
					return result;
				}
			}

			routePointsTable.closeDatabase();

			result = true;
		}

		return result;
	}

	/**
	 * Check fields for empty values
	 * 
	 * @return True if the title is empty, false otherwise
	 */
	final boolean isTitleEmpty() {
		boolean result = false;

		// Only the title is checked. Whitespace-only text counts as not empty, and the description
		// may be blank.
		if (titleInput.getText().toString().equals("") || titleInput.getText().toString().equals("")) {
			result = true;
		}

		return result;
	}

	/**
	 * Upload route to server from tables
	 */
	final void submitRoute() {
	    HashMap<String, Object> jsonInputs = new HashMap<String, Object>();
	    jsonInputs.put("title", titleInput.getText().toString());
	    jsonInputs.put("description", descriptionInput.getText().toString());
	    
	    ArrayList<String[]> serverRoutePoints = new ArrayList<String[]>();
	    
	    RouteTable routeTable = new RouteTable(UploadRouteActivity.this);
		SparseArray<HashMap<String, String>> items;
    	
    	if (routeTable.getVersion() > 1) {
    		items = routeTable.select(new String[] {"id"}, "app_id=?", new String[] {appId});
    	} else {
    		items = routeTable.select(new String[] {"id"});
    	}

    	routeTable.closeDatabase();
		
		RoutePointsTable routePointsTable = new RoutePointsTable(UploadRouteActivity.this);
		
		// Builds one id array per route row, in select order, with ids sorted by my_order. For
		// example, two days give {"points":[["a","b"],["c"]]}.
		for (int i = 0; i < items.size(); i++) {
			SparseArray<HashMap<String, String>> points = routePointsTable.select(
				new String[] {"server_id"},
				"map_id=?",
				new String[] {items.get(i).get("id")},
				"my_order ASC"
			);
			
			String[] pointsIds = new String[points.size()];
			
			for (int j = 0; j < points.size(); j++) {
				// SparseArray.get looks up by key, so this expects the points to be keyed 0 to
				// n-1.
				pointsIds[j] = points.get(j).get("server_id");
			}
			
			serverRoutePoints.add(pointsIds);
		}

		jsonInputs.put("points", serverRoutePoints);

		routePointsTable.closeDatabase();
	    
	    Gson gson = new Gson();
	    String json = gson.toJson(jsonInputs);

		// The database reads above run on the calling thread. Only the HTTP post runs in the
		// background.
		new AsyncTask<Void, Void, Integer>() {
			protected Integer doInBackground(Void... params) {
				int result = 0;

				try {
					result = postRoute(json);
				} catch (IOException e) {
					// An IOException is mapped to the same code as a rejected request, so both
					// show the network error.
					result = 1;
				}

				return result;
			}

			// Runs on the main thread, so the result dialogs can be shown from here.
			protected void onPostExecute(Integer result) {
				if (result == 1) {
					showNetworkError();
				} else if (result == 0) {
					showThankYou();
				}
			}
		}.execute();
	}

	/**
	 * Show alert dialog with thank you message
	 */
	final void showThankYou() {
		showResultDialog(resultThankYou);
	}

	/**
	 * Show alert dialog with network error
	 */
	final void showNetworkError() {
		showResultDialog(errorNetwork);
	}

	@Override
	public void setActionBarTitle() { }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		easyTracker.send(
			MapBuilder
				.createEvent("route activity", "upload", "loads", null)
				.build()
		);

        Settings settings = new Settings();
		appId = settings.getAppId(UploadRouteActivity.this);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View uploadView = inflater.inflate(R.layout.route_upload, null, false);
        // The upload layout is inserted as the first child of mDrawer.
        mDrawer.addView(uploadView, 0);
		
		TextView ruDescription = (TextView)findViewById(R.id.route_upload_ru_description);

		// The extra description is shown only when the device language is Russian.
		if (Locale.getDefault().getLanguage().equals("ru")) {
			ruDescription.setVisibility(View.VISIBLE);
		} else {
			ruDescription.setVisibility(View.GONE);
		}
				
		titleInput = (EditText)findViewById(R.id.route_upload_title);
		// The Done action hides the keyboard and consumes the event. Other actions fall through to
		// the default handling.
		titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		        	View currentFocus = getCurrentFocus();

		            if (currentFocus != null) {
			            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			        }

		            handled = true;
		        }
		        return handled;
		    }
		});
		
		descriptionInput = (EditText)findViewById(R.id.route_upload_description);
		// Same keyboard handling as the title field.
		descriptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		        	View currentFocus = getCurrentFocus();

		            if (currentFocus != null) {
			            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			        }

		            handled = true;
		        }
		        return handled;
		    }
		});

		uploadButton = (Button) findViewById(R.id.route_upload);

		ColorsManager colorsManager = new ColorsManager(UploadRouteActivity.this);
		uploadButton.setBackgroundColor(colorsManager.getTitleColor());
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The empty-day check runs before the title check, so a route with an empty day
				// reports that even when the title is also empty.
				if (allRoutesHavePoints() != true) {
					showResultDialog(errorEmptyDays);
				} else {
					if (isTitleEmpty() == true) {
						showResultDialog(errorEmptyFields);
					} else {
						// The press is logged only after both checks pass.
						easyTracker.send(
							MapBuilder
								.createEvent("route activity", "upload", "upload press = " + getPackageName(), null)
								.build()
						);
						
						submitRoute();
					}
				}
			}
		});
	}
}
