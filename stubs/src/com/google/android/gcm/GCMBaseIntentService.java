// Stand-in for the GCM client library (not served by any registry): dispatches the GCM intents to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns true to retry; this stand-in's service never reports a recoverable error. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // No wake lock is released here, unlike the library, whose receiver takes one that this
        // method releases when it is done.
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                onMessage(context, intent);
            } else if ("deleted_messages".equals(messageType)) {
                String total = intent.getStringExtra("total_deleted");
                if (total != null) {
                    try {
                        onDeletedMessages(context, Integer.parseInt(total));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
                    }
                }
            } else {
                Log.e(TAG, "Received unknown special message: " + messageType);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            // When this returns true, the library schedules a retry with backoff, while this stub
            // only logs.
            if (onRecoverableError(context, error)) {
                Log.v(TAG, "Not retrying: the registration is asked for again on the next start");
            }
        } else {
            onError(context, error);
        }
    }
}
