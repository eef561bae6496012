// Stand-in for Google Play services location (not served with this API): what a LocationClient asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long expirationDuration = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every priority is served alike (see LocationClient). */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * A negative interval is kept here, unlike Play services, which rejects it with
     * IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** The interval alone paces the updates. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** The updates end this long after the request is made. */
    public LocationRequest setExpirationDuration(long millis) {
        this.expirationDuration = millis;
        return this;
    }
}
