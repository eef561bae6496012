package com.galvovik.advantage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

/**
 * Public entry point over Core. Most methods here catch and log exceptions rather than throw them,
 * so calls from the host app do not crash on ad errors.
 */
public class Advantage extends Core {

    public enum ActivityState {PAUSE, RESUME}

    /**
     * Called from layout inflator.
     *
     * @param context
     * @param attrs
     */
    public Advantage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from java.
     *
     * @param activity
     * @param licenseKey
     * @param siteId
     * @param position
     */
    public Advantage(Activity activity, String licenseKey, String siteId, String position) {
        super(activity, licenseKey, siteId, position);
    }

    /**
     * Enables/Disables Debug Logging.
     *
     * @param enabled
     */
    public void setDebugEnabled(boolean enabled) {
        super.setDebugEnable(enabled);
    }

    /**
     * Enables Aspect Ratio of Images.
     *
     * @param enabled
     */
    public void setAspectRatio(boolean enabled) {
        aspectRatio = enabled;
    }

    /**
     * Sets a parameter to be used by the Adserver.
     *
     * @param key
     * @param value
     */
    @Override
    public void addAdserverParameter(String key, String value) {
        super.addAdserverParameter(key, value);
    }

    /**
     * Removes and parameter from the Adserver parameter list.
     *
     * @param key
     */
    @Override
    public boolean removeAdserverParameter(String key) {
        return super.removeAdserverParameter(key);
    }

    /**
     * Sets the HTML to be loaded by the AdWebView.
     *
     * @param htmlData
     * @param mimeType
     * @param encoding
     */
    public void loadData(String htmlData, String mimeType, String encoding) {
        try {
            // Does nothing when no web view exists yet.
            if (getAdWebView() != null)
                getAdWebView().loadData(htmlData, mimeType, encoding);
        } catch (Exception ex) {
            Log.w("loadData(): Exception=" + ex.getMessage());
        }
    }

    /**
     * Sets the background color of the webview object.
     *
     * @param color
     */
    public void setAdWebViewBackgroundColor(int color) {
        try {
            if (getAdWebView() != null)
                getAdWebView().setBackgroundColor(color);
        } catch (Exception ex) {
            Log.w("setAdWebViewBackgroundColor(): Exception=" + ex.getMessage());
        }
    }

    /**
     * Set the Close Indicator Image. Can be called from XML or Java.
     *
     * @param imageId
     */
    @Override
    public void setCloseIndicator(int imageId) {
        try {
            super.setCloseIndicator(imageId);
        } catch (Exception ex) {
            Log.w("setCloseIndicator(): Exception=" + ex.getMessage());
        }
    }

    /**
     * Post Activity States to Ad Layer.
     */
    public void setActivityState(ActivityState state) {
        Log.l("Activity State Changed To: " + state);

        // A null or HIDDEN state means no ad is showing, so neither the plugin nor the web view
        // hears about the change.
        if (getState() == null || getState() == ENUM.STATES.HIDDEN)
            return;

        // The plugin is told before the web view is paused or resumed.
        if (getActivePlugin() != null)
            getActivePlugin().onActivityStateChanged(state);

        try {
            AdWebView adWebView = getAdWebView();
            if (adWebView != null) {

                if (state == ActivityState.PAUSE)
                    adWebView.onPause();
                else if (state == ActivityState.RESUME)
                    adWebView.onResume();

            }

            // This check runs after the pause or resume. If the host activity is finishing, the ad
            // is closed, so a PAUSE during finish also ends the ad.
            if (getActivity() != null && getActivity().isFinishing())
                close();

        } catch (Exception ex) {
            Log.e("setActivityState(): " + ex.getMessage());
        }
    }

    /**
     * Closes currently loaded adunit if it exists.
     */
    public void closeCurrentAd() {
        try {
            // Nothing is closed when the state is null or HIDDEN. Calling this with no ad showing
            // does nothing.
            if (getState() != null && !getState().equals(ENUM.STATES.HIDDEN)) {
                close();
            }
        } catch (Exception ex) {
            Log.e("closeCurrentAd(): " + ex.getMessage());
        }
    }

}
