/*
 * Finds the device's location. It first asks the fused provider of Google Play services and, when
 * that gives nothing, falls back to the cached fixes of the platform LocationManager. The
 * constructor builds the GoogleApiClient, starts connecting it and registers this object for its
 * success and failure callbacks, so the fused path in getCurrentLocation is used only once that
 * connection has completed. startPeriodicUpdates and stopPeriodicUpdates share one lazily created
 * LocationUpdateListener. onConnected calls startPeriodicUpdates only when updatesRequested is
 * true, and disconnect releases the client.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;

import java.util.logging.Logger;

public class LocationTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    final String logTag = "MyLocationManager";

    private Context context;
    Logger logger;

    /**
     * Built and told to connect in the constructor, so it is set after construction but may not be
     * connected yet; getCurrentLocation checks isConnected before using it.
     */
    protected GoogleApiClient apiClient;
    LocationManager locationManager;
    /**
     * Created on the first startPeriodicUpdates call and reused afterwards, so repeated starts
     * register the same listener and stopPeriodicUpdates has a single object to remove.
     */
    private LocationListener locationListener;
    /**
     * Read only in onConnected: when true, a completed connection starts periodic updates; it
     * defaults to false.
     */
    boolean updatesRequested = false;

    /**
     * className picks the logger name; a null or empty value falls back to this class's own name.
     */
    public LocationTracker(Context context, String className) {
        logger = Helper.getMyLog(className != null && className.length() > 0 ? className : LocationTracker.class.getName());

        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        apiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed on this object.
        apiClient.connect();
    }

    /**
     * Check if we have google play services
     * @return true if we have google play services and false if not
     */
    private boolean isPlayServicesAvailable() {
        // True only when the status check returns SUCCESS; any other result code gives false and
        // is only logged.
        boolean isAvailable = false;
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                context) ==
                ConnectionResult.SUCCESS) {
            Log.d("LocationSample",
                    context.getString(R.string.play_services_available));
            isAvailable = true;
        } else {
            Log.d("LocationSample",
                    context.getString(R.string.play_services_unavailable));
        }
        return isAvailable;
    }

    /**
     * The null check matters only if a subclass clears the protected field, since the constructor
     * always sets it. After disconnecting, isConnected is false, so getCurrentLocation goes
     * straight to LocationManager.
     */
    public void disconnect() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Get most recent location if possible
     * @return current location or null
     */
    public Location getCurrentLocation() {
        // Stays null and is returned as null when neither the fused provider nor any enabled
        // platform provider has a cached fix.
        Location currentLocation = null;
        boolean servicesConnected = isPlayServicesAvailable();
        //если доступны сервисы и соединение с ними существует
        if ((servicesConnected == true) && apiClient.isConnected() == true) {
            //получаем последнюю локацию
            Log.d(logTag, "servicesConnected()");
            // getLastLocation returns a cached fix without requesting a new one; a null result
            // falls through to the LocationManager path below.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if ( currentLocation != null) {
                Log.d(logTag, "currentLocation= " + currentLocation);
                return currentLocation;
            }
        }

        //не удалось получить через сервисы. Нет модуля или данных о локации
        if (locationManager != null) {

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

            // With GPS, network and passive all disabled, no provider is queried and null is
            // returned.
            if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
                Log.d(logTag, "!isGPSEnabled && !isNetworkEnabled");
                // no network provider is enabled
            } else {
                // Providers are tried in the order GPS, network, passive, and each later one is
                // asked only while no fix has been found. Example: GPS enabled with no cached fix
                // and network enabled gives the network fix, and passive is never consulted.
                if (isGPSEnabled) {
                    Log.d(logTag, "GPS Enabled");
                    if ( locationManager != null ) {
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                if (isNetworkEnabled ) {
                    Log.d(logTag, "Network Enabled");
                    if ( (currentLocation == null) && locationManager != null ) {
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (isPassiveEnabled ) {
                    if ( currentLocation == null) {
                        Log.d(logTag, "Passive Enabled");
                        if ( locationManager != null ) {
                            currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        }
                    }
                }
            }
        }

        return currentLocation;

    }

    /**
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, we can
     * request the current location or start periodic updates
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(logTag, "onConnected");
        // Periodic updates go through LocationManager, not the Play services client; this
        // connection only acts as the trigger for starting them.
        if (updatesRequested == true) {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Failure is only logged; isConnected stays false, so getCurrentLocation keeps working through
     * LocationManager.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(logTag, "onConnectionFailed");

    }

    /**
     * Starts periodic location updates from the network and GPS providers
     */
    public void startPeriodicUpdates() {
        Log.d(logTag, "startPeriodicUpdates");
        if (locationListener == null) {
            locationListener = new LocationUpdateListener(this);
        }
        if (locationManager != null) {
            //получаем состояние GPS
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //Получаем состояние gsm/wifi сети
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both providers report to the same listener with a 3000 ms minimum interval and a 0 m
            // minimum distance, so any movement can be reported. A disabled provider is not
            // registered and stays unregistered until this is called again.
            if ( isNetworkEnabled ) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
            }
            if ( isGPSEnabled ) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            }

        }
    }

    /**
     * Stops the periodic location updates
     */
    public void stopPeriodicUpdates() {
        Log.d(logTag, "stopPeriodicUpdates");
        // removeUpdates detaches the listener from every provider it was registered with; if
        // updates were never started, the listener is null and nothing happens.
        if ( locationListener != null ) {
            locationManager.removeUpdates(locationListener);
        }
    }


}
