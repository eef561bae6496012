/*
 * Parses callback URLs and reports the SDK version with static methods, and answers device queries
 * (density, rotation, connection, features) through the owning Core's context. The parsers accept
 * null and return null or an empty map instead of throwing. MraidPluginJSBridge also uses
 * getParameters, putting "?" in front of a bare query.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.galvovik.advantage.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Device facts for an ad view, and the parsing of callback URLs ("<protocol>://<command>?<query>").
 */
class Helper {

    /** SDK version: major, minor, patch, build. The mraid bridge reports major.minor. */
    private static final int[] VERSION = {2, 0, 0, 0};

    private final Core core;
    /**
     * Created on the first request and then reused for the life of this Helper.
     */
    private PermittedAndSupportedFeatures permittedAndSupportedFeatures = null;

    Helper(Core core) {
        this.core = core;
    }

    /**
     * With a format (four int arguments, e.g. "%02d%02d%02d%02d" gives "02000000") the full version;
     * with null the plain "major.minor".
     */
    static String getVersion(String format) {
        // Example: null gives "2.0".
        if (format == null)
            return VERSION[0] + "." + VERSION[1];
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, format, VERSION[0], VERSION[1], VERSION[2], VERSION[3]);
    }

    /** The part before "://", or null. */
    static String getProtocol(String url) {
        int i = url == null ? -1 : url.indexOf("://");
        return i > 0 ? url.substring(0, i) : null;
    }

    /** The part between "://" and "?" (or the end), or null when empty. */
    static String getCommand(String url) {
        // Unlike getProtocol, an empty protocol is accepted here.
        int i = url == null ? -1 : url.indexOf("://");
        if (i < 0)
            return null;
        String rest = url.substring(i + 3);
        int q = rest.indexOf('?');
        if (q >= 0)
            rest = rest.substring(0, q);
        if (rest.endsWith("/"))
            rest = rest.substring(0, rest.length() - 1);
        return rest.length() > 0 ? rest : null;
    }

    /** The URL-decoded query after "?"; empty when there is none. */
    static HashMap<String, String> getParameters(String url) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The first "?" splits the URL; any later "?" stays inside the values.
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0)
            return parameters;
        // Empty pairs (from "&&" or a trailing "&") are skipped, and a key without "=" maps to "".
        // A repeated key keeps its last value: "a=1&b&a=2" gives a=2, b="".
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0)
                continue;
            int e = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
                String value = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8");
                parameters.put(key, value);
            } catch (Exception ex) {
                // A pair that fails to decode, such as one with a broken % escape, is logged and
                // dropped; the other pairs are kept.
                Log.w("getParameters(): cannot decode " + pair);
            }
        }
        return parameters;
    }

    float getDensity() {
        return core.getResources().getDisplayMetrics().density;
    }

    /** The display rotation in degrees: 0, 90, 180 or 270. */
    int getRotation() {
        WindowManager wm = (WindowManager) core.getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** "wifi", "mobile", "offline" or "unknown". */
    String getConnectionType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) core.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network and a network that is not connected both count as offline. Any
            // exception, such as one for a missing network-state permission, gives unknown.
            if (info == null || !info.isConnected())
                return "offline";
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                default:
                    return "unknown";
            }
        } catch (Exception e) {
            Log.w("getConnectionType(): " + e.getMessage());
            return "unknown";
        }
    }

    PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() {
        if (permittedAndSupportedFeatures == null)
            permittedAndSupportedFeatures = new PermittedAndSupportedFeatures(core.getContext());
        return permittedAndSupportedFeatures;
    }
}
