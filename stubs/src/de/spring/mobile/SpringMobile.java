// Stand-in for the Spring mobile audience measurement SDK (not served by any registry): plain, logs each commit.
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {
    private static final String TAG = "SpringMobile";

    private final String siteId;
    private final String appName;

    public SpringMobile(String siteId, String appName, Context context) {
        this.siteId = siteId;
        this.appName = appName;
    }

    public void setTimeout(int seconds) {
    }

    public void setDebug(boolean debug) {
    }

    public void commit(Map<String, Object> params) {
        Log.i(TAG, "Commit for site " + siteId + ", app " + appName + ": " + params);
    }
}
