/*
 * Exercises notifications under Robolectric: the drawer and badge fed from backend.notifications,
 * the push settings, GCM registration and incoming pushes. GCM is simulated by broadcasting the
 * RECEIVE intent to the app's package and then running each service the receiver started through
 * runStartedServices. Delayed main-thread work such as the badge poll and the drawer refresh runs
 * only when later moves the main looper's clock. main holds the current MainActivity and must be
 * replaced after recreate or tapNotification, because badge, drawer and shown read from it.
 */
package de.belmevan.pulsschlag.features;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.gcm.GCMIntentService;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends FeatureTest {

    /**
     * Starts of the seeded unread rows; they are matched by prefix because a row's joined text
     * continues after them.
     */
    private static final String UNREAD_FOLLOW = "Clara Wolf folgt dir jetzt";
    private static final String UNREAD_IMAGE_LIKE = "Clara Wolf gefällt dein Foto";
    private static final String UNREAD_COMMENT = "Bernd Maier hat deinen Beitrag Herbstspaziergang kommentiert: Wunderschön!";

    private MainActivity main;

    // ---- helpers ----

    /** Runs the services the GCM receiver started, as Android would, then lets their main-thread posts run. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idles first so the broadcast receiver runs and records its startService call.
        Host.idle();
        // Robolectric only records started services. Each one is built and its onHandleIntent
        // called directly, and the loop repeats because handling an intent can start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only GCMIntentService is expected to be started here; any other service fails the
            // test.
            assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
            Host.idle();
        }
    }

    /** Logs in as Anna, lets GCM's registration answer reach the app and waits until the backend holds the device. */
    private String loginWithPush() {
        main = loginAsAnna();
        // Registration starts at app start; running the service delivers the registration answer
        // that stores the token.
        runStartedServices();
        String token = Preferences.general().getDeviceToken();
        assertNotNull(token);
        // The token reaches the backend asynchronously, so the test waits until the backend lists
        // the device.
        Host.waitFor(() -> backend.devices.containsKey(token));
        return token;
    }

    /** Lets the main looper's clock run on (delayed posts: badge poll, drawer refresh). */
    private static void later(long millis) {
        // Runs every post due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    private View badge() {
        // The navigation bar view tagged 4 is used as the unread badge.
        return main.getNavigationBar().findViewWithTag(4);
    }

    private View drawer() {
        return main.findViewById(R.id.slidingmenu_notification_frame);
    }

    private ListView drawerList() {
        return ((PullToRefreshListView) drawer().findViewById(R.id.list)).getRefreshableView();
    }

    /** Taps the bell and waits until the drawer's list has loaded. */
    private ListView openDrawer() {
        // The view tagged 2 opens the secondary sliding menu that holds the drawer.
        click(main.getNavigationBar().findViewWithTag(2));
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        // Moves the clock past the drawer's delayed refresh, then waits for the refresh to end.
        later(600);
        PullToRefreshListView list = drawer().findViewById(R.id.list);
        Host.waitFor(() -> !list.isRefreshing());
        return drawerList();
    }

    /**
     * Builds a fresh view for every adapter position instead of reading on-screen children, so
     * header and off-screen rows are included; each row becomes its texts joined with spaces.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(String.join(" ", Host.texts(adapter.getView(i, null, list))));
        }
        return texts;
    }

    private static void clickRow(ListView list, String startOfText) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(startOfText)) {
                // Clicks with a freshly built view for the first matching row, then idles so the
                // click's effects run; with no match, the error below lists every row text.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + startOfText + " in " + rows);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    /** The backend sends a push: GCM delivers it to the app's package, the receiver starts the GCM service. */
    private static void receivePush(String title, String badge, String targetType, String targetId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Addressing the app's package is what lets its GCM receiver take the broadcast.
        push.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        push.putExtra("title", title);
        push.putExtra("message", "Nachricht");
        push.putExtra("sound", "default");
        // All extras are strings, as GCM delivers them; the title may be null to test the fallback
        // to the message.
        push.putExtra("badge", badge);
        push.putExtra("target_type", targetType);
        push.putExtra("target_id", targetId);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        runStartedServices();
    }

    private static List<android.app.Notification> systemNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app has posted so far, in the order the shadow keeps.
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the system notification with this text: its PendingIntent starts the app's launch activity. */
    private void tapNotification(String text) {
        // get() throws when no notification has this content text, which fails the test.
        android.app.Notification notification = systemNotifications().stream()
                .filter(n -> text.equals(shadowOf(n).getContentText().toString())).findFirst().get();
        // Launches a new host from the intent saved in the PendingIntent, replacing the old host;
        // main is only updated when that launch lands on MainActivity.
        host = Host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        if (host.top() instanceof MainActivity) {
            main = (MainActivity) host.top();
        }
    }

    // ---- badge and new notifications ----

    @Test
    public void badgeShowsTheUnreadCountAndTheOpenDrawerOffersNewOnes() {
        main = loginAsAnna();
        Host.waitFor(() -> badge().getVisibility() == View.VISIBLE);
        // The seeded data holds three unread notifications for Anna.
        assertEquals("3", Host.texts(badge()).get(0));

        ListView list = openDrawer();
        // Six rows besides the header: the three unread, the "Bereits gelesen" separator and two
        // read rows.
        assertEquals(5 + 1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // a like on Anna's post arrives while the drawer is open; the next poll (60 s) offers it
        Backend.Notification n = new Backend.Notification();
        // Actor 2 liking document 3; created is stored in unix seconds.
        n.id = 999; n.userId = 1; n.actorId = 2; n.type = "like-document"; n.documentId = 3L; n.created = System.currentTimeMillis() / 1000;
        synchronized (backend) { backend.notifications.add(n); }
        // Advances the clock by the 60-second poll interval so the poll finds the new like.
        later(60000);
        View button = drawer().findViewById(R.id.new_notifications_button);
        Host.waitFor(() -> Host.texts(button).equals(List.of("1 neue Benachrichtigung")));
        click(button);
        later(600);
        // Tapping the button reloads the list, and the new like becomes the first row after the
        // pull header.
        Host.waitFor(() -> rows(drawerList()).get(1).startsWith("Bernd Maier gefällt dein Beitrag Abendstimmung"));
    }

    // ---- the drawer's list ----

    @Test
    public void drawerListsUnreadFirstThenReadAndMarksThemRead() {
        main = loginAsAnna();
        ListView list = openDrawer();
        // row 0 is the list's pull header
        List<String> rows = rows(list).subList(1, 7);
        assertTrue(rows.get(0), rows.get(0).startsWith(UNREAD_FOLLOW));
        assertTrue(rows.get(1), rows.get(1).startsWith(UNREAD_IMAGE_LIKE));
        assertTrue(rows.get(2), rows.get(2).startsWith(UNREAD_COMMENT));
        assertEquals("Bereits gelesen", rows.get(3));
        assertTrue(rows.get(4), rows.get(4).startsWith("Bernd Maier gefällt dein Beitrag Herbstspaziergang"));
        assertTrue(rows.get(5), rows.get(5).startsWith("Redaktion: Jetzt beim Gewinnspiel Gewinne Konzertkarten mitmachen"));
        // Opening the drawer marked every one of user 1's notifications as read on the backend.
        assertTrue(backend.notifications.stream().allMatch(n -> n.userId != 1 || n.read));
    }

    @Test
    public void drawerShowsNoRowsWhenTheServerFails() {
        // notifications whose author no longer exists make the server fail on both lists
        for (boolean read : new boolean[]{true, false}) {
            Backend.Notification n = new Backend.Notification();
            // Actor 77 does not exist, so both the read and the unread list requests fail.
            n.id = read ? 990 : 991; n.userId = 1; n.actorId = 77; n.type = "follow-in"; n.read = read;
            backend.notifications.add(n);
        }
        main = loginAsAnna();
        ListView list = openDrawer();
        // No rows beyond the header; the list's empty view shows instead.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    // ---- opening a notification ----

    @Test
    public void tappingANotificationOpensWhatItIsAbout() {
        main = loginAsAnna();
        ListView list = openDrawer();

        clickRow(list, UNREAD_COMMENT);
        Host.waitFor(() -> shown() instanceof DetailsFragment);
        // Opening a target also closes the sliding menu.
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertTrue(Host.texts(shown().getView()).contains("Herbstspaziergang"));

        list = openDrawer();
        clickRow(list, UNREAD_FOLLOW);
        Host.waitFor(() -> shown() instanceof UserProfileFragment);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        // The profile's name appears in the navigation bar; the message prints the bar's texts
        // when it does not.
        assertTrue(Host.texts(main.getNavigationBar()).toString(), Host.texts(main.getNavigationBar()).contains("Clara Wolf"));

        list = openDrawer();
        clickRow(list, UNREAD_IMAGE_LIKE);
        ImageGalleryActivity gallery = host.top(ImageGalleryActivity.class);
        // The liked photo opens alone in the gallery, as the "1 von 1" counter shows.
        assertTrue(Host.texts(gallery.getWindow().getDecorView()).contains("1 von 1"));
    }

    @Test
    public void aNotificationAboutADeletedPostShowsAnErrorToast() {
        main = loginAsAnna();
        ListView list = openDrawer();
        // Document 10 is the commented post; removing it after the drawer has loaded makes the
        // tap's request fail.
        synchronized (backend) { backend.documents.remove(10L); }
        clickRow(list, UNREAD_COMMENT);
        Host.waitFor(() -> main.getString(R.string.toast_an_error_occured).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown() instanceof DetailsFragment);
    }

    @Test
    public void aNotificationsPostAnsweringAfterARotationIsDropped() {
        main = loginAsAnna();
        ListView list = openDrawer();
        // Tap and rotation both run while this thread holds the backend's monitor, so the answer
        // to the post request arrives only after the rotation and must be dropped.
        synchronized (backend) {
            clickRow(list, UNREAD_COMMENT);
            main = (MainActivity) host.recreate();
        }
        // Waits for the recreated screen's start feed, so the late answer has had time to arrive
        // before the check below.
        awaitStartFeed(main);
        assertFalse(shown() instanceof DetailsFragment);
    }

    // ---- push settings ----

    @Test
    public void pushSwitchesReachTheBackend() {
        String token = loginWithPush();
        click(main.findViewById(R.id.menu_navigationbar));
        // The menu item tagged 3 appears only after the navigation bar menu has opened.
        Host.waitFor(() -> main.getNavigationBar().findViewWithTag(3) != null);
        click(main.getNavigationBar().findViewWithTag(3));
        ListView options = shown().getView().findViewById(R.id.list);
        clickRow(options, main.getString(R.string.options_item_push));
        ListView switches = shown().getView().findViewById(R.id.list);
        // Five switch rows follow a blank header row.
        assertEquals(List.of("Likes auf meine Beiträge", "Likes auf meine Fotos", "Kommentare", "Neue Follower", "Gewinnspiele"),
                rows(switches).subList(1, 6));
        // the second row (after the blank header): likes on images
        View row = switches.getAdapter().getView(2, null, switches);
        Switch toggle = row.findViewById(R.id.toggle);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Turning the switch off sends the device params again, with "0" for image likes.
        Host.waitFor(() -> "0".equals(backend.devices.get(token).params.get("notification_like_image")));
        // Only the toggled setting changes; the others stay "1".
        assertEquals("1", backend.devices.get(token).params.get("notification_like_document"));
        assertFalse(Preferences.general().isNotificationsForLikesOnImages());
        // scrolling reuses the cell for the first row, whose switch is on: the second row's setting stays off
        switches.getAdapter().getView(1, row, switches);
        assertFalse(Preferences.general().isNotificationsForLikesOnImages());
        assertTrue(Preferences.general().isNotificationsForLikesOnPosts());
    }

    // ---- push registration ----

    @Test
    public void startRegistersForPushAndLoginSendsTheToken() {
        String token = loginWithPush();
        Backend.Device device = backend.devices.get(token);
        // The device is tied to the logged-in user 1.
        assertEquals(1, device.userId);
        assertEquals("android", device.params.get("device_type"));
        // The token stored by the app matches the one GCMRegistrar keeps.
        assertEquals(token, GCMRegistrar.getRegistrationId(main));
    }

    // ---- receiving a push ----

    @Test
    public void aPushShowsASystemNotificationThatOpensItsTarget() {
        loginWithPush();
        receivePush("Bernd Maier gefällt dein Beitrag", "2", "document", "10");
        android.app.Notification shown = systemNotifications().get(0);
        // The system notification's title is always the app name; the push title becomes the
        // content text that tapNotification matches.
        assertEquals(main.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        tapNotification("Bernd Maier gefällt dein Beitrag");
        Host.waitFor(() -> shown() instanceof DetailsFragment);
        assertTrue(Host.texts(shown().getView()).contains("Herbstspaziergang"));
        // a rotation keeps the opened post and does not open it again
        int screens = main.getSupportFragmentManager().getBackStackEntryCount();
        main = (MainActivity) host.recreate();
        Host.waitFor(1000);
        assertEquals(screens, main.getSupportFragmentManager().getBackStackEntryCount());

        receivePush("Clara Wolf folgt dir", "1", "user", "3");
        tapNotification("Clara Wolf folgt dir");
        Host.waitFor(() -> shown() instanceof UserProfileFragment);
        assertTrue(Host.texts(main.getNavigationBar()).contains("Clara Wolf"));

        // without a title the message is shown
        receivePush(null, "1", "image", "4");
        // One system notification per push received so far: three.
        assertEquals(3, systemNotifications().size());
        tapNotification("Nachricht");
        // The image push opens ImageGalleryActivity on top.
        host.top(ImageGalleryActivity.class);
    }

    @Test
    public void aPushAboutADeletedPostShowsAnErrorToast() {
        loginWithPush();
        // There is no post 4711, so opening it ends in the error toast.
        receivePush("Neu", "1", "document", "4711");
        tapNotification("Neu");
        Host.waitFor(() -> main.getString(R.string.toast_an_error_occured).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown() instanceof DetailsFragment);
    }

    // ---- unregistering ----

    @Test
    public void unregisteringFromGcmDropsTheTokenOnTheBackend() {
        String token = loginWithPush();
        GCMRegistrar.unregister(main);
        // Unregistering starts the GCM service; running it clears the local token and removes the
        // device from the backend.
        runStartedServices();
        assertNull(Preferences.general().getDeviceToken());
        Host.waitFor(() -> !backend.devices.containsKey(token));
    }
}
