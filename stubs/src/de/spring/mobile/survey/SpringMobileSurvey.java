// Stand-in for the Spring mobile survey SDK (not served by any registry): plain, the survey is only logged.
package de.spring.mobile.survey;

import android.app.Activity;
import android.util.Log;

public class SpringMobileSurvey {
    private static final String TAG = "SpringMobileSurvey";

    public SpringMobileSurvey(String siteId, String appName, Activity activity) {
        Log.i(TAG, "Survey for site " + siteId + ", app " + appName + " in " + activity.getClass().getSimpleName());
    }
}
