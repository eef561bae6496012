// Stand-in for Google Play services location (not served with this API): hands on to Android's LocationManager.
// The device's location set there (on a device, or Robolectric's ShadowLocationManager) reaches the listeners.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();
    private boolean connecting;
    private boolean connected;

    // Connecting is asynchronous: the client counts as connected from here on, and onConnected follows on
    // the main thread.
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            connectionCallbacks.onConnected(null);
        }
    };

    /**
     * The failure listener is never stored or called, so connecting never fails here, unlike Play
     * services, which reports a failed connection to it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(connectTask);
    }

    /** Ends all location updates of this client. */
    public void disconnect() {
        mainHandler.removeCallbacks(connectTask);
        connecting = false;
        connected = false;
        for (Registration registration : new ArrayList<Registration>(registrations.values())) {
            registration.remove();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest location any provider of the device knows, or null. */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * The passive provider hears every fix the device gets, whichever provider it comes from, as the fused
     * provider does. Fixes reach the listener on the main thread until it is removed or the request expires.
     */
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        // Nothing checks that the client is connected, unlike Play services, which throws
        // IllegalStateException when this is called before onConnected.
        removeLocationUpdates(listener);
        Registration registration = new Registration(listener);
        registrations.put(listener, registration);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.interval, 0, registration,
                Looper.getMainLooper());
        if (request.expirationDuration != Long.MAX_VALUE) {
            mainHandler.postDelayed(registration, request.expirationDuration);
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        Registration registration = registrations.get(listener);
        if (registration != null) {
            registration.remove();
        }
    }

    /** One listener's updates; run when the request expires. */
    private class Registration implements android.location.LocationListener, Runnable {
        private final LocationListener listener;

        Registration(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (registrations.get(listener) == this) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void run() {
            Log.v(TAG, "Location request expired");
            remove();
        }

        void remove() {
            locationManager.removeUpdates(this);
            mainHandler.removeCallbacks(this);
            registrations.remove(listener);
        }
    }
}
