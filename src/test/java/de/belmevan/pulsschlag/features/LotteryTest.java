/*
 * Exercises the lottery flow end to end under Robolectric. Each test logs in as Anna through
 * tapLotteryButton, which opens the lottery feed from the sliding menu, scrolls to the seeded post
 * and taps its lottery button. The test then walks the LotteryActivity steps (answer, photo,
 * personal data, terms) and finally reads what reached the in-process backend through
 * participation. Tests change the seeded lottery's requirement flags in backend.documents before
 * the button is tapped, because those flags decide which steps are shown. Gallery serves the PNG
 * that pickGalleryPhoto writes as the device's image store.
 */
package de.belmevan.pulsschlag.features;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.LotteryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.TagCompleteTextView;

import static de.belmevan.pulsschlag.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LotteryTest extends FeatureTest {

    /**
     * Ids of the seeded lottery posts in backend.documents, one per lottery kind; position finds
     * each in the feed by Document.getId.
     */
    private static final long CLICK = 4, QUESTION = 5, MEDIA = 6, TAG = 7;
    /**
     * Exact toast texts of the app, compared with ShadowToast's latest toast to prove which check
     * stopped a submit.
     */
    private static final String TERMS_TOAST = "Bitte akzeptiere die Teilnahmebedingungen.";
    private static final String FIELDS_TOAST = "Bitte fülle alle markierten Felder aus.";

    /**
     * Main screen after login, set by tapLotteryButton; tests compare it with host.top() to tell
     * that the lottery screen has closed.
     */
    private MainActivity main;

    @Test
    public void oneTapLotteryPostsTheParticipationInline() {
        // The seed's click lottery asks for terms (see the terms tests); without requirements it is entered in the feed.
        backend.documents.get(CLICK).lottery.requiresTerms = false;
        tapLotteryButton(CLICK);
        // With no step left, the tap posts straight away and the thanks text appears in the feed
        // window rather than in a LotteryActivity.
        Host.waitFor(() -> Host.texts(main.getWindow().getDecorView()).contains("Danke für deine Teilnahme!"));
        // No answer, address or photo was asked for, so the stored participation carries no fields
        // at all.
        assertTrue(participation(CLICK).fields.isEmpty());
        // The thanks message leaves the feed again on its own; the test waits for that too.
        await(() -> !Host.texts(main.getWindow().getDecorView()).contains("Danke für deine Teilnahme!"));
    }

    @Test
    public void questionLotterySendsTheChosenAnswerWithTheAddress() {
        LotteryActivity lottery = tapLotteryButton(QUESTION);
        assertTrue(Host.texts(lottery.getWindow().getDecorView()).contains("Frage: Seit wann steht der Uhrturm?"));
        // Submitting before an answer is chosen keeps the question step and raises the toast
        // below.
        click(lottery.findViewById(R.id.submit));
        assertEquals("Bitte wähle eine Antwort aus.", ShadowToast.getTextOfLatestToast());

        ListView answers = lottery.findViewById(R.id.list);
        // Chooses the third answer; its position, 2, is what arrives later as the "answer" field.
        answers.performItemClick(answers.getChildAt(2), 2, answers.getItemIdAtPosition(2));
        click(lottery.findViewById(R.id.submit));
        assertTrue(Host.texts(lottery.getWindow().getDecorView()).contains("Teilnehmer: Anna Huber"));
        fillAddress(lottery, "0316 123456");
        // With the address filled, this submit is the last step and sends the participation.
        click(lottery.findViewById(R.id.submit));

        // Settles the host until the lottery has finished and main is on top again, so the backend
        // has the participation.
        await(() -> { host.settle(); return host.top() == main; });
        Backend.Participation p = participation(QUESTION);
        assertEquals("2", p.fields.get("answer"));
        assertEquals("Hauptplatz 1", p.fields.get("street"));
        assertEquals("Graz", p.fields.get("city"));
        assertEquals("8010", p.fields.get("zipcode"));
        assertEquals("0316 123456", p.fields.get("phone"));
    }

    @Test
    public void afterARotationTheStepsGoOnAndBackClosesTheLottery() {
        // Adds a terms step after the data step, so the flow is question, data, terms.
        backend.documents.get(QUESTION).lottery.requiresTerms = true;
        LotteryActivity lottery = tapLotteryButton(QUESTION);
        ListView answers = lottery.findViewById(R.id.list);
        answers.performItemClick(answers.getChildAt(2), 2, answers.getItemIdAtPosition(2));
        click(lottery.findViewById(R.id.submit));
        fillAddress(lottery, "0316 123456");
        click(lottery.findViewById(R.id.submit));
        // The check box is only present on the terms step, which proves both submits moved on.
        assertNotNull(lottery.findViewById(R.id.check));
        // Two backs go from terms to data and from data to the question step; the rotation then
        // happens on the question step.
        host.back();
        host.back();
        host.recreate();
        lottery = host.top(LotteryActivity.class);
        // After the rotation the chosen answer is still held, so submit leads to the data step
        // again, which shows the participant line.
        click(lottery.findViewById(R.id.submit));
        assertTrue(Host.texts(lottery.getWindow().getDecorView()).contains("Teilnehmer: Anna Huber"));
        // Data step back to question, then question back out of the lottery, leaving main on top.
        host.back();
        host.back();
        assertEquals(main, host.top());
    }

    @Test
    public void photoLotteryUploadsTheImageAndShowsItFirstInThePost() throws Exception {
        // Adds a data step after the photo step, so city and birthday are asked for as well.
        backend.documents.get(MEDIA).lottery.requiresAddress = true;
        LotteryActivity lottery = pickGalleryPhoto();

        click(lottery.findViewById(R.id.submit));
        // A photo without a title is refused with the fields toast.
        assertEquals(FIELDS_TOAST, ShadowToast.getTextOfLatestToast());
        ((EditText) lottery.findViewById(R.id.title)).setText("Mein Graz");
        click(lottery.findViewById(R.id.submit));
        // fillAddress checks the prefilled city "Graz"; the next line overwrites it so the test
        // can see that the typed value survives the step change.
        fillAddress(lottery, "0316 123456");
        ((EditText) lottery.findViewById(R.id.city)).setText("Leoben");
        // back to the photo step and on again: the photo step keeps the typed title, the data step the typed city
        click(lottery.findViewById(R.id.back));
        // Going back restores the typed title rather than an empty field.
        assertEquals("Mein Graz", ((EditText) lottery.findViewById(R.id.title)).getText().toString());
        click(lottery.findViewById(R.id.submit));
        assertEquals("Leoben", ((EditText) lottery.findViewById(R.id.city)).getText().toString());
        click(lottery.findViewById(R.id.birthday));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, so MAY here is the 5 expected in the LocalDate check
        // below.
        picker.updateDate(1990, Calendar.MAY, 17);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        click(lottery.findViewById(R.id.submit));

        await(() -> { host.settle(); return host.top() == main; });
        // The uploaded image is found by its title, because its id is assigned by the backend.
        Backend.Image image = backend.images.values().stream().filter(i -> "Mein Graz".equals(i.title)).findFirst().get();
        Backend.Participation p = participation(MEDIA);
        assertEquals(String.valueOf(image.id), p.fields.get("image"));
        // The birth date travels as unix seconds; day turns it back into a calendar date.
        assertEquals(LocalDate.of(1990, 5, 17), day(p.fields.get("birthdate")));
        assertEquals("Leoben", p.fields.get("city"));
        // The uploaded photo becomes the first image of the lottery post itself.
        assertEquals(Long.valueOf(image.id), backend.documents.get(MEDIA).imageIds.get(0));
        Document shown = (Document) feedItem(MEDIA);
        // The feed's Document object is updated to show the new photo first; shown is captured
        // once, so this waits on that same instance.
        await(() -> shown.getImages().get(0).getId() == image.id);
    }

    @Test
    public void photoLotteryWithoutFurtherStepsPostsOnceWhenSubmitIsTappedTwice() throws Exception {
        // Without a birth date or address to ask, the photo step's submit sends everything at
        // once.
        backend.documents.get(MEDIA).lottery.requiresBirthdate = false;
        LotteryActivity lottery = pickGalleryPhoto();
        ((EditText) lottery.findViewById(R.id.title)).setText("Mein Graz");
        // Two taps without idling in between put the second tap before the first upload finishes;
        // the counts below prove only one image and one participation were made.
        lottery.findViewById(R.id.submit).performClick();
        lottery.findViewById(R.id.submit).performClick();
        await(() -> { host.settle(); return host.top() == main; });
        assertEquals(1, backend.images.values().stream().filter(i -> "Mein Graz".equals(i.title)).count());
        assertEquals(1, backend.participations.stream().filter(p -> p.documentId == MEDIA).count());
    }

    @Test
    public void tagLotteryTakesPartByPostingWithTheLotteryTag() {
        // The tag lottery opens ContentActivity instead of LotteryActivity, so the return value
        // here is null and is not used.
        tapLotteryButton(TAG);
        ContentActivity content = host.top(ContentActivity.class);
        click(content.findViewById(R.id.skip));
        // The composer comes prefilled with the lottery's tag next to the standard tag.
        assertEquals("[Leserbeitrag, sommerfoto]", ((TagCompleteTextView) content.findViewById(R.id.tags)).getObjects().toString());
        ((EditText) content.findViewById(R.id.title)).setText("Sommer am Schlossberg");
        ((EditText) content.findViewById(R.id.text)).setText("Mein Beitrag zum Gewinnspiel.");
        click(content.findViewById(R.id.category));
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the fourth entry of the category list dialog.
        shadowOf(categories).clickOnItem(3);
        click(content.findViewById(R.id.submit));

        await(() -> { host.settle(); return host.top() == main; });
        Backend.Document post = backend.documents.values().stream().filter(d -> "Sommer am Schlossberg".equals(d.title)).findFirst().get();
        assertTrue(post.tags.contains("sommerfoto"));
        // The participation points at the new post through its id in the "document" field.
        assertEquals(String.valueOf(post.id), participation(TAG).fields.get("document"));
    }

    @Test
    public void personalDataStepRejectsInvalidFieldsAndFutureBirthDates() {
        // A click lottery that needs address and birth date starts with the data step.
        backend.documents.get(CLICK).lottery.requiresAddress = true;
        // With both flags set, the click lottery starts with the data step.
        backend.documents.get(CLICK).lottery.requiresBirthdate = true;
        LotteryActivity lottery = tapLotteryButton(CLICK);
        // A phone containing letters is invalid; together with the missing birthday that gives two
        // error fields.
        fillAddress(lottery, "0316-ABC");
        click(lottery.findViewById(R.id.submit));
        assertEquals(FIELDS_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals(lottery.getResources().getColor(R.color.errorcolor), background(lottery.findViewById(R.id.phone)));
        assertEquals(lottery.getResources().getColor(R.color.errorcolor), background(lottery.findViewById(R.id.birthday)));
        // Valid fields keep a white background, so only the failing ones are marked.
        assertEquals(Color.WHITE, background(lottery.findViewById(R.id.street)));

        click(lottery.findViewById(R.id.birthday));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate today = LocalDate.now();
        // January 1 of next year always lies in the future, whatever today is.
        picker.updateDate(today.getYear() + 1, Calendar.JANUARY, 1);
        // Lets the picker's date-change listener run, which raises the toast and resets the
        // picker.
        Host.idle();
        assertEquals("Das Geburtsdatum darf nicht in der Zukunft liegen.", ShadowToast.getTextOfLatestToast());
        DatePicker shown = picker.getDatePicker();
        // DatePicker months start at zero, hence the +1 to compare with today.
        assertEquals(today, LocalDate.of(shown.getYear(), shown.getMonth() + 1, shown.getDayOfMonth()));
        // the device turns while the picker is open; the date is chosen in the picker shown again
        host.recreate();
        lottery = host.top(LotteryActivity.class);
        // After recreate, the picker dialog is shown again, and the latest dialog is that new
        // instance.
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // February 29, 2000 exists because 2000 is a leap year, so the date is accepted.
        picker.updateDate(2000, Calendar.FEBRUARY, 29);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        ((EditText) lottery.findViewById(R.id.phone)).setText("+43 316 123456");
        click(lottery.findViewById(R.id.submit));

        // The click lottery still requires terms, so a terms step follows the data step.
        acceptTermsAndPrivacy(lottery);
        Backend.Participation p = participation(CLICK);
        assertEquals(LocalDate.of(2000, 2, 29), day(p.fields.get("birthdate")));
        assertEquals("+43 316 123456", p.fields.get("phone"));
    }

    @Test
    public void termsStepPostsOnlyOnceTermsAndPrivacyAreAccepted() {
        // The seeded click lottery requires terms, so this tap opens the terms step directly.
        LotteryActivity lottery = tapLotteryButton(CLICK);
        assertTrue(Host.texts(lottery.getWindow().getDecorView()).contains("Teilnahme ab 18 Jahren. Der Rechtsweg ist ausgeschlossen."));
        click(lottery.findViewById(R.id.check));
        // Only the terms box is checked and privacy is not, so submit is refused.
        click(lottery.findViewById(R.id.submit));
        assertEquals(TERMS_TOAST, ShadowToast.getTextOfLatestToast());
        assertNull(participation(CLICK));
        // acceptTermsAndPrivacy leaves the already checked terms box alone and checks privacy.
        acceptTermsAndPrivacy(lottery);
        assertTrue(participation(CLICK).fields.isEmpty());
    }

    @Test
    public void termsStepOfOtherAppsAsksForTheTermsOnly() throws Exception {
        // With this app name the terms step has no privacy box and takes the terms through the
        // accept view instead of the check box.
        StartAndLoginTest.define("api", "appName", "pulsschlag");
        LotteryActivity lottery = tapLotteryButton(CLICK);
        assertNull(lottery.findViewById(R.id.check_privacy));
        click(lottery.findViewById(R.id.submit));
        assertEquals(TERMS_TOAST, ShadowToast.getTextOfLatestToast());
        click(lottery.findViewById(R.id.accept));
        click(lottery.findViewById(R.id.submit));
        await(() -> { host.settle(); return host.top() == main; });
        assertTrue(participation(CLICK).fields.isEmpty());
    }

    // ---- helpers ----

    /** Puts one photo into the gallery, opens the photo lottery and picks the photo; returns the lottery screen. */
    private LotteryActivity pickGalleryPhoto() throws Exception {
        // Gallery.query reads this static file, so it must be written before the provider is
        // queried.
        Gallery.photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "graz.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            // A 40 by 30 bitmap saved as PNG gives the file a real size and decodable content.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the "media" authority so the picker's image queries reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        LotteryActivity lottery = tapLotteryButton(MEDIA);
        GridView grid = lottery.findViewById(R.id.grid);
        // The grid fills asynchronously; it must show exactly the one gallery row before the photo
        // is picked.
        await(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Confirms the selection and moves to the photo step with its title field.
        click(lottery.findViewById(R.id.action));
        return lottery;
    }

    /** Logs in, opens the lottery feed from the menu and taps the lottery button of the post; returns the lottery screen. */
    private LotteryActivity tapLotteryButton(long documentId) {
        main = loginAsAnna();
        feedItem(1); // the start feed has loaded (its refresh runs 1 s after the start) before the menu is used
        main.getSlidingMenu().showMenu();
        click(main.findViewById(R.id.menu_button_lottery));
        // Waits until the lottery feed has loaded the post.
        feedItem(documentId);
        ListView list = feed();
        // Scrolling to the row makes the list create its view; the idle after that lets the layout
        // run.
        list.setSelection(position(list, documentId));
        Host.idle();
        // Child views are indexed from the first visible row; for example, adapter position 7 with
        // first visible 5 is child 2.
        View row = list.getChildAt(position(list, documentId) - list.getFirstVisiblePosition());
        click(row.findViewById(R.id.feed_cell_lottery_button));
        host.settle();
        // Null when the tap led elsewhere, as for the tag lottery's composer.
        return host.top() instanceof LotteryActivity ? (LotteryActivity) host.top() : null;
    }

    private ListView feed() {
        // The pull-to-refresh wrapper holds the real ListView, whose positions include any header
        // rows.
        return ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
    }

    /** Waits until the feed on screen holds the post, and returns the app's item for it. */
    private Object feedItem(long documentId) {
        // Polls until the post is in the feed, then looks its position up again in case the list
        // has changed.
        await(() -> position(feed(), documentId) >= 0);
        return feed().getItemAtPosition(position(feed(), documentId));
    }

    /**
     * A linear scan that skips items that are not Documents, such as headers; it returns -1 when
     * the post is missing, which keeps feedItem waiting.
     */
    private static int position(ListView list, long documentId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Document && ((Document) item).getId() == documentId) {
                return i;
            }
        }
        return -1;
    }

    private static void fillAddress(LotteryActivity lottery, String phone) {
        // The prefilled city doubles as a check that the data step is on screen; the city itself
        // is left as it is.
        assertEquals("Graz", ((EditText) lottery.findViewById(R.id.city)).getText().toString());
        ((EditText) lottery.findViewById(R.id.street)).setText("Hauptplatz 1");
        ((EditText) lottery.findViewById(R.id.zipcode)).setText("8010");
        ((EditText) lottery.findViewById(R.id.phone)).setText(phone);
    }

    private void acceptTermsAndPrivacy(LotteryActivity lottery) {
        // A click toggles the box, so terms are only clicked when still unchecked; privacy is
        // always clicked and must therefore start unchecked.
        if (!((CheckBox) lottery.findViewById(R.id.check)).isChecked()) {
            click(lottery.findViewById(R.id.check));
        }
        click(lottery.findViewById(R.id.check_privacy));
        click(lottery.findViewById(R.id.submit));
        // Returns only once the lottery has closed, so participation can be read right after.
        await(() -> { host.settle(); return host.top() == main; });
    }

    private Backend.Participation participation(long documentId) {
        // Takes user 1's first participation in the lottery, or null when there is none, which
        // termsStep uses to show nothing was sent.
        return backend.participations.stream().filter(p -> p.documentId == documentId && p.userId == 1).findFirst().orElse(null);
    }

    private static LocalDate day(String unixSeconds) {
        // The seconds are read in the system zone, the same zone the picker's date is taken in, so
        // the calendar day compares equal; a null field makes parseLong throw.
        return Instant.ofEpochSecond(Long.parseLong(unixSeconds)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static int background(View view) {
        // Assumes a plain color background; any other drawable fails with ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The device's photo gallery (MediaStore images) with one photo, in the column order the picker reads. */
    public static class Gallery extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size", "_display_name", "mime_type", "title",
                    "date_added", "date_modified", "description", "picasa_id", "isprivate", "latitude", "longitude", "datetaken"});
            // Values follow the column list above; the size and name come from the file, and
            // datetaken is the current time in milliseconds.
            cursor.addRow(new Object[]{1, photo.getPath(), photo.length(), photo.getName(), "image/png", "graz", 0, 0, null, null,
                    0, null, null, System.currentTimeMillis()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
