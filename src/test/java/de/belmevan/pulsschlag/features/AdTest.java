package de.belmevan.pulsschlag.features;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.galvovik.advantage.Core;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.AdvantageUtils.AdvancedAdvantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdTest extends FeatureTest {

    private MainActivity main;

    private Fragment fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    private static List<String> advantageLog() {
        return ShadowLog.getLogs().stream().map(item -> item.tag + ": " + item.msg).collect(Collectors.toList());
    }

    private static String request(String position) {
        return advantageLog().stream().filter(l -> l.contains("DownloadHtmlTask: url=") && l.contains("position=" + position)).findFirst().get();
    }

    private static void waitForLog(String text) {
        Host.await(() -> advantageLog().stream().anyMatch(line -> line.contains(text)));
    }

    /** Calls a member of the ad SDK that the app does not see (package-private), as the SDK calls it. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static WebView webView(Core ad) {
        return (WebView) call(ad, "getAdWebView");
    }

    /**
     * Behind the licence check: does what AdWebView does with a creative that passed it. The ad asks the ad server
     * stand-in (as load() does), the plugin named in the creative becomes active, the page loads and the engine
     * finishes it. Returns the creative.
     */
    private static String serve(Core ad) {
        // as load() leaves the view
        call(ad, "changeState", ENUM.STATES.LOADING);
        ad.setVisibility(View.VISIBLE);
        try {
            Field showing = Core.class.getDeclaredField("isPreloadShowing");
            showing.setAccessible(true);
            showing.set(ad, field(ad, "isPreload"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        String url = (String) call(ad, "getAdRequestUrl");
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (Object plugin : (List<?>) call(ad, "getRegisteredPlugins")) {
            if (html.contains(((Plugin) plugin).getUniqueId())) {
                call(ad, "setActivePlugin", plugin);
            }
        }
        webView(ad).loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        call(webView(ad), "setLoadingStatus", ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR);
        shadowOf(webView(ad)).getWebViewClient().onPageFinished(webView(ad), url);
        Host.idle();
        return html;
    }

    private static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void adsRequestedByTheAppEndInTheLicenceErrorAndAreDropped() {
        // a zone where it is three in the afternoon now
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - LocalTime.now(ZoneOffset.UTC).getHour() + 33) % 24 - 9)));
        main = awaitStartFeed(loginAsAnna());
        AdvancedAdvantage first = (AdvancedAdvantage) field(fragment(), "firstAd");
        waitForLog("An Error occured while loading first ListAd: Could not find a valid licence.");
        waitForLog("An Error occured while loading second ListAd: Could not find a valid licence.");
        assertEquals(View.GONE, first.getVisibility());
        assertFalse(first.isLoaded());
        assertEquals(4, ((PullToRefreshListView) content(main).findViewById(R.id.feed_list)).getRefreshableView().getAdapter().getCount() - 2);
        for (String param : new String[]{"prf%5Bapp%5D=woche", "prf%5Buserregion%5D=graz", "prf%5Buserlocation%5D=graz",
                "ADvertisementID=", "ADvantageSDKVersion="}) {
            assertTrue(param, request("2823600").contains(param));
        }
        // the request's date tells the afternoon from the morning
        String date = request("2823600").replaceAll(".*[?&]ADDate=(\\d{14}).*", "$1");
        TimeZone.setDefault(zone);
        assertTrue(date, Integer.parseInt(date.substring(8, 10)) >= 12);

        // a start while logged in asks for the preload ad
        host = Host.launch();
        main = host.top(MainActivity.class);
        waitForLog("An Error occured while loading PreloadAd: Could not find a valid licence.");
        AdvancedAdvantage preload = (AdvancedAdvantage) field(main, "advantagePreloadAd");
        assertEquals(View.GONE, preload.getVisibility());
        assertEquals(ENUM.STATES.HIDDEN, call(preload, "getState"));
        // the targeting parameters of the app and of the SDK
        for (String param : new String[]{"prf%5Bapp%5D=woche", "prf%5Buserlocation%5D=graz", "prf%5Buserstate%5D=steiermark",
                "prf%5BADvantageSDKVersion%5D=02000000", "ADorientation=portrait", "ADvertisementID=", "ADNetwork="}) {
            assertTrue(param, request("2823603").contains(param));
        }
    }

    @Test
    public void aServedFeedAdIsRowTwoUntilTheCreativeClosesIt() {
        main = awaitStartFeed(loginAsAnna());
        waitForLog("second ListAd: Could not find a valid licence.");
        AdvancedAdvantage first = (AdvancedAdvantage) field(fragment(), "firstAd");
        String creative = serve(first);
        assertTrue(creative.contains("Anzeige 2823600"));
        assertTrue(creative.contains("userlocation=graz"));
        assertTrue(first.isLoaded());
        ListView list = ((PullToRefreshListView) content(main).findViewById(R.id.feed_list)).getRefreshableView();
        assertEquals(5, list.getAdapter().getCount() - 2);
        View adRow = list.getAdapter().getView(2, null, list);
        assertSame(first, ((ViewGroup) adRow).getChildAt(0));
        // the creative's script reports its height through the core bridge; a box top can make it fractional
        call(shadowOf(webView(first)).getJavascriptInterface("CoreJSBridge"), "setAdHeight", "260.5");
        Host.await(() -> first.getLayoutParams().height == (int) (260.5 * main.getResources().getDisplayMetrics().density));
        list.performItemClick(adRow, 2, 2);
        Host.idle();
        assertFalse(fragment() instanceof DetailsFragment);

        // the creative's close (mraid://close) hides it and the row goes
        assertTrue(shadowOf(webView(first)).getWebViewClient().shouldOverrideUrlLoading(webView(first), "mraid://close"));
        assertFalse(first.isLoaded());
        assertEquals(4, list.getAdapter().getCount() - 2);
    }

    @Test
    public void stickyAdShowsOverTheNearbyFeedAndGivesWayOnError() {
        main = awaitStartFeed(loginAsAnna());
        click(main.findViewById(R.id.menu_button_nearme));
        waitForLog("StickyAd in LocationFeed: Could not find a valid licence.");
        AdvancedAdvantage sticky = (AdvancedAdvantage) field(fragment(), "stickyAd");
        View participate = content(main).findViewById(R.id.feed_participate_button);
        assertEquals(View.VISIBLE, participate.getVisibility());
        assertTrue(serve(sticky).contains("Anzeige 2823607"));
        assertEquals(View.VISIBLE, sticky.getVisibility());
        assertSame(content(main).findViewById(R.id.container), sticky.getParent());
        assertEquals(View.GONE, participate.getVisibility());
        // a failing page (the engine's error) closes it again
        shadowOf(webView(sticky)).getWebViewClient().onReceivedError(webView(sticky), -2, "offline", "http://ad");
        assertEquals(View.GONE, sticky.getVisibility());
        assertEquals(View.VISIBLE, participate.getVisibility());
    }

    @Test
    public void interstitialComesOnTheFifthScreenAndPreloadAdGetsItsCloseButton() {
        main = awaitStartFeed(loginAsAnna());
        for (int i = 0; i < 5; i++) {
            ListView list = ((PullToRefreshListView) content(main).findViewById(R.id.feed_list)).getRefreshableView();
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            Host.await(() -> fragment() instanceof DetailsFragment);
            main.popFragment();
            Host.await(() -> !(fragment() instanceof DetailsFragment));
        }
        AdvancedAdvantage interstitial = (AdvancedAdvantage) field(main, "advantageInterstitial");
        waitForLog("Interstitial: Could not find a valid licence.");
        assertTrue(serve(interstitial).contains("Anzeige 2823604"));
        assertEquals(View.VISIBLE, interstitial.getVisibility());
        // a creative without campaign is taken away
        call(interstitial, "changeState", ENUM.STATES.LOADING);
        call(webView(interstitial), "setLoadingStatus", ENUM.LOADING_STATUS.LOAD_WITHOUT_CAMPAIGN);
        shadowOf(webView(interstitial)).getWebViewClient().onPageFinished(webView(interstitial), "http://ad");
        assertNull(interstitial.getParent());

        host = Host.launch();
        main = host.top(MainActivity.class);
        AdvancedAdvantage preload = (AdvancedAdvantage) field(main, "advantagePreloadAd");
        waitForLog("PreloadAd: Could not find a valid licence.");
        // shown again as the start-up ad it is (the request fails as before), then served behind the check
        ShadowLog.clear();
        call(preload, "showInterstitial");
        waitForLog("PreloadAd: Could not find a valid licence.");
        serve(preload);
        assertEquals(View.VISIBLE, preload.getVisibility());
        View closeArea = (View) call(preload, "getCloseArea");
        assertEquals(View.GONE, closeArea.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, closeArea.getVisibility());
        click(closeArea);
        assertEquals(View.GONE, preload.getVisibility());
    }

    @Test
    public void mraidCommandsOpenExpandResizeAndAddCalendarEvents() {
        main = awaitStartFeed(loginAsAnna());
        AdvancedAdvantage ad = AdvantageUtils.getFirstAdForMySiteFeed(main);
        serve(ad);
        Plugin mraid = (Plugin) call(ad, "getActivePlugin");
        assertSame(((List<?>) call(ad, "getRegisteredPlugins")).get(0), mraid);
        String landing = backend.baseUrl + "/adserver/landing?position=2823600";

        assertTrue(mraid.handleCommand("open", params("url", landing)));
        assertEquals(landing, shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(mraid.handleCommand("expand", params()));
        assertEquals(ENUM.STATES.EXPANDED, call(ad, "getState"));
        View expanded = main.findViewById(android.R.id.content).findViewWithTag("ad-expand-container");
        assertSame(webView(ad), ((ViewGroup) expanded).getChildAt(0));
        assertTrue(mraid.handleCommand("close", params()));
        assertEquals(ENUM.STATES.DEFAULT, call(ad, "getState"));
        assertNull(expanded.getParent());

        assertTrue(mraid.handleCommand("setresizeproperties", params("width", "300", "height", "250", "offsetX", "0", "offsetY", "0")));
        assertTrue(mraid.handleCommand("resize", params()));
        assertEquals(ENUM.STATES.RESIZED, call(ad, "getState"));
        assertTrue(mraid.handleCommand("close", params()));

        assertTrue(mraid.handleCommand("createcalendarevent", params("params",
                "{\"description\":\"Stadtfest\",\"summary\":\"Am Hauptplatz\",\"start\":\"2026-06-24T18:00+02:00\",\"end\":\"2026-06-24T23:00+02:00\",\"location\":\"Graz\"}")));
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Stadtfest", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("GMT+02:00", event.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));

        assertTrue(mraid.handleCommand("playvideo", params("url", backend.baseUrl + "/clip.mp4")));
        assertEquals("video/*", shadowOf(main).getNextStartedActivity().getType());

        // the creative's script calls the bridge, which hands the command to the UI thread
        call(mraid.getJSBridge(), "open", landing);
        Host.idle();
        assertEquals(landing, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownCommandsMissingPluginAndDownloadErrorsAreHandled() {
        main = awaitStartFeed(loginAsAnna());
        AdvancedAdvantage ad = AdvantageUtils.getFirstAdForMySiteFeed(main);
        List<String> errors = new java.util.ArrayList<>();
        ad.setEventHandler(new com.galvovik.advantage.EventHandler() {
            public void adLoaded(ENUM.LOADING_STATUS s) { }
            public void adError(String error) { errors.add(error); }
            public void adClosed() { }
            public void adExpanded() { }
            public void adResized() { }
            public void adNotify(Object o) { }
        });
        WebView web = webView(ad);
        // no plugin active yet: a link or a mail link opens outside, tel: is not permitted here
        call(ad, "changeState", ENUM.STATES.DEFAULT);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/"));
        assertEquals("http://example.org/", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:anzeigen@example.org"));
        assertEquals("mailto:anzeigen@example.org", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0316123");
        assertNull(shadowOf(main).getNextStartedActivity());

        serve(ad);
        Plugin mraid = (Plugin) call(ad, "getActivePlugin");
        assertFalse(mraid.handleCommand("dance", params()));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://dance?x=1"));
        // a two-part expand whose page is missing: the download fails
        assertTrue(mraid.handleCommand("expand", params("url", backend.baseUrl + "/adserver/fehlt")));
        Host.await(() -> !errors.isEmpty());
        assertEquals("WebView received an error: code 404", errors.get(0));
        assertEquals(ENUM.STATES.ERROR, call(ad, "getState"));
    }
}
