/*
 * Receives the creative height reported by script through the JavaScript interface named
 * CoreJSBridge and resizes the Core view to match. setAdHeight hands the string to a background
 * task, which parses it and, for values above the threshold, posts a height change to the UI
 * thread; onPostExecute then asks the views to lay out again.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.util.Log;

class CoreJSBridge {

    protected static final String jsiName = "CoreJSBridge";
    private Core core;
    /**
     * Heights of 49 or less are ignored; the comparison is strict, so 49.5 passes.
     */
    private final int THRESHOLD_HEIGHT_PX = 49;

    CoreJSBridge(Core _core) {
        core = _core;
    }

    @JavascriptInterface
    public void setAdHeight(final String height) {
        if (!TextUtils.isEmpty(height)) {
            // Empty strings are dropped here; non-numeric ones fail parsing inside the task and
            // are only logged.
            new checkHtmlHeight().execute(height);
        } else
            Log.w("setAdHeight(): Cannot update layout parameter!");

    }

    private class checkHtmlHeight extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(final String... height) {
            Boolean result = false;
            try {
                if (Double.parseDouble(height[0]) > THRESHOLD_HEIGHT_PX && core.getContext() != null && core.getContext() instanceof Activity) {
                    ((Activity) core.getContext()).runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            // Converts CSS pixels to device pixels, e.g. 120 * density 2.0 = 240
                            // px; this runs later on the UI thread, so the string is parsed again
                            // here.
                            core.getLayoutParams().height = (int) (Double.parseDouble(height[0]) * core.getHelper().getDensity());
                        }
                    });
                    Log.i("checkHtmlHeight: " + height[0]);
                    // True only means the height change was posted, not that it has run yet.
                    result = true;
                }
            } catch (Exception ex) {
                Log.e("checkHtmlHeight() Exception: " + ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && core != null) {
                try {
                    core.getActiveWebView().requestLayout();
                    core.getActiveWebView().invalidate();
                    core.requestLayout();
                } catch (Exception ignore) {
                }
            }

        }
    }

}
