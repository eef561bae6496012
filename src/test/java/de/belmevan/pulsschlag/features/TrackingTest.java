/*
 * Drives the app under Robolectric and checks the log lines that the analytics,
 * audience-measurement and crash-reporting code write, read back from ShadowLog by tag. log
 * reduces a tag's entries to their message texts, and waitForLog blocks through Host.await until a
 * given text appears, for lines written only after asynchronous work. Each test first logs in
 * through loginAsAnna, then moves through screens and matches the expected lines exactly.
 */
package de.belmevan.pulsschlag.features;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.gcm.GCMIntentService;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import static org.junit.Assert.assertTrue;

public class TrackingTest extends FeatureTest {

    private MainActivity main;

    private static List<String> log(String tag) {
        // Only the message texts are kept, so contains asks whether the exact line was logged at
        // any point so far, not only last.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void waitForLog(String tag, String text) {
        Host.await(() -> log(tag).contains(text));
    }

    @Test
    public void screensAndGallerySwipesReachAnalytics() {
        main = loginAsAnna();
        // These two hits are checked without waiting, so they must already be logged when
        // loginAsAnna returns.
        assertTrue(log("GAv4").contains("Hit: {&cd=login, &t=appview, &tid=UA-0000000-1}"));
        assertTrue(log("GAv4").contains("Hit: {&cd=feed_mysite, &t=appview, &tid=UA-0000000-1}"));
        awaitStartFeed(main);
        click(main.findViewById(R.id.menu_button_nearme));
        // The hit for the near-me feed follows the click asynchronously, so it is awaited rather
        // than asserted.
        waitForLog("GAv4", "Hit: {&cd=feed_nearme, &t=appview, &tid=UA-0000000-1}");

        // The near-me feed must finish loading (nine documents) before switching back to my site.
        waitForLog("FeedFragment", "FinishedLoading -> Document Count: 9");
        click(main.findViewById(R.id.menu_button_mysite));
        awaitStartFeed(main);
        ViewPager gallery = content(main).findViewById(R.id.feed_cell_imagegallery);
        gallery.setCurrentItem(1);
        // Lets the page-change handling run, so the swipe event is logged before it is read.
        Host.idle();
        // The event value is the id of the second image of document 1, the page the gallery was
        // moved to.
        long imageId = backend.documents.get(1L).imageIds.get(1);
        assertTrue(log("GAv4").contains("Hit: {&cd=feed_mysite, &ea=action_swipe, &ec=category_ux, &el=label_gallery, &ev=" + imageId
                + ", &t=event, &tid=UA-0000000-1}"));
    }

    @Test
    public void pagesCommitTheirAudienceCodeAndMainOffersTheSurvey() {
        main = loginAsAnna();
        assertTrue(log("SpringMobileSurvey").contains("Survey for site woche, app woche in MainActivity"));
        waitForLog("SpringMobile", "Commit for site woche, app woche: {cp=RedCont/Nachrichten/Nachrichtenueberblick}");
        awaitStartFeed(main);
        click(main.findViewById(R.id.menu_button_lottery));
        waitForLog("SpringMobile", "Commit for site woche, app woche: {cp=UnterhaltungGames/Games/Gewinnspiele}");
    }

    @Test
    public void crashReportsKnowTheUserAfterLoginAndGetLoggedErrors() {
        loginAsAnna();
        assertTrue(log("Crashlytics").containsAll(List.of("User identifier: 1", "User email: anna@example.com", "User name: Anna Huber")));
        // a push without content is reported
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // onHandleIntent is called directly with a RECEIVE intent that carries no extras, the push
        // without content.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        assertTrue(log("Crashlytics").stream().anyMatch(t -> t.startsWith("GCMIntentService: Error receiving Notification - no Content!")));
    }
}
