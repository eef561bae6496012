package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Strings;

/**
 * Hands content to other apps through Android's share chooser.
 */
public class ShareUtils {

    /**
     * Offers the url as plain text. Without a url nothing happens.
     */
    public static void shareUrl(String url, Activity activity) {
        if (Strings.isNullOrEmpty(url) || activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
