/*
 * A static wrapper over android.util.Log that gives every line the same tag and turns each message
 * into text with String.valueOf, so a null message is logged as the word null instead of throwing.
 */
package com.galvovik.advantage.util;

/**
 * The SDK's log. i, w and e always go to the Android log; l is debug output, written only while
 * debugging is enabled (Core.setDebugEnable).
 */
public class Log {

    private static final String TAG = "Advantage";
    /**
     * Static and shared by the whole process. It stays false until setDebugEnabled(true) is
     * called, so l drops every message sent before that.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void l(String msg) {
        if (debugEnabled)
            android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
