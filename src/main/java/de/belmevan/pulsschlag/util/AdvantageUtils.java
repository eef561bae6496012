/*
 * Builds and controls ad views from the Advantage library for the app's feeds, article pages and
 * full-screen slots. Each factory method creates an AdvancedAdvantage with the configured license
 * key and its own fixed position value, and sets layout parameters. It then attaches targeting
 * key/value pairs drawn from the device location, the user's saved realm, the feed's tag or realm,
 * or the shown document. Callers hand the returned view to tryToShowAd or tryToShowInterstitial,
 * and later to one of the close helpers to detach it. The flags kept on AdvancedAdvantage gate
 * tryToShowAd and displayInterstitial, and resetAd clears them.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.ENUM;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

public class AdvantageUtils {

    /**
     * Adds three flags that record what happened to a load, alongside the library's own view
     * state; they are plain fields read and written only through these accessors, and resetAd
     * clears all three together.
     */
    public static class AdvancedAdvantage extends Advantage {
        /**
         * Set through setHasNoCampaign; together with hasError it makes displayInterstitial leave
         * the view hidden.
         */
        private boolean hasNoCampaign = false;
        private boolean hasError = false;
        /**
         * Checked by tryToShowAd: once true, further show requests are skipped until resetAd sets
         * it back to false.
         */
        private boolean isLoaded = false;

        public AdvancedAdvantage(Activity activity, String licenseKey, String siteId, String position) {
            super(activity, licenseKey, siteId, position);
        }

        public boolean isLoaded() {
            return isLoaded;
        }

        public void setLoaded(boolean isLoaded) {
            this.isLoaded = isLoaded;
        }

        public boolean isHasError() {
            return hasError;
        }

        public void setHasError(boolean hasError) {
            this.hasError = hasError;
        }

        public boolean isHasNoCampaign() {
            return hasNoCampaign;
        }

        public void setHasNoCampaign(boolean hasNoCampaign) {
            this.hasNoCampaign = hasNoCampaign;
        }
    }

    private static final String TAG = AdvantageUtils.class.getSimpleName();

    /**
     * The inline feed ads below share one pattern: construct with a distinct position value, give
     * a full-width LinearLayout height, add location and targeting pairs, and turn off the ad web
     * view's handling of scroll events.
     */
    public static AdvancedAdvantage getFirstAdForMySiteFeed(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823600");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        // My-site and profile feed ads target only the user's saved realm, never a feed realm or
        // tag.
        addUserParameterToAd(ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getSecondAdForMySiteFeed(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823601");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addUserParameterToAd(ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    /**
     * Location and lottery feed ads add the given realm as feed pairs; a null realm leaves those
     * out, so only location and user pairs remain.
     */
    public static AdvancedAdvantage getFirstAdForLocationFeed(Realm realm, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823605");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(null, realm, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getSecondAdForLocationFeed(Realm realm, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823606");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(null, realm, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    /**
     * Unlike the inline feed ads, this one uses RelativeLayout parameters pinned to the parent's
     * bottom edge, a rule that takes effect only inside a RelativeLayout. It leaves scroll
     * handling at the library default.
     */
    public static AdvancedAdvantage getStickyAdForLocationFeed(Realm realm, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823607");
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP, activity.getResources()));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        ad.setLayoutParams(rlp);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(null, realm, ad);

        return ad;
    }

    public static AdvancedAdvantage getFirstAdForLotteryFeed(Realm realm, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823610");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(null, realm, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getSecondAdForLotteryFeed(Realm realm, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823611");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(null, realm, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getFirstAdForTagFeed(Tag tag, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823615");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        // Only the tag is passed, so the ad gets a feedtag pair from Tag.toString plus the user
        // pairs, and no feed realm pairs.
        addFeedParameterToAd(tag, null, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getSecondAdForTagFeed(Tag tag, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823616");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addFeedParameterToAd(tag, null, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getFirstAdForProfileFeed(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823620");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addLocationParametersToAd(activity, ad);
        addUserParameterToAd(ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    public static AdvancedAdvantage getSecondAdForProfileFeed(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823621");
        addLayoutParamsWithHeightToAd(activity, ad, Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP);
        addUserParameterToAd(ad);
        addLocationParametersToAd(activity, ad);
        ad.setAllowAdWebViewToHandleScrollEvent(false);

        return ad;
    }

    /**
     * Builds a document ad with full-width RelativeLayout parameters but no alignment rule,
     * targeting the document's tags, realm, category and id. Its handler shows the view only after
     * a load without error. On error it flags the ad, hides it and closes the current ad, so a
     * failed slot takes no space.
     */
    public static AdvancedAdvantage getStickyAdForDocument(Document document, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823627");
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP, activity.getResources()));

        ad.setLayoutParams(rlp);
        addDocumentParameterToAd(document, ad);
        addLocationParametersToAd(activity, ad);

        // The anonymous handler captures ad, so each callback acts on this same view; only
        // adLoaded and adError do anything.
        ad.setEventHandler(new EventHandler() {

            @Override
            public void adResized() {

            }

            @Override
            public void adNotify(Object adNotificationObject) {

            }

            @Override
            public void adLoaded(ENUM.LOADING_STATUS loadingStatus) {
                // Any other loading status leaves visibility as it was.
                if(loadingStatus == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
                    ad.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void adExpanded() {

            }

            @Override
            public void adError(String s) {
                Log.e(TAG, "An Error occured while loading ArticleAd: "+s);
                // Recording the error also makes displayInterstitial refuse to show this ad until
                // resetAd clears the flag.
                ad.setHasError(true);
                ad.setVisibility(View.GONE);
                ad.closeCurrentAd();
            }

            @Override
            public void adClosed() {

            }
        });

        return ad;
    }


    /**
     * Same setup as getStickyAdForDocument except for its position value, the disabled scroll
     * handling and the order in which location and document pairs are added.
     */
    public static AdvancedAdvantage getArticleAdForDocument(Document document, Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823625");
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(Defaults.ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP, activity.getResources()));

        ad.setLayoutParams(rlp);
        ad.setAllowAdWebViewToHandleScrollEvent(false);
        addLocationParametersToAd(activity, ad);
        addDocumentParameterToAd(document, ad);

        ad.setEventHandler(new EventHandler() {

            @Override
            public void adResized() {

            }

            @Override
            public void adNotify(Object adNotificationObject) {

            }

            @Override
            public void adLoaded(ENUM.LOADING_STATUS loadingStatus) {
                if(loadingStatus == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
                    ad.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void adExpanded() {

            }

            @Override
            public void adError(String s) {
                Log.e(TAG, "An Error occured while loading Sticky ArticleAd: "+s);
                ad.setHasError(true);
                ad.setVisibility(View.GONE);
                ad.closeCurrentAd();
            }

            @Override
            public void adClosed() {

            }
        });

        return ad;
    }

    /**
     * Interstitial and preload ads start hidden with a transparent web view background;
     * displayInterstitial makes them visible later. No layout parameters are set, so the parent's
     * generated defaults apply once the view is added.
     */
    public static AdvancedAdvantage getInterstitial(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823604");
        ad.setVisibility(View.GONE);
        ad.setAdWebViewBackgroundColor(Color.TRANSPARENT);
        addUserParameterToAd(ad);
        addLocationParametersToAd(activity, ad);

        return ad;
    }

     /**
      * Same setup as getInterstitial, with its own position value.
      */
     public static AdvancedAdvantage getPreloadAd(Activity activity) {
        final AdvancedAdvantage ad = new AdvancedAdvantage(activity,
                Definitions.advertisment().getAdvantageLicenseKey(),
                "",
                "2823603");
        ad.setVisibility(View.GONE);
        ad.setAdWebViewBackgroundColor(Color.TRANSPARENT);
        addUserParameterToAd(ad);
        addLocationParametersToAd(activity, ad);

        return ad;
    }

    /**
     * Returns an ad to its hidden initial state with all three flags false, so tryToShowAd and
     * displayInterstitial act on it again. It neither closes nor detaches the ad.
     */
    public static void resetAd(final AdvancedAdvantage ad) {
        ad.setVisibility(View.GONE);
        ad.setLoaded(false);
        ad.setHasError(false);
        ad.setHasNoCampaign(false);
    }

    /**
     * Shows the view only when neither flag is set; otherwise visibility is left untouched.
     */
    public static void displayInterstitial(final AdvancedAdvantage ad) {

        if(!ad.isHasNoCampaign() && !ad.isHasError()) {
            ad.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the current ad, drops its event handler and hides it, then detaches it from its
     * parent. Returns true only when a ViewGroup parent existed and the view was removed. A null
     * ad gives false, and so does an unattached one, though that one is still closed and hidden.
     */
    public static boolean tryToCloseAndHideInterstitial(final AdvancedAdvantage ad) {
        if(ad != null) {
            ad.closeCurrentAd();
            ad.setEventHandler(null);
            ad.setVisibility(View.GONE);

            if(ad.getParent() != null && ad.getParent() instanceof ViewGroup) {
                Log.i(TAG, "Remove ADvantage Interstitial from View");
                ViewGroup group = (ViewGroup) ad.getParent();

                group.removeView(ad);

                return true;
            }
        }

        return false;
    }

    /**
     * Works like tryToCloseAndHideInterstitial, but clears the handler before closing, never
     * changes visibility and returns nothing; a null ad is ignored.
     */
    public static void tryToCloseAndHideAd(final AdvancedAdvantage ad) {
        if(ad != null) {
            ad.setEventHandler(null);
            ad.closeCurrentAd();


            if(ad.getParent() != null && ad.getParent() instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) ad.getParent();
                group.removeView(ad);
            }
        }
    }

    public static void tryToShowAd(final AdvancedAdvantage ad) {
        // An ad already marked loaded is not shown again; resetAd is what allows another show.
        if(ad != null && !ad.isLoaded()) {
            // Runs showAd on the UI thread. Feed ads are attached only once loaded, so this must not
            // wait for the view to be attached (View.post does since API 24).
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(ad != null) {
                        Log.d(TAG, "Show Ad");
                        ad.showAd();
                    }
                }
            });
        }
    }

    /**
     * Posts showInterstitial to the view's own message queue, so it runs on the UI thread but may
     * wait until the view is attached, unlike tryToShowAd. No loaded check is made here.
     */
    public static void tryToShowInterstitial(final AdvancedAdvantage ad) {
        if(ad != null) {
            ad.post(new Runnable() {
                @Override
                public void run() {
                    if(ad != null) {
                        ad.showInterstitial();
                    }
                }
            });
        }
    }

    /**
     * Adds the user's saved realm as userlocation, userstate and userregion pairs, skipping each
     * value that is null or empty, then always adds the app name. With no saved realm only
     * prf[app] is added. Every factory method ends up calling this, directly or through
     * addFeedParameterToAd or addDocumentParameterToAd.
     */
    private static void addUserParameterToAd(final Advantage ad) {
        if(Preferences.me().getRealm() != null) {
            if(!Strings.isNullOrEmpty(Preferences.me().getRealm().getNormalizedName())) {
                ad.addAdserverParameter("prf[userlocation]", Preferences.me().getRealm().getNormalizedName());
            }

            if(!Strings.isNullOrEmpty(Preferences.me().getRealm().getNormalizedState())) {
                ad.addAdserverParameter("prf[userstate]", Preferences.me().getRealm().getNormalizedState());
            }

            if(!Strings.isNullOrEmpty(Preferences.me().getRealm().getNormalizedRegion())) {
                ad.addAdserverParameter("prf[userregion]", Preferences.me().getRealm().getNormalizedRegion());
            }
        }

        ad.addAdserverParameter("prf[app]", Definitions.api().getAppName());
    }

    /**
     * Either argument may be null. The tag and realm parts are independent, so passing both would
     * add the feedtag pair and the feed realm pairs together. The user pairs are always appended
     * last.
     */
    private static void addFeedParameterToAd(final Tag tag, final Realm realm, final Advantage ad) {
        if(tag != null) {
            ad.addAdserverParameter("prf[feedtag]", tag.toString());
        }

        if(realm != null) {
            if(!Strings.isNullOrEmpty(realm.getNormalizedName())) {
                ad.addAdserverParameter("prf[feedlocation]", realm.getNormalizedName());
            }

            if(!Strings.isNullOrEmpty(realm.getNormalizedState())) {
                ad.addAdserverParameter("prf[feedstate]", realm.getNormalizedState());
            }

            if(!Strings.isNullOrEmpty(realm.getNormalizedRegion())) {
                ad.addAdserverParameter("prf[feedregion]", realm.getNormalizedRegion());
            }
        }

        addUserParameterToAd(ad);
    }

    /**
     * document must not be null, since every branch dereferences it; the user pairs are appended
     * after the article pairs.
     */
    private static void addDocumentParameterToAd(final Document document, final Advantage ad) {
        if(document.getTags() != null) {
            // Tags are joined with hyphens and null entries are skipped, so tags a, null, b become
            // "a-b"; an empty list still adds the key.
            ad.addAdserverParameter("prf[articletag]", Joiner.on("-").skipNulls().join(document.getTags()));
        }

        if(document.getRealm() != null) {
            if(!Strings.isNullOrEmpty(document.getRealm().getNormalizedName())) {
                ad.addAdserverParameter("prf[articlelocation]", document.getRealm().getNormalizedName());
            }

            if(!Strings.isNullOrEmpty(document.getRealm().getNormalizedState())) {
                ad.addAdserverParameter("prf[articlestate]", document.getRealm().getNormalizedState());
            }

            if(!Strings.isNullOrEmpty(document.getRealm().getNormalizedRegion())) {
                ad.addAdserverParameter("prf[articleregion]", document.getRealm().getNormalizedRegion());
            }
        }

        // The category name is passed as returned, without the null-or-empty check used for the
        // realm fields above.
        if(document.getCategory() != null) {
            ad.addAdserverParameter("prf[articlecategory]", document.getCategory().getName());
        }

        if(document.getId() != null) {
            ad.addAdserverParameter("prf[articleid]", document.getId().toString());
        }

        addUserParameterToAd(ad);
    }

    /**
     * Only a MainActivity supplies coordinates, taken from its last known location. Any other
     * activity, or a null location, leaves lat and lng out and only logs. Values use Double's
     * default string form, so a latitude of 52.52 is sent as "52.52".
     */
    private static void addLocationParametersToAd(Activity activity, final AdvancedAdvantage ad) {
        ad.setDebugEnabled(true);

        if(activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            Location location = mainActivity.getLastLocation();
            Log.e(TAG, "Location: "+location);

            if(location != null) {
                ad.addAdserverParameter("prf[lat]", String.valueOf(location.getLatitude()));
                ad.addAdserverParameter("prf[lng]", String.valueOf(location.getLongitude()));

                Log.v(TAG, "Latitude: " + String.valueOf(location.getLatitude()) + " - Longitude: " + String.valueOf(location.getLongitude()));
            }
        } else {
            Log.e(TAG, "Activity Instance is not MainActivity -> "+activity.getClass().getSimpleName());
        }
    }

    private static String stringForCoordinate(double coordinate) {
        double floc = ( Math.abs(coordinate) );
        int limit=9;

		/*
         * Coordinate formatting
		 *
		 * < 10: 			7n
		 * > 10, < 100: 	8n
		 * > 100:			9n
		 *
		 * n = sign -> + = 0; - = 1
		 */

        if(floc < 100) {
            limit = 8;
        }

        if(floc < 10) {
            limit = 7;
        }

        if(coordinate < 0) {
            limit++;
        }

        Log.v(TAG, "Limit for Coordinate is "+limit);

        String dloc = String.valueOf(coordinate);
        dloc = dloc.replace(".", "");

        if(dloc.length() > limit) {
            dloc = dloc.substring(0, limit);
        } else if (dloc.length() < limit) {
            for(int i=0; i <= (limit - dloc.length()); i++) {
                dloc += "0";
            }
        }

        Log.v(TAG, "Coord is "+dloc);
        return dloc;
    }

    /**
     * Full width at a fixed dp height converted to pixels for the current screen; as LinearLayout
     * parameters they suit a LinearLayout parent.
     */
    private static void addLayoutParamsWithHeightToAd(Activity activity, AdvancedAdvantage ad, int heightInDp) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(heightInDp, activity.getResources()));
        ad.setLayoutParams(llp);
    }
}
