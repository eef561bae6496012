// Stand-in for the GCM client library (not served by any registry). This stand-in is also the push service:
// register() assigns a registration id and hands it to the app's manifest receiver, as the GCM service does,
// by sending the REGISTRATION broadcast to the app's package.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked here; the library also throws when the Google Services
        // Framework package is missing.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the manifest declares the C2D_MESSAGE permission and a receiver that
     * is protected by the GCM permission and handles both GCM actions.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        PackageInfo packageInfo;
        try {
            packageManager.getPermissionInfo(permissionName, 0);
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        Set<String> allowedReceivers = new HashSet<String>();
        if (packageInfo.receivers != null) {
            for (ActivityInfo receiver : packageInfo.receivers) {
                if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        }
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " + action);
        }
        for (ResolveInfo receiver : receivers) {
            if (!allowedReceivers.contains(receiver.activityInfo.name)) {
                throw new IllegalStateException("Receiver " + receiver.activityInfo.name + " is not set with permission " + PERMISSION_GCM_INTENTS);
            }
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        // The stored id is returned as is in this stub; the library returns "" once the app
        // version has changed since the id was stored.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asynchronous: the id arrives in GCMBaseIntentService.onRegistered, an invalid sender in onError. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        // Only a missing or empty first sender gives INVALID_SENDER, and later sender ids are
        // never read. In GCM, the service checks the sender itself.
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            // A new random id is made on every call and sent straight back to the app, with no
            // network or Play services involved. In GCM, the service on the device assigns the id.
            intent.putExtra(EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID());
        }
        Log.v(TAG, "Registering app " + context.getPackageName());
        sendToApp(context, intent);
    }

    /** Asynchronous: the result arrives in GCMBaseIntentService.onUnregistered. */
    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        Log.v(TAG, "Unregistering app " + context.getPackageName());
        sendToApp(context, intent);
    }

    private static void sendToApp(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        return oldRegId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
