/*
 * Process-wide entry point for analytics. It sends Google Analytics screen views and events, and
 * OEWA measurements through SpringMobile, each only when the matching support flag in the tracking
 * definitions is on. initialize(Context) must run before the first shared(), which lazily builds
 * the single instance and its trackers from the stored context. OEWA commits go through
 * AsyncOewaCommitTask so the network call stays off the caller's thread, while Google Analytics
 * hits are sent directly.
 */
package de.belmevan.pulsschlag.core.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.spring.mobile.SpringMobile;
import de.spring.mobile.survey.SpringMobileSurvey;

import java.util.HashMap;
import java.util.Map;

public class Tracking {
    private static final String TAG = Tracking.class.getSimpleName();

    /**
     * Application context set by initialize; the constructor and the resource-id lookups all read
     * it.
     */
    private static Context ctx;
    private static Tracking instance;

    private SpringMobileSurvey springSurvey;
    private SpringMobile oewaDefaultTracker;
    private Tracker gaDefaultTracker;

    /**
     * Each tracker is created only for an enabled service; otherwise its field stays null.
     */
    private Tracking() {
        if (Definitions.tracking().isSupportsOewa()) {
            this.oewaDefaultTracker = new SpringMobile(Definitions.tracking().getOewaSiteIdentifier(), Definitions.tracking().getOewaApplicationName(), ctx);
            this.oewaDefaultTracker.setTimeout(30);
            this.oewaDefaultTracker.setDebug(false);
        }
        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
            this.gaDefaultTracker = analytics.newTracker(Definitions.tracking().getGoogleAnalyticsIdentifier());
        }
    }

    public static void initialize(Context context) {
        // Storing the application context keeps no activity alive; calling this again after
        // shared() does not rebuild the existing trackers.
        ctx = context.getApplicationContext();
    }

    public static synchronized Tracking shared() {
        if (ctx == null) {
            // Calling shared() without a prior initialize throws IllegalArgumentException.
            throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
        }
        // The method is synchronized, so concurrent first callers still create only one instance.
        if (instance == null) {
            instance = new Tracking();
        }
        return instance;
    }

    /**
     * Tracks a UI page view in Google Analytics using the AppViewBuilder hit type.
     *
     * @param eventNameId The name of the event which will be tracked.
     */
    @SuppressWarnings("deprecation")
    public void gaTrackView(int eventNameId) {
        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            // The tracker can be null when the flag was off during construction; that case only
            // logs an error.
            if (gaDefaultTracker != null) {
                // The screen name stays set on the tracker for later hits until it is changed
                // again.
                gaDefaultTracker.setScreenName(ctx.getString(eventNameId));
                gaDefaultTracker.send(new HitBuilders.AppViewBuilder().build());
            } else {
                Log.e(TAG, "Google Analytics Tracking not initialized: ID: " + Definitions.tracking().getGoogleAnalyticsIdentifier());
            }
        }
    }

    /**
     * Track given event with Google Analytics.
     */
    @SuppressWarnings("deprecation")
    public void gaSendEvent(int categoryId, int actionId, int labelId, long value) {
        if (Definitions.tracking().isSupportsGoogleAnalytics()) {
            if (gaDefaultTracker != null) {
                // Category, action and label are string resource ids resolved through the context;
                // the value is passed unchanged.
                gaDefaultTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ctx.getString(categoryId))
                        .setAction(ctx.getString(actionId))
                        .setLabel(ctx.getString(labelId))
                        .setValue(value)
                        .build());
            } else {
                Log.e(TAG, "Google Analytics Tracking not initialized: ID: " + Definitions.tracking().getGoogleAnalyticsIdentifier());
            }
        }
    }

    public void trackingWithCp(String codePage) {
        if (Definitions.tracking().isSupportsOewa()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cp", codePage);
            Log.d(TAG, "[Spring] CP:" + codePage);
            // Uses the SpringMobile tracker created at construction when OEWA support was on.
            new AsyncOewaCommitTask(oewaDefaultTracker).execute(params);
        }
    }

    public void oewaSiteType(OewaSiteType... types) {
        if (Definitions.tracking().isSupportsOewa()) {
            // A null varargs array throws NullPointerException, but only when OEWA is enabled.
            if (types == null) {
                throw new NullPointerException("Parameter types can't be null");
            }
            Map<String, Object> params = new HashMap<String, Object>();
            StringBuilder cp = new StringBuilder();
            // Each type adds its segment followed by "/", so (Editorial, Service) gives
            // "RedCont/Service/" and an empty call gives "".
            for (OewaSiteType t : types) {
                switch (t) {
                    case Editorial:
                        cp.append("RedCont");
                        break;
                    case Infotainment:
                        cp.append("Infotainment");
                        break;
                    case Service:
                        cp.append("Service");
                        break;
                    case Community:
                        cp.append("Community");
                        break;
                    case Entertainment:
                        cp.append("UnterhaltungGames");
                        break;
                    case ECommerce:
                        cp.append("Ecommerce");
                        break;
                    case Other:
                        cp.append("Diverses");
                        break;
                }
                cp.append("/");
            }
            params.put("cp", cp.toString());
            new AsyncOewaCommitTask(oewaDefaultTracker).execute(params);
        }
    }


    public void createSpringSurvey(Activity activity) {
        if (Definitions.tracking().isSupportsOewa()) {
            // The survey is built for the given activity, and each call replaces the previous one.
            this.springSurvey = new SpringMobileSurvey(Definitions.tracking().getOewaSiteIdentifier(), Definitions.tracking().getOewaApplicationName(), activity);
        }
    }
}
