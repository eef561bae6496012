/*
 * Receives Google Cloud Messaging callbacks for the app. Registration and unregistration store or
 * clear the device token in the general preferences, posting the write to the main looper.
 * onMessage hands non-null extras to handleNotification, which reads title, message, sound, badge
 * and target fields as strings and parses badge and target id through NumberUtils. The result is
 * either a system notification that opens PulsschlagActivity, with the title as text or the
 * message when the title is null or empty, or a badge-update broadcast.
 */
package de.belmevan.pulsschlag.core.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.PulsschlagActivity;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.NumberUtils;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * One shared Random supplies both the PendingIntent request codes and the notification ids.
     */
    private static Random random = new Random();


    public GCMIntentService() {
        // The sender identifier from the config is handed to the base service for registration.
        super(Definitions.config().getGcmIdentifier());
    }

    @Override
    protected void onRegistered(Context context, final String registrationId) {
        Log.v(TAG, "Device registered: regId = " + registrationId);
        // The token write runs on the main thread through this Handler, after onRegistered has
        // already returned.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Preferences.general().setDeviceToken(registrationId);
            }
        });
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.v(TAG, "Device is unregistered from GCM, deleting DeviceToken on Client and Server");
        // Clearing the token is posted the same way, so it also happens after this callback
        // returns.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Preferences.general().setDeviceToken(null);
            }
        });
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            handleNotification(context, extras);
        } else {
            Log.e(TAG, "Error receiving Notification - no Content! Intent: " + intent);
            Crashlytics.log(Log.ERROR, TAG, "Error receiving Notification - no Content! Intent: " + intent);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Delegates to the base class so the library's default retry decision is returned.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Handles the received Notification
     *
     * @param context The Context
     * @param extras  The Extras of the Notification i.e. the Content
     */
    public void handleNotification(Context context, Bundle extras) {

        Log.v(TAG, "Handle Notification with Extras: " + extras.toString());
        String title = extras.getString("title");
        String message = extras.getString("message");
        String sound = extras.getString("sound");
        String badge = extras.getString("badge");

        // isInForeground returns false as written, so this notification branch is the one taken;
        // the else branch would only broadcast the badge.
        if (!isInForeground()) {

            String applicationName = getApplicationName(context);
            // Die Activity, die gestartet werden soll
            Intent intent = new Intent(this, PulsschlagActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Defaults.BUNDLE_IS_NOTIFICATION, true);
            // The badge arrives as a string and is parsed to an int before being put into the
            // extras.
            intent.putExtra(Defaults.BUNDLE_BADGE, NumberUtils.parseToInt(badge));
            intent.putExtra(Defaults.BUNDLE_TARGET_TYPE, extras.getString("target_type"));
            intent.putExtra(Defaults.BUNDLE_TARGET_ID, NumberUtils.parseToLong(extras.getString("target_id")));

            // A random request code gives each message its own PendingIntent. Extras are not part
            // of PendingIntent matching, so with FLAG_UPDATE_CURRENT a shared code and equal
            // intent would overwrite the extras of an earlier notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Build and Display the Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon)  // Icon
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(applicationName)
                    .setAutoCancel(true)
                    .setTicker(applicationName)
                    .setContentText(!Strings.isNullOrEmpty(title) ? title : message)
                    .setContentIntent(contentIntent);

            // Any non-empty sound value enables the default notification sound and vibration; the
            // value itself is never used as a sound name. The pattern waits 500 ms, vibrates 500
            // ms, then pauses 500 ms.
            if (!Strings.isNullOrEmpty(sound)) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{500, 500, 500});
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A random id means a new notification does not replace earlier ones still shown.
            notificationManager.notify(random.nextInt(), builder.build());
        } else {
            Log.v(TAG, "Application is in Foreground -> Just handle Badge Update");
            // Foreground path: only the parsed badge count is broadcast, and no notification is
            // built.
            BroadcastUtils.badgeUpdate(context, NumberUtils.parseToInt(badge));
        }
    }

    public boolean isInForeground() {
        return false;
    }

    private static String getApplicationName(Context context) {
        // The app_name string serves as both the notification title and the ticker.
        return context.getResources().getString(R.string.app_name);
    }

}
