/*
 * Robolectric feature tests that drive MainActivity through its side menu, navigation bar, Back
 * key and feed screens against the fake backend. Each test checks which fragment fills the content
 * frame, the bar title, the place label and the ordered post titles. Each test first edits backend
 * fields, then logs in, which sets the shared main field (usually through loginAndLoad), and then
 * works through private helpers that all read views from main. titles() walks the feed adapter,
 * row() scrolls a post into view before returning its child view, and pull() and
 * simulateLocation() send made-up touch and GPS input. Data added with addPost reaches a feed only
 * on its next load, so tests add posts before logging in or before a pull.
 */
package de.belmevan.pulsschlag.features;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.GetLocationForFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.LotteryFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.MySiteFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.TagFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;

import static de.belmevan.pulsschlag.Host.await;
import static de.belmevan.pulsschlag.features.DetailsTest.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu, notification drawer, navigation bar and Back, and the feeds. */
@Config(qualifiers = "w360dp-h1400dp")
public class FeedTest extends FeatureTest {

    /**
     * Nine titles in the exact order the near-me feed lists them for the stored place Graz; tests
     * compare with equals, so both count and order matter.
     */
    private static final List<String> GRAZ = List.of("Stadtfest am Hauptplatz", "Abendstimmung", "Neueröffnung in der Herrengasse",
            "Konzert im Stadtpark", "Herbstspaziergang", "Dein Sommerfoto", "Fotowettbewerb: Dein Graz",
            "Quiz: Wie alt ist der Uhrturm?", "Gewinne Konzertkarten");
    /**
     * Assigned by every test at login; every helper below dereferences it, so calling a helper
     * before login throws NullPointerException.
     */
    private MainActivity main;

    // ---- menu, drawer, navigation bar and Back ----

    @Test
    public void menuDrawerBarBackAndSystemBackMoveAround() {
        loginAndLoad();
        assertEquals("Meine Seite", barTitle());
        SlidingMenu menu = main.getSlidingMenu();
        // Tag 0 of the navigation bar is the menu button, so this opens the primary sliding menu.
        click(bar(0));
        assertTrue(menu.isMenuShowing());
        assertTrue(Host.texts(main.findViewById(R.id.slidingmenu_menu_frame)).containsAll(
                List.of("Anna Huber", "Meine Seite", "In meiner Nähe", "Gewinnspiele", "Beitrag erstellen", "Tour")));
        click(main.findViewById(R.id.menu_button_lottery));
        assertFalse(menu.isMenuShowing());
        assertTrue(current() instanceof LotteryFeedFragment);
        assertEquals("Gewinnspiele", barTitle());
        await(() -> titles().size() == 4);

        tapRow("Dein Sommerfoto");
        assertTrue(current() instanceof DetailsFragment);
        // On the details screen the menu button is gone and the back button (tag 1) takes its
        // place.
        assertNull(bar(0));
        click(bar(1));
        assertTrue(current() instanceof LotteryFeedFragment);
        assertEquals("Gewinnspiele", barTitle());
        // Back returns to the lottery feed and removes the back button again.
        assertNull(bar(1));

        // Tag 2 opens the secondary (notification) drawer; the first Back only closes it, and only
        // the second finishes the activity.
        click(bar(2));
        assertTrue(menu.isSecondaryMenuShowing());
        pressBack();
        assertFalse(menu.isMenuShowing());
        assertFalse(main.isFinishing());
        pressBack();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensOwnProfileCreatePostAndTour() {
        loginAndLoad();
        openMenuItem(R.id.menu_navigationbar);
        assertTrue(current() instanceof UserProfileFragment);
        assertFalse(main.getSlidingMenu().isMenuShowing());

        openMenuItem(R.id.menu_button_createcontent);
        // getNextStartedActivityForResult removes the intent it returns from the shadow's queue,
        // so the later getNextStartedActivity sees the tour intent rather than this one.
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContentActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_CONTENT, create.requestCode);

        openMenuItem(R.id.menu_button_tour);
        Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), tour.getComponent().getClassName());
        // The tour is started with the boolean extra "modal" set; false is only the fallback when
        // the extra is missing.
        assertTrue(tour.getBooleanExtra("modal", false));
    }

    @Test
    public void aFeedLeftRightAfterItShowsDoesNotCrash() {
        // Unlike loginAndLoad, this logs in without waiting for the first feed, so the near-me
        // feed is opened while the start feed may still be loading.
        main = loginAsAnna();
        openMenuItem(R.id.menu_button_nearme);
        await(() -> titles().equals(GRAZ));
    }

    @Test
    public void backAfterReTappingTheShownMenuItemLeavesTheApp() {
        loginAndLoad();
        openMenuItem(R.id.menu_button_nearme);
        // Tapping the item that is already shown a second time must not add another entry, so one
        // Back finishes the activity.
        openMenuItem(R.id.menu_button_nearme);
        pressBack();
        assertTrue(main.isFinishing());
    }

    // ---- my site ----

    @Test
    public void mySiteFeedListsThePostsOfFollowedPeopleAndOwnPosts() {
        loginAndLoad();
        assertTrue(current() instanceof MySiteFeedFragment);
        await(() -> titles().size() == 4);
        // Only four of the GRAZ posts are on Anna's own page, in this order.
        assertEquals(List.of("Stadtfest am Hauptplatz", "Abendstimmung", "Konzert im Stadtpark", "Herbstspaziergang"), titles());
        // Author and place texts fill in after the titles, so this waits on them separately.
        await(() -> Host.texts(row("Stadtfest am Hauptplatz")).containsAll(List.of("Bernd Maier", "Hauptplatz")));
        List<String> cell = Host.texts(row("Herbstspaziergang"));
        assertTrue(cell.toString(), cell.containsAll(List.of("Anna Huber", "Gefällt mir", "Kommentieren", "Teilen")));
        // A comment preview keeps its author and text in one view, so it is matched with contains
        // rather than equality.
        assertTrue(cell.toString(), cell.stream().anyMatch(t -> t.contains("Bernd Maier") && t.contains("Wunderschön!")));
    }

    @Test
    public void mySiteOfSomeoneFollowingNobodyLinksToNearMeAndHelp() {
        // Dora is in realm 1 and follows nobody; her login opens the near-me feed instead of her
        // own page, as checked below.
        Backend.User dora = new Backend.User();
        dora.id = 50;
        dora.name = "Dora Lang";
        dora.email = "dora@example.com";
        dora.password = "dora1234";
        dora.realmId = 1L;
        backend.users.put(dora.id, dora);
        main = loginAs("dora@example.com", "dora1234");
        assertTrue(current() instanceof LocationFeedFragment);
        await(() -> titles().equals(GRAZ));

        openMenuItem(R.id.menu_button_mysite);
        assertTrue(current() instanceof MySiteFeedFragment);
        TextView empty = (TextView) feed().getEmptyView();
        // The empty view's text is set only after the load ends, so the wait checks both
        // visibility and text.
        await(() -> empty.isShown() && empty.getText().toString().startsWith("Du folgst noch niemandem."));
        assertEquals("Du folgst noch niemandem. Entdecke Beiträge in deiner Nähe oder lies die Hilfe.", empty.getText().toString());

        // tapLink from DetailsTest taps the span of the empty view's text that carries this
        // wording.
        tapLink(empty, "Hilfe");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The help link opens WebViewActivity with the URL extra built from the backend's base URL
        // plus "/hilfe".
        assertEquals(backend.baseUrl + "/hilfe", web.getStringExtra("URL"));

        tapLink(empty, "in deiner Nähe");
        await(() -> current() instanceof LocationFeedFragment && titles().equals(GRAZ));
    }

    @Test
    public void theNearMeFeedAskedForWhileAnotherScreenCoversMainShowsOnReturn() {
        loginAndLoad();
        // ContentActivity now covers main, and the broadcast below reaches main while it is in the
        // background.
        click(main.findViewById(R.id.menu_button_createcontent));
        host.top(ContentActivity.class);
        BroadcastUtils.displayLocationFeed(main);
        Host.idle();
        host.back();
        // Only after returning to main must the near-me feed be shown with the Graz posts.
        await(() -> current() instanceof LocationFeedFragment && titles().equals(GRAZ));
    }

    // ---- near me ----

    @Test
    public void nearMeFeedShowsThePostsWhereTheDeviceIs() {
        loginAndLoad();
        openMenuItem(R.id.menu_button_nearme);
        assertEquals("In meiner Nähe", barTitle());
        assertEquals("Graz", label());
        // simulateLocation sits inside the condition, so the fix is sent again on every check
        // until the Vienna post appears; at 48.21, 16.37 the label changes from Graz to Wien.
        await(() -> {
            simulateLocation(48.21, 16.37);
            return titles().equals(List.of("Derby im Stadion"));
        });
        assertEquals("Wien", label());
    }

    // ---- near me, sorted ----

    @Test
    public void nearMeFeedSortsByPopularityAndByComments() {
        // Gives posts 8 and 10 the visit counts 50 and 40, so they head the "Beliebt" order
        // checked below, in that order.
        backend.documents.get(8L).visits = 50;
        backend.documents.get(10L).visits = 40;
        loginAndLoad();
        openMenuItem(R.id.menu_button_nearme);
        // without a location fix the feed shows the stored place
        await(() -> titles().equals(GRAZ));
        assertEquals("Graz", label());

        // dropdown() finds the sort control as the first visible plain ImageView in the bar.
        click(dropdown());
        assertTrue(main.findViewById(R.id.popular).isShown());
        click(main.findViewById(R.id.popular));
        // Choosing a sort closes the popup and retitles the bar.
        assertFalse(main.findViewById(R.id.popular).isShown());
        assertEquals("Beliebt", barTitle());
        await(() -> titles().size() == 9 && titles().subList(0, 2).equals(List.of("Konzert im Stadtpark", "Herbstspaziergang")));

        click(dropdown());
        // Reopened, the popup marks the current sort: the popular check shows and the date check
        // is hidden.
        assertTrue(main.findViewById(R.id.popular_check).isShown());
        assertFalse(main.findViewById(R.id.date_check).isShown());
        click(main.findViewById(R.id.comment));
        assertEquals("Meist kommentiert", barTitle());
        // Sorting by comments keeps all nine posts but puts a different pair first.
        await(() -> titles().size() == 9 && titles().subList(0, 2).equals(List.of("Stadtfest am Hauptplatz", "Herbstspaziergang")));
    }

    // ---- choosing the place ----

    @Test
    public void choosingAnotherPlaceOrMyLocationReloadsTheFeed() {
        // Post 300 sits in realm 3 and is expected only when the device location resolves to Linz.
        addPost(300, "Linzer Klangwolke", 600, 3L);
        // Overrides the author 2 that addPost sets.
        backend.documents.get(300L).authorId = 3;
        loginAndLoad();
        openMenuItem(R.id.menu_button_nearme);
        await(() -> titles().equals(GRAZ));

        click(main.findViewById(R.id.localize_me));
        assertTrue(current() instanceof GetLocationForFeedFragment);
        assertEquals("Ort wählen", barTitle());
        ListView places = current().getView().findViewById(R.id.list);
        ((EditText) current().getView().findViewById(R.id.input)).setText("Wi");
        // "Wi" matches exactly one place, Wien.
        await(() -> places.getCount() == 1 && "Wien".equals(((Realm) places.getItemAtPosition(0)).getName()));
        ((EditText) current().getView().findViewById(R.id.input)).setText("Wix");
        // With no match, the list holds one placeholder Realm with a null id and shows "Keine
        // Einträge vorhanden".
        await(() -> ((Realm) places.getItemAtPosition(0)).getId() == null && Host.texts(places).contains("Keine Einträge vorhanden"));
        // Tapping the placeholder returns to the feed without changing the place, so the label
        // stays Graz.
        places.performItemClick(null, 0, 0);
        Host.idle();
        assertTrue(current() instanceof LocationFeedFragment);
        assertEquals("Graz", label());

        click(main.findViewById(R.id.localize_me));
        ListView again = current().getView().findViewById(R.id.list);
        ((EditText) current().getView().findViewById(R.id.input)).setText("wien");
        await(() -> again.getCount() == 1 && ((Realm) again.getItemAtPosition(0)).getId() != null);
        again.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Wien", label());
        await(() -> titles().equals(List.of("Derby im Stadion")));

        click(main.findViewById(R.id.localize_me));
        // current_location returns to the feed, which then follows the next GPS fix; 48.31, 14.29
        // resolves to Linz and its single post.
        click(current().getView().findViewById(R.id.current_location));
        assertTrue(current() instanceof LocationFeedFragment);
        await(() -> {
            simulateLocation(48.31, 14.29);
            return titles().equals(List.of("Linzer Klangwolke"));
        });
        assertEquals("Linz", label());
    }

    // ---- lotteries ----

    @Test
    public void lotteryFeedShowsRunningAndEndedLotteriesOfThePlace() {
        // The lottery end is in epoch seconds, so this makes post 7's lottery end one minute
        // before now; one row then shows "Gewinnspiel beendet".
        backend.documents.get(7L).lottery.end = System.currentTimeMillis() / 1000 - 60;
        loginAndLoad();
        openMenuItem(R.id.menu_button_lottery);
        assertEquals("Graz", label());
        await(() -> {
            simulateLocation(47.07, 15.44);
            // All four lotteries of Graz are listed, the ended one included.
            return titles().size() == 4;
        });
        assertEquals(List.of("Dein Sommerfoto", "Fotowettbewerb: Dein Graz", "Quiz: Wie alt ist der Uhrturm?", "Gewinne Konzertkarten"), titles());
        await(() -> Host.texts(row("Gewinne Konzertkarten")).contains("Jetzt teilnehmen"));
        assertTrue(Host.texts(row("Dein Sommerfoto")).contains("Gewinnspiel beendet"));
        assertFalse(Host.texts(row("Dein Sommerfoto")).contains("Beitrag schreiben"));
        assertTrue(Host.texts(row("Fotowettbewerb: Dein Graz")).contains("Foto hochladen"));
        assertTrue(Host.texts(row("Quiz: Wie alt ist der Uhrturm?")).contains("Frage beantworten"));
        // The plus button stays in the layout but is invisible on the lottery feed; on Anna's own
        // page it can be tapped.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.feed_participate_button).getVisibility());
    }

    @Test
    public void aPlacePickedWhileTheLocationIsPendingStaysWhenTheFixArrives() {
        loginAndLoad();
        openMenuItem(R.id.menu_button_lottery);
        PullToRefreshListView lotteries = main.findViewById(R.id.feed_list);
        // Waits until the lottery feed is refreshing, that is, until it is still waiting for a
        // location, before a place is picked.
        await(lotteries::isRefreshing);
        click(main.findViewById(R.id.localize_me));
        ListView places = current().getView().findViewById(R.id.list);
        ((EditText) current().getView().findViewById(R.id.input)).setText("wien");
        Host.waitFor(() -> places.getCount() == 1 && ((Realm) places.getItemAtPosition(0)).getId() != null);
        places.performItemClick(null, 0, 0);
        Host.idle();
        // The chosen place Wien takes effect at once.
        assertEquals("Wien", label());

        // A Graz fix arrives after Wien was picked; after 1000 ms the label is still Wien and the
        // Graz lottery is absent, so a manual choice wins over the late fix.
        simulateLocation(47.07, 15.44);
        Host.waitFor(1000);
        assertEquals("Wien", label());
        assertFalse(titles().contains("Gewinne Konzertkarten"));
    }

    // ---- a post's place ----

    @Test
    public void aPostsPlaceOpensThePlaceFeed() {
        // Tags post 9 with "hauptplatz", so a second post joins the Hauptplatz tag feed that is
        // checked at the end.
        backend.documents.get(9L).tags.add("hauptplatz");
        loginAndLoad();
        // The place view of a row shows only after the row's details load, so it is awaited before
        // the click.
        await(() -> row("Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_location).isShown());
        click(row("Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_location));
        assertTrue(current() instanceof TagFeedFragment);
        assertEquals("Hauptplatz", barTitle());
        await(() -> titles().equals(List.of("Stadtfest am Hauptplatz", "Neueröffnung in der Herrengasse")));
    }

    // ---- the feed list: paging, to top, refresh, plus button, errors ----

    @Test
    public void feedPagesJumpsToTopAndRefreshesOnPull() {
        // Adds 25 posts created 60001 to 60025 seconds ago, older than the four start posts;
        // "Notiz 25" is the oldest.
        for (int i = 1; i <= 25; i++) {
            addPost(100 + i, "Notiz " + i, 60000 + i);
        }
        main = loginAsAnna();
        // The first page holds 20 posts: the 4 start posts plus Notiz 1 to 16.
        await(() -> titles().size() == 20);
        ListView feed = feed();
        // Selecting row 18 near the end loads the next page: 4 + 25 = 29 titles, with the oldest,
        // Notiz 25, at index 28.
        feed.setSelection(18);
        await(() -> titles().size() == 29);
        assertEquals("Notiz 25", titles().get(28));

        feed.setSelection(20);
        await(() -> feed.getFirstVisiblePosition() > 10);
        View toTop = main.findViewById(R.id.go_to_top);
        // Scrolled down to row 20 the to-top button stays hidden; it shows only after scrolling
        // back up to row 10.
        assertFalse(toTop.isShown());
        feed.setSelection(10);
        await(toTop::isShown);
        click(toTop);
        // The button brings the list back to the top, where at most the header row is above the
        // first post.
        await(() -> feed.getFirstVisiblePosition() <= 1);

        // A post created 60 seconds ago is the newest; the pull reloads just the first page, so
        // there are 20 titles again, with it first.
        addPost(200, "Ganz neu", 60);
        pull();
        await(() -> titles().size() == 20 && titles().get(0).equals("Ganz neu"));
    }

    @Test
    public void theFeedsPlusButtonStartsANewPost() {
        loginAndLoad();
        click(main.findViewById(R.id.feed_participate_button));
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContentActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_CONTENT, create.requestCode);
    }

    @Test
    public void aFeedThatCannotLoadIsEmptyWithoutAToast() {
        loginAndLoad();
        // With the backend stopped, the pull's load fails; the feed must end empty with its
        // placeholder text and raise no toast.
        backend.stop();
        pull();
        TextView empty = (TextView) feed().getEmptyView();
        await(() -> titles().isEmpty() && empty.isShown());
        assertEquals("Keine Einträge vorhanden", empty.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---- a post's images ----

    @Test
    public void swipingAPostsImagesLoadsMoreNearTheEndAndATapOpensTheGallery() {
        addImagesToStadtfest(backend);
        loginAndLoad();
        // The same Document object is kept, so its image list can be watched growing as more pages
        // load.
        Document document = (Document) feed().getItemAtPosition(position("Stadtfest am Hauptplatz"));
        await(() -> row("Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_imagegallery).isShown());
        ViewPager pager = row("Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_imagegallery);
        // The pager shows all 25 images while the document holds only the first 20.
        assertEquals(25, pager.getAdapter().getCount());
        assertEquals(20, document.getImages().size());

        // Paging one step at a time up to page 19 comes near the end of the 20 loaded images,
        // which loads the other 5; the last of them has id 323.
        for (int page = 1; page <= 19; page++) {
            pager.setCurrentItem(page, true);
            Host.idle();
        }
        await(() -> document.getImages().size() == 25);
        assertEquals(323L, document.getImages().get(24).getId().longValue());

        // The tag image-N marks the image of page N; its parent takes the click, and the gallery
        // opens at that position, 19.
        click((View) pager.findViewWithTag("image-19").getParent());
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(19, gallery.getIntExtra("POSITION", -1));
    }

    // ---- helpers ----

    /** Gives Bernd's post "Stadtfest am Hauptplatz" 23 more images (301 to 323), 25 in all. */
    static void addImagesToStadtfest(Backend backend) {
        // Post 1 is the Stadtfest post; each new image gets author 2 and the current time in epoch
        // seconds, and its id is added to the post's imageIds list.
        Backend.Document stadtfest = backend.documents.get(1L);
        for (long id = 301; id <= 323; id++) {
            Backend.Image image = new Backend.Image();
            image.id = id;
            image.authorId = 2;
            image.created = System.currentTimeMillis() / 1000;
            backend.images.put(id, image);
            stadtfest.imageIds.add(id);
        }
    }

    /** Logs Anna in and waits for her first feed, as a user does before moving on. */
    private void loginAndLoad() {
        main = loginAsAnna();
        // The four titles of Anna's start feed mark the first load as done.
        await(() -> titles().size() == 4);
    }

    private Fragment current() {
        // The fragment now in the sliding menu's content frame; it is replaced each time a menu
        // item, row or link is opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    /** The navigation bar's view with this tag: 0 menu, 1 back, 2 notifications. */
    private View bar(int tag) {
        // findViewWithTag compares by equals, so the integer tag must be passed as an Integer and
        // not as a string.
        return main.getNavigationBar().findViewWithTag(tag);
    }

    private String barTitle() {
        return ((TextView) main.getNavigationBar().findViewWithTag("title")).getText().toString();
    }

    private View dropdown() {
        ViewGroup bar = main.getNavigationBar();
        // Only a child whose class is exactly ImageView counts; subclasses such as ImageButton
        // fail the == check. When none is visible, the test fails with an AssertionError.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child.getClass() == ImageView.class && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        throw new AssertionError("no dropdown");
    }

    private String label() {
        // The place name shown above the location feeds, for example "Graz" or "Wien".
        return ((TextView) main.findViewById(R.id.localization)).getText().toString();
    }

    private void openMenuItem(int id) {
        // The menu must be open first, or its items are not reachable to click.
        click(bar(0));
        click(main.findViewById(id));
    }

    private void pressBack() {
        // A whole key press, down then up, is sent to the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private ListView feed() {
        // The PullToRefreshListView wraps the real ListView; adapter positions and header counts
        // come from the inner view.
        return ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
    }

    /** The titles of the posts in the current feed, in list order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ListView feed = feed();
        for (int i = 0; i < feed.getCount(); i++) {
            // Header and footer rows of the pull-to-refresh list are not Documents, so they are
            // skipped.
            if (feed.getItemAtPosition(i) instanceof Document) {
                titles.add(((Document) feed.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }

    private int position(String title) {
        // Converts an index in titles() into a list position by adding the header rows; for
        // example, the third post with one header is at position 3. A missing title gives -1 plus
        // the header count.
        return titles().indexOf(title) + feed().getHeaderViewsCount();
    }

    /** The shown row of the post, scrolled into view. */
    private View row(String title) {
        ListView feed = feed();
        int position = position(title);
        // A ListView has child views only for visible rows, so an off-screen post is selected
        // first and awaited until it is on screen.
        if (position < feed.getFirstVisiblePosition() || position > feed.getLastVisiblePosition()) {
            feed.setSelection(position);
            await(() -> position >= feed.getFirstVisiblePosition() && position <= feed.getLastVisiblePosition());
        }
        // The child index is the position minus the first visible position, since children start
        // at the first visible row.
        return feed.getChildAt(position - feed.getFirstVisiblePosition());
    }

    private void tapRow(String title) {
        ListView feed = feed();
        int position = position(title);
        // Passes the row view and its item id, as a real tap on the row would.
        feed.performItemClick(row(title), position, feed.getItemIdAtPosition(position));
        Host.idle();
    }

    /** A finger pulling the list down from its top. */
    private void pull() {
        View list = main.findViewById(R.id.feed_list);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 50, moves to 100 and then 450, and lifts at 450, with x fixed
        // at 100 and 10 ms between events: a 400-pixel drag from the list top.
        float[] ys = {50, 100, 450, 450};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
        }
        Host.idle();
    }

    private void simulateLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The fix is handed to the shadow LocationManager, which delivers it to the app's
        // registered location listeners.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private void addPost(long id, String title, long ago) {
        // Without a realm, the post goes to realm 1, the Graz realm of the feeds above.
        addPost(id, title, ago, 1L);
    }

    private void addPost(long id, String title, long ago, Long realmId) {
        Backend.Document post = new Backend.Document();
        post.id = id;
        post.authorId = 2;
        // created is in epoch seconds, so ago counts seconds before now; a larger ago sorts the
        // post later in date order.
        post.created = System.currentTimeMillis() / 1000 - ago;
        post.realmId = realmId;
        post.title = title;
        post.text = title + ".";
        backend.documents.put(id, post);
    }
}
