/*
 * Computes one route on a background thread with the fragment's loaded graph and, back on the UI
 * thread, either stores and draws it or reports the failure. routeInBackground turns every failure
 * into a null result and records the cause in errorCode, which onRouteFinished reads to pick a
 * message. The fragment's graphHopper must be loaded before the task runs; a null graph object
 * surfaces as a NullPointerException and error code 2.
 */
package com.beldario.appid1443.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.beldario.appid1443.R;

import java.util.logging.Level;

import org.mapsforge.core.model.LatLong;

	class RouteCalcTask extends AsyncTask<Void, Void, GHResponse> {

		final VectorMapFragment fragment;
		/**
		 * 0 means no failure, 1 an IllegalStateException from routing, 2 any other runtime
		 * exception.
		 */
		int errorCode = 0;
		final double startLatitude;
		final double startLongitude;
		final double endLatitude;
		final double endLongitude;
		final boolean outside_the_map;

		RouteCalcTask(VectorMapFragment vectorMapFragment, double startLatitude, double startLongitude, double endLatitude,
				double endLongitude, boolean outside_the_map) {
			fragment = vectorMapFragment;
			this.startLatitude = startLatitude;
			this.startLongitude = startLongitude;
			this.endLatitude = endLatitude;
			this.endLongitude = endLongitude;
			this.outside_the_map = outside_the_map;
		}

		protected GHResponse routeInBackground(Void... v) {

			// A zero start latitude or longitude counts as having no start point: null is returned
			// with errorCode still 0, so onRouteFinished shows no error toast and keeps the
			// current route.
			if (startLatitude == 0.0 || startLongitude == 0.0)
				return null;

			GHResponse routeResponse;
			try {
				// Turn instructions are not requested, because only the response's points and
				// distance are used afterwards.
				GHRequest req = new GHRequest(startLatitude, startLongitude, endLatitude, endLongitude).setAlgorithm("dijkstrabi")
						.putHint("instructions", false).putHint("douglas.minprecision", 1);
				routeResponse = fragment.graphHopper.route(req);

			} catch (java.lang.IllegalStateException e) {
				fragment.logger.log(Level.SEVERE, "IllegalStateException", e);
				errorCode = 1;
				return null;
			} catch (java.lang.NullPointerException e) {
				fragment.logger.log(Level.SEVERE, "NullPointerException", e);
				errorCode = 2;
				return null;
			} catch (RuntimeException e) {
				fragment.logger.log(Level.SEVERE, "RuntimeException", e);
				errorCode = 2;
				return null;
			}
			return routeResponse;
		}

		protected void onRouteFinished(GHResponse result) {
			// The notice appears whatever the outcome, because startRouting has already replaced
			// the out-of-bounds endpoint with the stored map center.
			if (outside_the_map)
				Toast.makeText(fragment.hostActivity, fragment.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();

			if (result != null && result.isFound()) {
				Log.d(fragment.logTag, "calc success");
				fragment.hostActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route success", null).build());
				fragment.mapView.getModel().mapViewPosition.setCenter(new LatLong(endLatitude, endLongitude));

				// Appending keeps every leg, so redrawRoute can replay all of them after the
				// layers are rebuilt.
				fragment.routeResponses.add(fragment.routeResponses.size(), result);

				fragment.routingInfo.setVisibility(View.VISIBLE);
				fragment.deleteIcon.setVisibility(View.VISIBLE);
				fragment.routingLoader.setVisibility(View.GONE);

				fragment.onRouteResult(result);
			} else {
				fragment.hostActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route with error", null).build());
				if (errorCode == 1) {
					Toast.makeText(fragment.hostActivity, fragment.getString(R.string.routing_map_not_found), Toast.LENGTH_SHORT).show();
					fragment.clearRoute();
				} else if (errorCode == 2 || result != null) {
					Toast.makeText(fragment.hostActivity, fragment.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
					fragment.clearRoute();
				}
			}
		}

		@Override
		protected GHResponse doInBackground(Void... params) {
			return routeInBackground(params);
		}

		@Override
		protected void onPostExecute(GHResponse result) {
			onRouteFinished(result);
		}

	}
