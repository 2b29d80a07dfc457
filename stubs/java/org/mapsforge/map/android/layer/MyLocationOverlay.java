// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a layer that, while enabled, takes location
// updates from Android's LocationManager (all enabled providers), keeps the last one, centres the map on the first
// fix (if asked) or on every fix (snap to location), and draws the given bitmap there.
package org.mapsforge.map.android.layer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

public class MyLocationOverlay extends Layer implements LocationListener {

    private final LocationManager locationManager;
    private final MapViewPosition mapViewPosition;
    private final Marker marker;
    private Location lastLocation;
    private boolean myLocationEnabled;
    private boolean centerAtNextFix;
    private boolean snapToLocationEnabled;

    public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapViewPosition = mapViewPosition;
        this.marker = new Marker(null, bitmap, 0, 0);
    }

    /**
     * Starts taking updates from every enabled provider; answers whether there was one. With centerAtFirstFix the
     * map is centred on the first fix that comes.
     */
    public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
        if (myLocationEnabled) {
            locationManager.removeUpdates(this);
        }
        boolean anyProvider = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            anyProvider = true;
        }
        myLocationEnabled = anyProvider;
        centerAtNextFix = centerAtFirstFix;
        return anyProvider;
    }

    public synchronized void disableMyLocation() {
        if (myLocationEnabled) {
            myLocationEnabled = false;
            locationManager.removeUpdates(this);
        }
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    public synchronized boolean isSnapToLocationEnabled() {
        return snapToLocationEnabled;
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
        synchronized (this) {
            lastLocation = location;
            marker.setLatLong(latLong);
            if (centerAtNextFix || snapToLocationEnabled) {
                centerAtNextFix = false;
                mapViewPosition.setCenter(latLong);
            }
        }
        requestRedraw();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Only the bitmap is drawn; mapsforge's own overlay also draws a circle around the fix sized
     * by its accuracy.
     */
    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (myLocationEnabled && lastLocation != null) {
            marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        marker.setDisplayModel(displayModel);
    }

    @Override
    public void onDestroy() {
        marker.onDestroy();
    }
}
