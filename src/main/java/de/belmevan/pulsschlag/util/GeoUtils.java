/*
 * Turns a Location into an Address with the platform Geocoder, and formats an Address as one
 * readable line. getAddressForLocation folds every failure into null and logs I/O and argument
 * errors, so callers only need to test for null. Because it blocks, it should be called off the
 * main thread.
 */
package de.belmevan.pulsschlag.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding through Android's Geocoder.
 */
public class GeoUtils {

    private static final String TAG = GeoUtils.class.getSimpleName();

    /**
     * The first address for the location, or null when there is no geocoder, no result or an
     * error. Blocks while the geocoder works.
     */
    public static Address getAddressForLocation(Location location, Context context) {
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // maxResults is 1, so at most one address comes back, but the list can still be empty.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
        } catch (IOException e) {
            Log.e(TAG, "Geocoding failed", e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Geocoding failed", e);
            return null;
        }
    }

    /**
     * One line, "street number, zip city", leaving out the empty parts.
     */
    public static String readablePresentationForAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        // join trims, so a missing part leaves no stray space. Thoroughfare "Main St" with no
        // number gives "Main St"; zip "12345" with locality "Town" gives "12345 Town"; together
        // they give "Main St, 12345 Town".
        String street = join(address.getThoroughfare(), address.getSubThoroughfare());
        String place = join(address.getPostalCode(), address.getLocality());
        sb.append(street);
        // The comma appears only between two non-empty parts; if both parts are empty, the result
        // is "".
        if (street.length() > 0 && place.length() > 0) {
            sb.append(", ");
        }
        sb.append(place);
        return sb.toString();
    }

    private static String join(String first, String second) {
        return ((first != null ? first : "") + " " + (second != null ? second : "")).trim();
    }
}
