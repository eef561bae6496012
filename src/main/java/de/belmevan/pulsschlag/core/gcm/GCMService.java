package de.belmevan.pulsschlag.core.gcm;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;

/**
 * The Wrapper for the Google GCM Service, used to register and unregister the Device to the Service
 *
 */
public class GCMService {

    private static final String TAG = "GCMService";
    private Context mContext;

    public GCMService(Context context) {
        this.mContext = context;
    }

    /**
     * Tries to register the Device to the GCM Service
     *
     * @return GCM Service
     */
    public GCMService registerDevice() {
        Log.v(TAG, "Try to register the Device to GCM");

        // Both throw if the device or manifest is not set up for GCM, so registration fails early.
        GCMRegistrar.checkDevice(mContext);
        GCMRegistrar.checkManifest(mContext);

        final String registrationId = GCMRegistrar.getRegistrationId(mContext);

        // An empty id means no registration yet. register is asynchronous, and the token is saved
        // later in GCMIntentService.onRegistered.
        if (Strings.isNullOrEmpty(registrationId)) {

            Log.v(TAG, "The Device hasnt already a Registration Id, so get one from GCM with SenderId");
            Log.v(TAG, "Register with Identifier: " + Definitions.config().getGcmIdentifier());

            GCMRegistrar.register(mContext, Definitions.config().getGcmIdentifier());

        } else {

            Log.v(TAG, "The Device has already a RegistrationId: " + registrationId + ", save it to Preferences");

            // Same main-thread write as onRegistered, for an id that is already known.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Preferences.general().setDeviceToken(registrationId);
                }
            });

        }

        return this;
    }

    /**
     * Unregister the Device from the GCM Service
     *
     * @return GCM Service
     */
    public GCMService unregisterDevice() {
        // Asynchronous. The stored token is cleared in GCMIntentService.onUnregistered.
        GCMRegistrar.unregister(mContext);
        return this;
    }
}
