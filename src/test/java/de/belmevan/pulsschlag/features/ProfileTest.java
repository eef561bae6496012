/*
 * Robolectric feature tests of the profile screens: the own profile opened from the menu header,
 * another user's profile opened from a feed author, following and unfollowing, the follower list,
 * the about-me text and the profile page on the web. The static helpers search the visible view
 * tree. awaitText and assertShows match against the texts Host.texts collects below a view, and
 * textView finds one matching TextView depth-first. row and clickRow climb from that TextView to
 * its list row and tap it through the list. Each test logs in through the FeatureTest helpers and
 * checks the screen, the stored Preferences and the test backend's data.
 */
package de.belmevan.pulsschlag.features;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;


import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;

import static de.belmevan.pulsschlag.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Profiles, follow, follower lists, about me, profile page on the web. */
@Config(qualifiers = "h1600dp")
public class ProfileTest extends FeatureTest {

    /** Waits until a visible text below the view contains the given text. */
    static void awaitText(View view, String text) {
        try {
            // await keeps polling the condition; its assertion error is caught only to rethrow one
            // listing the texts actually shown, so a failure reports what was on screen.
            await(() -> Host.texts(view).stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + Host.texts(view));
        }
    }

    /** Each text is part of a visible text below the view. */
    static void assertShows(View view, String... texts) {
        for (String text : texts) {
            // Host.texts is read anew for every text, and matching is by containment, so a caption
            // matches inside a multi-line label such as a count above its caption.
            assertTrue("no \"" + text + "\" in " + Host.texts(view), Host.texts(view).stream().anyMatch(t -> t.contains(text)));
        }
    }

    /** The visible TextView below the view whose text (or its first line) equals the given text. */
    static TextView textView(View view, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so nothing hidden
        // below it can match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Appending a newline to both sides makes the prefix test match either the whole text or
        // exactly its first line: for text "2" a view showing "2\nBeiträge" matches, while
        // "20\nBeiträge" does not, since "20\n" does not start with "2\n".
        if (view instanceof TextView && (String.valueOf(((TextView) view).getText()) + "\n").startsWith(text + "\n")) return (TextView) view;
        if (view instanceof ViewGroup) {
            // Children are searched in order and depth-first, so the first match in layout order
            // wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row showing the given text. */
    static View row(View root, String text) {
        View v = textView(root, text);
        // Failing here reports the shown texts instead of letting the loop below dereference null.
        assertNotNull("no \"" + text + "\" in " + Host.texts(root), v);
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the list row showing the given text, as the list reports a tap. */
    static void clickRow(View root, String text) {
        View row = row(root, text);
        AbsListView list = (AbsListView) row.getParent();
        // performItemClick runs the list's item click listener with the row's adapter position, as
        // a real tap would; Host.idle then runs the work the tap queued.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.idle();
    }

    static View settingsButton(MainActivity main) {
        // The settings button is looked up by tag 3 in the navigation bar; on another user's
        // profile that tag is absent and the result is null.
        return main.getNavigationBar().findViewWithTag(3);
    }

    MainActivity myProfile() {
        // Tapping the navigation bar header in the menu opens the own profile; waiting for one of
        // the own post titles shows that the profile has loaded.
        MainActivity main = awaitStartFeed(loginAsAnna());
        click(main.findViewById(R.id.menu_navigationbar));
        awaitText(content(main), "Herbstspaziergang");
        return main;
    }

    @Test
    public void myProfileShowsMyCountsPostsAndTheSettingsButton() {
        MainActivity main = myProfile();
        View content = content(main);
        assertShows(main.getNavigationBar(), "Anna Huber");
        // Counts are matched as number and caption on two lines; the own profile uses first-person
        // captions and keeps the follow button GONE.
        assertShows(content, "2\nBeiträge", "1\nIch folge", "2\nMeine Follower", "Abendstimmung");
        assertEquals(View.GONE, content.findViewById(R.id.follow_button).getVisibility());

        click(settingsButton(main));
        assertShows(main.getNavigationBar(), "Einstellungen");
        assertShows(content, "Profil", "Abmelden");
    }

    /** Taps the author of Bernd's post in the feed and waits for his profile. */
    private View berndsProfile(MainActivity main) {
        // The tap goes to the author view inside the feed row, not to the row itself; the follow
        // button's followed label signals that the profile has loaded.
        click(row(content(main), "Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_author));
        View content = content(main);
        awaitText(content, "Folge ich");
        return content;
    }

    @Test
    public void anotherUsersProfileFromTheFeedAuthor() {
        MainActivity main = awaitStartFeed(loginAsAnna());
        View content = berndsProfile(main);
        awaitText(content, "Konzert im Stadtpark");
        assertShows(main.getNavigationBar(), "Bernd Maier");
        assertShows(content, "1\nFolgt", "1\nFollower");
        // A foreign profile has no settings button in the navigation bar.
        assertNull(settingsButton(main));
    }

    @Test
    public void theMenuHeaderLeavesAnotherUsersProfileForMyOwn() {
        MainActivity main = awaitStartFeed(loginAsAnna());
        berndsProfile(main);
        click(main.findViewById(R.id.menu_navigationbar));
        awaitText(content(main), "Meine Follower");
        assertShows(main.getNavigationBar(), "Anna Huber");
        assertShows(content(main), "2\nBeiträge", "1\nIch folge", "2\nMeine Follower");
    }

    @Test
    public void followAndUnfollowFromAProfile() {
        MainActivity main = awaitStartFeed(loginAsAnna());
        View content = berndsProfile(main);

        click(content.findViewById(R.id.follow_button));
        // The backend keys users by id: user 1 is the logged-in user and user 2 the profile's
        // owner, so the wait ends once the unfollow has reached the backend.
        await(() -> !backend.users.get(1L).following.contains(2L));
        assertShows(content, "Folgen", "0\nFollower");
        // The locally stored own profile keeps its follow count in step with the backend, 1 before
        // and 0 after the unfollow.
        assertEquals(0, Preferences.me().getFollows());

        click(content.findViewById(R.id.follow_button));
        await(() -> backend.users.get(1L).following.contains(2L));
        assertShows(content, "Folge ich", "1\nFollower");
        assertEquals(1, Preferences.me().getFollows());
    }

    @Test
    public void myFollowersListLeadsToAFollowersProfile() {
        MainActivity main = myProfile();
        View content = content(main);
        // In the follower list each row carries its own follow state: the follower who is followed
        // back shows the followed label, the other one the follow label.
        click(content.findViewById(R.id.follower));
        awaitText(content, "Clara Wolf");
        assertShows(main.getNavigationBar(), "Meine Follower");
        assertShows(row(content, "Bernd Maier"), "Folge ich");
        assertShows(row(content, "Clara Wolf"), "Folgen");

        // Tapping a follower row opens that follower's profile, recognized by the captions used
        // for another user.
        clickRow(content, "Clara Wolf");
        awaitText(content, "1\nFolgt");
        assertShows(main.getNavigationBar(), "Clara Wolf");
    }

    @Test
    public void aboutMeShowsTheUsersText() {
        MainActivity main = myProfile();
        click(content(main).findViewById(R.id.about));
        awaitText(content(main), "Über mich\nIch fotografiere gern in Graz und Umgebung.");
    }

    @Test
    public void myProfilePageOpensOnTheWeb() {
        MainActivity main = myProfile();
        click(settingsButton(main));
        clickRow(content(main), "Profil");
        awaitText(content(main), "Angemeldet als Anna Huber");

        // The web profile is handed to WebViewActivity in its URL extra, built from the backend's
        // base URL, the profile path and the own user id 1.
        click(content(main).findViewById(R.id.profile));
        WebViewActivity web = host.top(WebViewActivity.class);
        assertEquals(backend.baseUrl + "/profil/1", web.getIntent().getStringExtra("URL"));
    }
}
