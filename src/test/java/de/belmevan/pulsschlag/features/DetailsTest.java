/*
 * Robolectric feature tests drive the post-details screen through MainActivity against the backend
 * object inherited from FeatureTest. Most tests log in as Anna, wait for the feed list, tap a row
 * by its title and wait until the DetailsFragment's progress view is gone. They then check the
 * shown texts, the backend's state (visits, likes, comments, Plista clicks) or the URL handed to
 * WebViewActivity. The helpers share the main field, so it must be set before current() or feed()
 * runs. Host.await is used wherever a result arrives asynchronously, and Host.idle before reading
 * the UI right after a click.
 */
package de.belmevan.pulsschlag.features;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.addon.plista.PlistaItemView;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.gui.fragments.follower.FollowerFragment;

import static de.belmevan.pulsschlag.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's details, likes, comments, links and map, and the Plista recommendations under a post. */
// a tall screen, so that the details list lays out its comment rows
@Config(qualifiers = "w360dp-h2000dp")
public class DetailsTest extends FeatureTest {

    /**
     * Title of the post the assertions reach as backend.documents.get(1L).
     */
    private static final String STADTFEST = "Stadtfest am Hauptplatz";
    /**
     * Set by loginAsAnna in every test, directly or through openPost; current() and feed() read
     * it.
     */
    private MainActivity main;

    @Test
    public void tappingAFeedRowShowsThePostsDetails() {
        View details = openPost(STADTFEST);
        List<String> texts = Host.texts(details);
        // Besides title, author, place and address, the three existing comments must be rendered
        // as rows of the details list.
        assertTrue(texts.toString(), texts.containsAll(List.of(STADTFEST, "Bernd Maier", "Veranstaltungsort: Hauptplatz",
                "Hauptplatz 1, 8010 Graz", "Da bin ich dabei!", "Klingt gut.", "Bis dann!")));
        // endsWith leaves any leading text of that view unchecked; "Konzert im Stadtpark" is the
        // link label that anInAppLinkInThePostTextOpensThatPost taps.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("Am Wochenende feiert Graz am Hauptplatz. Mehr dazu auf Konzert im Stadtpark.")));
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Beitrag"));
        // Opening the post once must record exactly one visit.
        assertEquals(1, backend.documents.get(1L).visits);
    }

    @Test
    public void aPostThatCannotBeLoadedShowsAnErrorToast() {
        main = loginAsAnna();
        ListView feed = feed();
        // Removed only after the feed has loaded, so the row still exists but fetching its details
        // fails.
        backend.documents.remove(1L);
        tapRow(feed, STADTFEST);
        await(() -> "Es ist ein Fehler aufgetreten.".equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be hidden on failure too, not only on success.
        assertEquals(View.GONE, current().getView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void detailsArrivingAfterThePostWasLeftAreDropped() {
        main = loginAsAnna();
        ListView feed = feed();
        // While this thread holds the backend's lock, any backend code synchronized on the same
        // object cannot answer, so the details reply can only arrive after back was pressed.
        synchronized (backend) {
            tapRow(feed, STADTFEST);
            main.onBackPressed();
            Host.idle();
        }
        // The lock is released; this wait gives the late reply time to arrive, and it must not
        // bring DetailsFragment back.
        Host.waitFor(1000);
        assertFalse(current() instanceof DetailsFragment);
    }

    @Test
    public void theLikeButtonUnlikesAndLikesThePost() {
        View details = openPost(STADTFEST);
        TextView likes = details.findViewById(R.id.details_likes);
        // Anna is user 1. Unliking removes her, leaving "Clara Wolf". Re-liking yields "Anna
        // Huber, Clara Wolf", so a new liker is listed first.
        assertEquals("Clara Wolf, Anna Huber", likes.getText().toString());
        click(details.findViewById(R.id.details_like_button));
        await(() -> !backend.documents.get(1L).likes.contains(1L));
        assertEquals("Clara Wolf", likes.getText().toString());
        click(details.findViewById(R.id.details_like_button));
        await(() -> backend.documents.get(1L).likes.contains(1L));
        assertEquals("Anna Huber, Clara Wolf", likes.getText().toString());
    }

    @Test
    public void aSnapshotPostIsLikedThroughItsImage() {
        main = loginAsAnna();
        ListView feed = feed();
        int position = 0;
        // Skips non-Document rows until it reaches the post with id 3.
        while (!(feed.getItemAtPosition(position) instanceof Document) || ((Document) feed.getItemAtPosition(position)).getId() != 3L) {
            position++;
        }
        // getView with a null convertView builds a fresh row whose like button is clicked outside
        // the visible list.
        click(feed.getAdapter().getView(position, null, feed).findViewById(R.id.feed_cell_like_button));
        // Liking a snapshot post goes to its image (id 4); the document's own likes must stay
        // empty.
        await(() -> backend.images.get(4L).likes.contains(1L));
        assertTrue(backend.documents.get(3L).likes.isEmpty());
    }

    @Test
    public void aWrittenCommentIsShownAndStoredByTheBackend() {
        View details = openPost(STADTFEST);
        click(details.findViewById(R.id.details_comment_button));
        assertEquals(View.VISIBLE, details.findViewById(R.id.input_container).getVisibility());
        ((EditText) details.findViewById(R.id.input)).setText("Ich komme mit!");
        click(details.findViewById(R.id.send));
        // The post starts with three comments, so the new one is at index 3.
        await(() -> backend.documents.get(1L).comments.size() == 4);
        assertEquals("Ich komme mit!", backend.documents.get(1L).comments.get(3).text);
        assertEquals(1L, backend.documents.get(1L).comments.get(3).authorId);
        // The backend has stored the comment; idle lets the list refresh before its texts are
        // read.
        Host.idle();
        assertTrue(Host.texts(details).contains("Ich komme mit!"));
        assertEquals(View.GONE, details.findViewById(R.id.input_container).getVisibility());
        // an empty comment is ignored
        click(details.findViewById(R.id.details_comment_button));
        click(details.findViewById(R.id.send));
        Host.idle();
        assertEquals(4, backend.documents.get(1L).comments.size());
    }

    @Test
    public void tappingACommentRowOpensThatCommentsAuthor() {
        View details = openPost(STADTFEST);
        ListView list = details.findViewById(R.id.detail_listview);
        // Header views take the first adapter positions, so headers + 1 is the second comment row,
        // written by Clara Wolf.
        int second = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, second, list.getItemIdAtPosition(second));
        await(() -> current() instanceof UserProfileFragment && current().getView() != null);
        await(() -> Host.texts(current().getView()).contains("Clara Wolf"));
    }

    @Test
    public void commentingAPostThatDisallowsCommentsShowsAToast() {
        // Set before opening so the details load with comments disabled.
        backend.documents.get(1L).commentsAllowed = false;
        View details = openPost(STADTFEST);
        click(details.findViewById(R.id.details_comment_button));
        assertEquals("Für diesen Beitrag sind Kommentare deaktiviert.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, details.findViewById(R.id.input_container).getVisibility());
    }

    @Test
    public void theLikesLineListsWhoLikedThePost() {
        View details = openPost(STADTFEST);
        click(details.findViewById(R.id.details_likes));
        assertTrue(current() instanceof FollowerFragment);
        await(() -> Host.texts(current().getView()).containsAll(List.of("Clara Wolf", "Anna Huber")));
        // The title shown for the likers list carries the count, here the two likers.
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("2 Likes"));
    }

    @Test
    public void anInAppLinkInThePostTextOpensThatPost() {
        View details = openPost(STADTFEST);
        tapLink(details.findViewById(R.id.details_text), "Konzert im Stadtpark");
        await(() -> current() instanceof DetailsFragment && Host.texts(current().getView()).contains("Live-Musik bei freiem Eintritt."));
        assertTrue(Host.texts(current().getView()).contains("Konzert im Stadtpark"));
    }

    @Test
    public void aWebLinkInThePostTextOpensTheInAppBrowser() {
        // The appended anchor is rendered as a ClickableSpan labelled "Festseite".
        backend.documents.get(1L).text += " Siehe <a href=\"http://example.org/fest.html\">Festseite</a>.";
        View details = openPost(STADTFEST);
        tapLink(details.findViewById(R.id.details_text), "Festseite");
        assertEquals("http://example.org/fest.html", host.top(WebViewActivity.class).getIntent().getStringExtra("URL"));
    }

    @Test
    public void aPdfLinkOpensInTheDocumentViewerAlsoAfterARotation() {
        // The query's &, = and ? make this URL a test of encoding inside the viewer URL.
        backend.documents.get(1L).text += " Siehe <a href=\"http://example.org/plan.pdf?seite=2&format=a4\">Lageplan</a>.";
        View details = openPost(STADTFEST);
        tapLink(details.findViewById(R.id.details_text), "Lageplan");
        // The whole PDF URL is percent-encoded as the url parameter: ":" becomes %3A, "/" %2F, "?"
        // %3F, "=" %3D and "&" %26.
        String viewer = "http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fexample.org%2Fplan.pdf%3Fseite%3D2%26format%3Da4";
        assertEquals(viewer, shadowOf((WebView) host.top(WebViewActivity.class).findViewById(R.id.webview)).getLastLoadedUrl());
        // After the activity is recreated, the WebView must load the same viewer URL again.
        host.recreate();
        assertEquals(viewer, shadowOf((WebView) host.top(WebViewActivity.class).findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theEventBoxOpensThePlaceOnAMap() {
        View details = openPost(STADTFEST);
        click(details.findViewById(R.id.details_event_box));
        // The address goes into the maps query as is, spaces unencoded.
        assertEquals("http://maps.google.de/maps?q=Hauptplatz 1, 8010 Graz",
                host.top(WebViewActivity.class).getIntent().getStringExtra("URL"));
    }

    @Test
    public void relatedItemsOpenInAppOrOnTheWebAndTheClickIsTracked() {
        View details = openPost(STADTFEST);
        ListView list = details.findViewById(R.id.detail_listview);
        await(() -> !plistaItems(list).isEmpty());
        List<PlistaItemView> items = plistaItems(list);
        // recommendations alternate with ads
        assertEquals(View.GONE, items.get(0).findViewById(R.id.ad).getVisibility());
        assertEquals(View.VISIBLE, items.get(1).findViewById(R.id.ad).getVisibility());
        click(item(items, "Konzert im Stadtpark"));
        // A different detail_listview instance proves that a new details screen opened rather than
        // the old one being reused.
        await(() -> current() != null && current().getView() != null && current().getView().findViewById(R.id.detail_listview) != list
                && Host.texts(current().getView()).contains("Live-Musik bei freiem Eintritt."));
        await(() -> backend.plistaClicks.size() == 1);
        // The click is reported with the related post's objectid 8 and clientid 1.
        assertEquals("8", backend.plistaClicks.get(0).get("objectid"));
        assertEquals("1", backend.plistaClicks.get(0).get("clientid"));
        // an ad item's page is not an in-app post: it opens in the browser
        main.popFragment();
        ListView again = current().getView().findViewById(R.id.detail_listview);
        await(() -> !plistaItems(again).isEmpty());
        click(item(plistaItems(again), "Neueröffnung in der Herrengasse"));
        // The ad item's URL is built from backend.baseUrl plus /beitrag/9?ad=1 and opens in
        // WebViewActivity, not as a details screen.
        assertEquals(backend.baseUrl + "/beitrag/9?ad=1", host.top(WebViewActivity.class).getIntent().getStringExtra("URL"));
        await(() -> backend.plistaClicks.size() == 2);
        assertEquals("9", backend.plistaClicks.get(1).get("objectid"));
    }

    // ---- helpers ----

    private ListView feed() {
        // PullToRefreshListView wraps the ListView that holds the rows and adapter.
        ListView feed = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        // Returns only once the feed holds more than two rows.
        await(() -> feed.getCount() > 2);
        return feed;
    }

    private void tapRow(ListView feed, String title) {
        // Linear scan by title that skips non-Document rows; the first match is tapped.
        for (int i = 0; i < feed.getCount(); i++) {
            Object item = feed.getItemAtPosition(i);
            if (item instanceof Document && title.equals(((Document) item).getTitle())) {
                // A null view is enough, since only the position and id are used to pick the post.
                feed.performItemClick(null, i, feed.getItemIdAtPosition(i));
                Host.idle();
                return;
            }
        }
        // Fails the test when no row has the title.
        throw new AssertionError("no row " + title);
    }

    /** Logs in, taps the post's row in the feed and returns the details view once loaded. */
    private View openPost(String title) {
        main = loginAsAnna();
        tapRow(feed(), title);
        // A hidden progress view marks the details as loaded; the view check guards against a
        // fragment not yet laid out.
        await(() -> current() instanceof DetailsFragment && current().getView() != null
                && current().getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        return current().getView();
    }

    private Fragment current() {
        // The fragment shown in the content frame is the screen the tests assert on.
        return main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_content_frame);
    }

    static void tapLink(TextView view, String text) {
        Spanned spanned = (Spanned) view.getText();
        // Only the first occurrence of the label is searched.
        int at = spanned.toString().indexOf(text);
        // The first span over the label is clicked directly, bypassing touch handling; idle then
        // runs the navigation it starts.
        ClickableSpan[] spans = spanned.getSpans(at, at + text.length(), ClickableSpan.class);
        spans[0].onClick(view);
        Host.idle();
    }

    private static List<PlistaItemView> plistaItems(ListView list) {
        List<PlistaItemView> items = new ArrayList<>();
        // Footer views come last in the adapter, so positions count minus footers up to count are
        // the footers holding the Plista items.
        for (int i = list.getCount() - list.getFooterViewsCount(); i < list.getCount(); i++) {
            // Fresh views from the adapter, built without any convertView.
            collect(list.getAdapter().getView(i, null, list), items);
        }
        return items;
    }

    private static PlistaItemView item(List<PlistaItemView> items, String title) {
        // Fails with an exception when no item shows the title.
        return items.stream().filter(i -> Host.texts(i).contains(title)).findFirst().orElseThrow();
    }

    /**
     * Depth-first search that stops at a PlistaItemView and does not look inside it.
     */
    private static void collect(View v, List<PlistaItemView> into) {
        if (v instanceof PlistaItemView) {
            into.add((PlistaItemView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }
}
