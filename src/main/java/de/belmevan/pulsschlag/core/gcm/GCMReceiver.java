/*
 * GCM broadcast receiver that routes incoming intents to GCMIntentService by returning that
 * service's fully qualified class name.
 */
package de.belmevan.pulsschlag.core.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receives broadcasts from the Google GCM Service
 *
 */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // This name must match the service's package and class, or the library cannot start it.
        return "de.belmevan.pulsschlag.core.gcm.GCMIntentService";
    }

}
