package com.beldario.appid1443.map_module;

import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.graphhopper.GraphHopper;

import java.io.File;

	class GraphLoadTask extends SafeAsyncTask {

		final VectorMapFragment fragment;
		final String mode;

		GraphLoadTask(final VectorMapFragment vectorMapFragment, String mode) {
			fragment = vectorMapFragment;
			this.mode = mode;

		}

		protected Path loadGraphInBackground(Void... v) {
			fragment.loadRetries++;
			fragment.graphLoading = true;
			fragment.graphHopper = new GraphHopper().forMobile();
			fragment.graphHopper.setCHShortcuts("fastest");

			File path;

			if (mode.equals("car")) {
				Log.d(fragment.logTag, "Auto");
				// Car mode looks for the graph directly under /mobotex. Other modes use the map's
				// "-gh" folder.
				path = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
			} else {
				Log.d(fragment.logTag, "Foot");
				path = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + fragment.mapName + "-gh/");
			}
			// The graph location is <folder>/<mapName>.
			fragment.graphHopper.load(new File(path, fragment.mapName).getAbsolutePath());

			Log.d(fragment.logTag,
					"found graph " + fragment.graphHopper.getGraph().toString() + ", nodes:"
							+ fragment.graphHopper.getGraph().getNodes());
			return null;

		}

		@Override
		protected Object runInBackground(Object[] params) {
			return loadGraphInBackground();
		}

		protected void onGraphLoaded(Path result) {
			if (hasError()) {
				Log.d(fragment.logTag, "An error happend while creating graph:" + getErrorMessage());
				// A failed load is retried while fewer than 3 attempts have been made. The counter
				// is reset to 0 only once no further retry is scheduled.
				if (fragment.loadRetries < 3) {
					fragment.loadGraph(mode);
				} else {
					fragment.loadRetries = 0;
				}
			} else {
				Log.d(fragment.logTag, "Finished loading graph.");
				fragment.loadRetries = 0;
				// graphLoading is cleared only after a successful load, so isGraphReady stays
				// false while a load is running or after it failed.
				fragment.graphLoading = false;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onGraphLoaded((Path) result);
		}
	}
