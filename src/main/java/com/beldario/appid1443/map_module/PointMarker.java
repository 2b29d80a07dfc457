/*
 * A map marker that carries its point's data and handles taps itself. A hit asks the owning
 * fragment to select it. A miss resets the fragment's map state and restores the normal icon of
 * whichever marker the fragment last selected. That selection state (selectedMarker, markerData,
 * selectedBitmap) lives in the fragment and is shared with the fragment's other markers.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

	class PointMarker extends Marker {

		PointMarker(VectorMapFragment vectorMapFragment, LatLong latLong, Bitmap bitmap, int horizontalOffset,
				int verticalOffset, Context context, HashMap markerData) {
			super(latLong, bitmap, horizontalOffset, verticalOffset);
			fragment = vectorMapFragment;
			this.context = context;
			this.markerData = markerData;
		}

		@Override
		public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {

			// contains hit-tests the tap against this marker's bitmap area; returning true reports
			// the tap as handled.
			if (contains(viewPosition, tapPoint)) {
				fragment.selectMarker(context, this, markerData);

				return true;
			}

			if (((BaseMapActivity) fragment.context).mapController != null) {
				Log.d(fragment.logTag, "Info window HELPER status = " + ((BaseMapActivity) fragment.context).mapController);
				fragment.resetMapState();
			}

			// restore the normal icon of the previously selected marker
			if (fragment.selectedMarker != null && fragment.markerData != null) {
				// The normal icon is rebuilt from the previously selected marker's stored data,
				// not from this marker's data; the old bitmap's extra reference is released before
				// the new bitmap takes one.
				Drawable drawable = fragment.iconProvider.getMarkerIcon(fragment.markerData);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (fragment.selectedBitmap != null)
						fragment.selectedBitmap.decrementRefCount();
					fragment.selectedBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
					fragment.selectedBitmap.incrementRefCount();
					fragment.selectedMarker.setBitmap(fragment.selectedBitmap);
				}
				((BaseMapActivity) context).offlineMapFragment.mapView.getLayerManager().redrawLayers();
			}

			Log.d(fragment.logTag, "NO point viewPosition= " + viewPosition.toString());
			Log.d(fragment.logTag, "NO point tapPoint= " + tapPoint.toString());
			return false;
		}

		final VectorMapFragment fragment;

		final Context context;

		final HashMap markerData;
	}
