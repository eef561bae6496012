/*
 * Asks PackageManager, on each call and without caching, whether the app and device can carry out
 * a feature. An intent-based feature counts when some activity resolves its intent. SMS and TEL
 * also need the telephony system feature, STORE_PICTURE needs WRITE_EXTERNAL_STORAGE, and
 * INLINE_VIDEO always passes. Helper makes one instance per ad view and ToolBox hands it to the
 * plugin.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Which device features an ad may use: a feature counts only if the app holds the Android
 * permission it needs and the device can carry it out (an app handles the intent).
 */
public class PermittedAndSupportedFeatures {

    /** EMAIL has no MRAID feature name and is not reported to the ad. */
    public enum PermittedAndSupportedFeature {SMS, TEL, EMAIL, CALENDAR, STORE_PICTURE, INLINE_VIDEO}

    private final Context context;

    PermittedAndSupportedFeatures(Context context) {
        this.context = context;
    }

    /**
     * Any exception gives false. This includes a null feature, which throws inside the try.
     */
    public boolean isActionPermittedByUserAndNativePermission(PermittedAndSupportedFeature feature) {
        try {
            PackageManager pm = context.getPackageManager();
            switch (feature) {
                case SMS:
                    return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                            && handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")));
                case TEL:
                    return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                            && handles(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")));
                case EMAIL:
                    return handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                case CALENDAR:
                    // Checks only that some app accepts a calendar insert; no event data is needed
                    // for that.
                    return handles(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
                case STORE_PICTURE:
                    return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                case INLINE_VIDEO:
                    // The web view plays HTML5 video inline on every supported API level (14+).
                    return true;
            }
        } catch (Exception e) {
            com.galvovik.advantage.util.Log.w("isActionPermittedByUserAndNativePermission(): " + e.getMessage());
        }
        return false;
    }

    private boolean handles(Intent intent) {
        // resolveActivity returns null when no installed activity matches the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
