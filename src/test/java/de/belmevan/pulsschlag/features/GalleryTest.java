/*
 * Robolectric tests of ImageGalleryActivity, reached by tapping an image of the Stadtfest post in
 * Anna's feed. openGallery and tapFirstImage log in, tap the first image and return the gallery
 * once its first caption shows. The static helpers find pages by their "image-N" tag, swipe, tap
 * and read the like icon. The tests check captions, zoom and toolbar toggling, loading failures,
 * likes and comments against backend.images, and the likers list with its follow buttons.
 */
package de.belmevan.pulsschlag.features;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import uk.co.senab.photoview.PhotoView;

import static de.belmevan.pulsschlag.features.ProfileTest.assertShows;
import static de.belmevan.pulsschlag.Host.await;
import static de.belmevan.pulsschlag.features.ProfileTest.awaitText;
import static de.belmevan.pulsschlag.features.ProfileTest.clickRow;
import static de.belmevan.pulsschlag.features.ProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen image gallery, image likes, image comments, image likers. */
@Config(qualifiers = "h1600dp")
public class GalleryTest extends FeatureTest {

    /** Logs in as Anna and taps the first image of Bernd's post "Stadtfest am Hauptplatz" (images 1 and 2) in her feed. */
    ImageGalleryActivity openGallery() {
        return tapFirstImage(awaitStartFeed(loginAsAnna()));
    }

    ImageGalleryActivity tapFirstImage(MainActivity main) {
        // The tap goes to the parent of the tagged view, which is the view that takes the click.
        ViewPager strip = row(content(main), "Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_imagegallery);
        click((View) strip.findViewWithTag("image-0").getParent());
        ImageGalleryActivity gallery = host.top(ImageGalleryActivity.class);
        // Waiting for the caption keeps later assertions from running before the page's details
        // arrive.
        awaitText(page(gallery, 0), "Quelle: Bernd Maier");
        return gallery;
    }

    static View page(ImageGalleryActivity gallery, int position) {
        // Pages are found by the tag "image-" plus their position inside the pager.
        return gallery.findViewById(R.id.gallery).findViewWithTag("image-" + position);
    }

    static View screen(ImageGalleryActivity gallery) {
        return gallery.getWindow().getDecorView();
    }

    /** Goes to the second image as a swipe does, and waits for its details. */
    static void swipeToSecond(ImageGalleryActivity gallery) {
        ((ViewPager) gallery.findViewById(R.id.gallery)).setCurrentItem(1);
        // The header counter reads "N von M"; "2 von 2" confirms the second of the two images.
        awaitText(gallery.findViewById(R.id.title), "2 von 2");
        awaitText(page(gallery, 1), "1 Kommentar");
    }

    /** A single tap on the view, as the touch screen delivers it (confirmed after the double-tap timeout). */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // idleFor advances the main looper's clock by 500 ms, so the delayed single-tap
        // confirmation runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static int likeIcon(ImageGalleryActivity gallery) {
        // Returns the drawable resource the like button's image was created from, which the tests
        // compare with the plain and the "on" like icons.
        return shadowOf(((ImageButton) gallery.findViewById(R.id.like)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void galleryShowsPagesWithCaptionsZoomsAndTogglesToolbars() {
        ImageGalleryActivity gallery = openGallery();
        assertShows(gallery.findViewById(R.id.title), "1 von 2");
        assertShows(page(gallery, 0), "Bernd Maier Bühne am Hauptplatz", "1 Like");

        PhotoView photo = page(gallery, 0).findViewById(R.id.image);
        await(() -> photo.getDrawable() != null);
        assertTrue(photo.canZoom());
        tap(photo);
        // A single tap hides the header and the page's caption container, and a second tap shows
        // the toolbars again.
        assertEquals(View.GONE, gallery.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, page(gallery, 0).findViewById(R.id.container).getVisibility());
        tap(photo);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.footer).getVisibility());

        swipeToSecond(gallery);
        assertShows(page(gallery, 1), "Bernd Maier Stände", "Quelle: Bernd Maier");

        click(gallery.findViewById(R.id.back));
        host.top(MainActivity.class);
    }

    @Test
    @Config(qualifiers = "+land")
    public void aPageShownBeforeItsImageLoadedGetsItsPhotoAndItsMetaTapWaits() {
        FeedTest.addImagesToStadtfest(backend);
        ImageGalleryActivity gallery = openGallery();
        ViewPager pager = gallery.findViewById(R.id.gallery);
        // While this block holds the backend object's monitor, any backend code synchronized on
        // the same object waits, so paging to 20 and the meta tap happen before those calls can
        // finish.
        synchronized (backend) {
            for (int page = 1; page <= 20; page++) {
                pager.setCurrentItem(page);
                Host.idle();
            }
            click(gallery.findViewById(R.id.landscape_meta));
        }
        PhotoView photo = page(gallery, 20).findViewById(R.id.image);
        // Page 20 must still get its photo once the lock is released.
        await(() -> photo.getDrawable() != null);
    }

    @Test
    public void imageDetailsThatFailToLoadShowAToast() {
        MainActivity main = awaitStartFeed(loginAsAnna());
        // Image 2 is removed after the feed loaded, so only the second page's details fail to load
        // and raise the error toast.
        backend.images.remove(2L);
        ImageGalleryActivity gallery = tapFirstImage(main);
        ((ViewPager) gallery.findViewById(R.id.gallery)).setCurrentItem(1);
        await(() -> "Es ist ein Fehler aufgetreten.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likeAndUnlikeAnImage() {
        ImageGalleryActivity gallery = openGallery();
        swipeToSecond(gallery);
        assertEquals(R.drawable.picture_button_like, likeIcon(gallery));

        click(gallery.findViewById(R.id.like));
        // The like is stored for user 1, Anna; it is shown by the "on" icon and one more like in
        // the caption.
        await(() -> backend.images.get(2L).likes.contains(1L));
        assertEquals(R.drawable.picture_button_like_on, likeIcon(gallery));
        assertShows(page(gallery, 1), "1 Like\n1 Kommentar");

        click(gallery.findViewById(R.id.like));
        // A second click removes the like, and the plain icon returns.
        await(() -> backend.images.get(2L).likes.isEmpty());
        assertEquals(R.drawable.picture_button_like, likeIcon(gallery));
    }

    @Test
    public void readAndWriteImageComments() {
        ImageGalleryActivity gallery = openGallery();
        swipeToSecond(gallery);
        click(gallery.findViewById(R.id.comment));
        awaitText(screen(gallery), "Schöne Farben!");
        assertShows(screen(gallery), "0 Likes", "Anna Huber");

        EditText input = gallery.findViewById(R.id.input);
        input.setText("Tolle Stimmung");
        click(gallery.findViewById(R.id.send));
        await(() -> backend.images.get(2L).comments.size() == 2);
        assertEquals("Tolle Stimmung", backend.images.get(2L).comments.get(1).text);
        awaitText(gallery.findViewById(R.id.list), "Tolle Stimmung");

        // An empty comment is not sent: the backend keeps two comments, and the list keeps one
        // other row besides the two comments.
        input.setText("");
        click(gallery.findViewById(R.id.send));
        Host.idle();
        assertEquals(2, backend.images.get(2L).comments.size());
        assertEquals(1 + 2, ((android.widget.ListView) gallery.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void commentsNotAllowedShowAToast() {
        // With comments disabled on the post, tapping the comment button only raises a toast.
        backend.documents.get(1L).commentsAllowed = false;
        ImageGalleryActivity gallery = openGallery();
        click(gallery.findViewById(R.id.comment));
        assertEquals("Für diesen Beitrag sind Kommentare deaktiviert.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whoLikedAnImageWithFollowAndProfile() {
        // User 3 likes image 1 too, so the count reads "2 Likes".
        backend.images.get(1L).likes.add(3L);
        ImageGalleryActivity gallery = openGallery();
        click(gallery.findViewById(R.id.comment));
        awaitText(screen(gallery), "2 Likes");
        click(((View) ProfileTest.textView(screen(gallery), "2 Likes").getParent()));
        awaitText(screen(gallery), "Clara Wolf");
        // Anna's own row in the likers list has no follow button.
        assertEquals(View.GONE, row(screen(gallery), "Anna Huber").findViewById(R.id.follow_button).getVisibility());

        click(row(screen(gallery), "Clara Wolf").findViewById(R.id.follow_button));
        // Following is stored on user 1, Anna, and her row for Clara then reads "Folge ich".
        await(() -> backend.users.get(1L).following.contains(3L));
        assertShows(row(screen(gallery), "Clara Wolf"), "Folge ich");

        clickRow(screen(gallery), "Clara Wolf");
        MainActivity main = host.top(MainActivity.class);
        // Opening Clara's row returns to MainActivity with her profile; Anna is now her one
        // follower.
        awaitText(content(main), "1\nFollower");
        assertShows(main.getNavigationBar(), "Clara Wolf");
    }
}
