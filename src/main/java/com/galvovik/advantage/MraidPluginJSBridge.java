/*
 * Turns each call of the mraid script into a command name and parameter map for the plugin. The
 * commands are posted to the main looper and run there in the order they were posted. log and
 * mraidLoaded only log. The property setters pass the script's query through Helper.getParameters,
 * so their values arrive URL-decoded.
 */
package com.galvovik.advantage;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

/**
 * The object the mraid script calls (exposed as MraidPlugin's JS interface name). Calls arrive on
 * the web view's JS thread and are handed to the plugin's commands on the UI thread.
 */
class MraidPluginJSBridge {

    private final Plugin plugin;
    /**
     * Bound to the main looper whatever thread builds the bridge, so plugin commands can change
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    MraidPluginJSBridge(Plugin plugin) {
        this.plugin = plugin;
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.l("mraid: " + msg);
    }

    @JavascriptInterface
    public void open(String url) {
        command(MraidPlugin.OPEN, MraidPlugin.OPEN_URL, url);
    }

    @JavascriptInterface
    public void close() {
        command(MraidPlugin.CLOSE, new HashMap<String, String>());
    }

    @JavascriptInterface
    public void expand(String url) {
        command(MraidPlugin.EXPAND, MraidPlugin.EXPAND_PROPERTIES_URL, url);
    }

    @JavascriptInterface
    public void resize() {
        command(MraidPlugin.RESIZE, new HashMap<String, String>());
    }

    @JavascriptInterface
    public void storePicture(String url) {
        command(MraidPlugin.STORE_PICTURE, MraidPlugin.STORE_PICTURE_URL, url);
    }

    @JavascriptInterface
    public void playVideo(String url) {
        command(MraidPlugin.PLAY_VIDEO, MraidPlugin.PLAY_VIDEO_URL, url);
    }

    /** query: the script's returnInfo, e.g. "allowOrientationChange=true&forceOrientation=none". */
    @JavascriptInterface
    public void setOrientationProperties(String query) {
        // "?" is put in front because getParameters reads only what follows the first "?". A null
        // query becomes "?null" and yields the key "null" with an empty value.
        command(MraidPlugin.SET_ORIENTATION_PROPERTIES, Helper.getParameters("?" + query));
    }

    @JavascriptInterface
    public void setExpandProperties(String query) {
        command(MraidPlugin.SET_EXPAND_PROPERTIES, Helper.getParameters("?" + query));
    }

    @JavascriptInterface
    public void setResizeProperties(String query) {
        command(MraidPlugin.SET_RESIZE_PROPERTIES, Helper.getParameters("?" + query));
    }

    /** json: the event's parameters as JSON.stringify gives them. */
    @JavascriptInterface
    public void createCalendarEntry(String json) {
        command(MraidPlugin.CREATE_CALENDAR_EVENT, MraidPlugin.COMMAND_ARG_PARAMS, json);
    }

    @JavascriptInterface
    public void mraidLoaded() {
        Log.l("mraid: script loaded.");
    }

    /** An undefined or empty url is left out, so the command sees none. */
    private void command(String command, String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        // A script undefined or null can arrive as text or as Java null. These and "" all leave
        // the key out, so expand("undefined") sends EXPAND with an empty map.
        if (value != null && value.length() > 0 && !value.equals("undefined") && !value.equals("null"))
            params.put(key, value);
        command(command, params);
    }

    private void command(final String command, final HashMap<String, String> params) {
        // The script's call returns at once and handleCommand runs later on the UI thread, so no
        // result reaches the script.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An unhandled command is only logged; the script is not told.
                if (!plugin.handleCommand(command, params))
                    Log.w("MraidPluginJSBridge: command not handled: " + command);
            }
        });
    }
}
