// Stand-in for Google Play services location (not served with this API): receives the fixes of a LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
