// Stand-in for Google Play services common (not served with this API): checked exception of the service calls.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    private static final long serialVersionUID = 1L;
}
