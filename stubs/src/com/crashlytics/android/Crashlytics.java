// Stand-in for the Crashlytics SDK (not served by any registry): plain, every call writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /**
     * Only writes to logcat here; the real SDK also records it as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "User email: " + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "User name: " + name);
    }
}
