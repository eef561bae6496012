/*
 * Robolectric tests of the Facebook registration form that appears for a Facebook account the
 * backend does not know. openRegistration launches the app, taps the Facebook login and waits for
 * the form. current idles and then returns the fragment in the full-screen frame, which the tests
 * use to follow the switches between the form, the place search and the linked text screens. The
 * tests cover the validation colours, the gender dialog, the place search with and without hits,
 * the consent checkboxes, the linked texts and the form variant picked by the configured app name.
 */
package de.belmevan.pulsschlag.features;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.fragments.login.FacebookRegistrationFragment;
import de.belmevan.pulsschlag.gui.fragments.login.RMAFacebookRegistrationFragment;
import de.belmevan.pulsschlag.gui.fragments.login.SelectPlaceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Facebook registration of an unknown Facebook user, its place search and its texts. */
public class RegistrationTest extends FeatureTest {

    /**
     * Set by openRegistration; it must be read again from the host after the activity is
     * recreated.
     */
    private LoginActivity login;

    /** The seed's Facebook account 100001 has no user: the backend answers 1003 and the form shows. */
    private Fragment openRegistration() {
        host = Host.launch();
        login = host.top(LoginActivity.class);
        click(login.findViewById(R.id.facebook_login));
        // The gender field exists only in the registration form, so its appearance shows that the
        // backend answered and the form replaced the login screen.
        Host.waitFor(() -> login.findViewById(R.id.gender) != null);
        return current();
    }

    private Fragment current() {
        // Idling first lets pending fragment transactions commit, so the frame holds the fragment
        // the last tap led to.
        Host.idle();
        return login.getSupportFragmentManager().findFragmentById(R.id.fullscreen_frame);
    }

    private int background(int id) {
        // Invalid fields are recognized by their plain colour background; the cast assumes a
        // ColorDrawable background.
        return ((ColorDrawable) login.findViewById(id).getBackground()).getColor();
    }

    /** Types into the place search and waits for the answer to fill the list. */
    private ListView search(String query) {
        ((EditText) login.findViewById(R.id.input)).setText(query);
        ListView list = login.findViewById(R.id.list);
        // The wait ends only when the first row renders at least one text, not merely when the
        // adapter reports rows.
        Host.waitFor(() -> list.getCount() > 0 && !Host.texts(list.getAdapter().getView(0, null, list)).isEmpty());
        return list;
    }

    // validation, gender dialog, place search, consent, then the account exists and main opens
    @Test
    public void facebookRegistrationCreatesTheAccount() {
        assertTrue(openRegistration() instanceof RMAFacebookRegistrationFragment);
        click(login.findViewById(R.id.submit));
        // Submitting the empty form shows the consent toast and marks both gender and place with
        // the error colour.
        assertEquals(login.getString(R.string.toast_facebook_registration_disclaimer_privacy), ShadowToast.getTextOfLatestToast());
        int error = login.getResources().getColor(R.color.errorcolor);
        assertEquals(error, background(R.id.gender));
        assertEquals(error, background(R.id.place));

        click(login.findViewById(R.id.gender));
        // Picks the first entry of the gender dialog's list; the field must then show the first
        // entry of the gender array.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(login.getResources().getStringArray(R.array.gender_array)[0], ((TextView) login.findViewById(R.id.gender)).getText().toString());

        click(login.findViewById(R.id.place));
        assertTrue(current() instanceof SelectPlaceFragment);
        // A two-letter query already returns places, with the expected city in the first row.
        ListView places = search("wi");
        assertEquals("Wien", Host.texts(places.getAdapter().getView(0, null, places)).get(0));
        places.performItemClick(null, 0, 0);
        // Choosing a place returns to the form, so the wait is for the form's place field to exist
        // again.
        Host.waitFor(() -> login.findViewById(R.id.place) != null);
        assertEquals("Wien", ((TextView) login.findViewById(R.id.place)).getText().toString());

        ((CheckBox) login.findViewById(R.id.disclaimer)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.privacy)).setChecked(true);
        click(login.findViewById(R.id.submit));
        // settle inside the poll lets pending activity starts run; a new registration then passes
        // the intro before main opens.
        Host.waitFor(() -> { host.settle(); return !(host.top() instanceof LoginActivity); });
        click(host.top(IntroActivity.class).findViewById(R.id.intro_start));
        host.top(MainActivity.class);
        // The new user is found by its Facebook id, and get fails the test if none was created;
        // name, gender and realm id are checked as the backend stored them.
        Backend.User max = backend.users.values().stream().filter(u -> "100001".equals(u.facebookId)).findFirst().get();
        assertEquals("Max Mustermann", max.name);
        assertTrue(max.male);
        assertEquals(Long.valueOf(2), max.realmId);
    }

    // a place search without hits shows the empty row; tapping it chooses no place
    @Test
    public void placeSearchWithoutHitsShowsTheEmptyRowThatChoosesNoPlace() {
        openRegistration();
        click(login.findViewById(R.id.gender));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        click(login.findViewById(R.id.place));
        ListView places = search("xyz");
        // Without hits the adapter holds exactly one row, the empty-state row, which can still be
        // tapped.
        assertEquals(1, places.getCount());
        assertEquals("Keine Einträge vorhanden", Host.texts(places.getAdapter().getView(0, null, places)).get(0));
        places.performItemClick(null, 0, 0);
        Host.waitFor(() -> login.findViewById(R.id.place) != null);
        ((CheckBox) login.findViewById(R.id.disclaimer)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.privacy)).setChecked(true);
        click(login.findViewById(R.id.submit));
        // Tapping the empty row leaves the place unset, so even with both consents checked the
        // submit fails validation: the place stays marked and no user with that Facebook id
        // exists.
        assertEquals(login.getResources().getColor(R.color.errorcolor), background(R.id.place));
        assertTrue(backend.users.values().stream().noneMatch(u -> "100001".equals(u.facebookId)));
    }

    // the [INFO], [DISCLAIMER] and [PRIVACY] links open their texts; the back button returns; after Back to the
    // login form and a rotation the form opens again
    @Test
    public void registrationLinksOpenTheirTexts() {
        openRegistration();
        // Each pair maps a text view holding a link to the title its text screen must show.
        int[][] links = {{R.id.informations, R.string.informations_title}, {R.id.disclaimer_text, R.string.disclaimer_title},
                {R.id.privacy_text, R.string.privacy_title}};
        for (int[] link : links) {
            TextView text = login.findViewById(link[0]);
            Spanned spanned = (Spanned) text.getText();
            // The link is a ClickableSpan inside the text; calling onClick on its first span acts
            // like tapping the linked word.
            spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
            Host.idle();
            View frame = login.findViewById(R.id.fullscreen_frame);
            assertEquals(login.getString(link[1]), ((TextView) frame.findViewById(R.id.title)).getText().toString());
            // The length check only shows that a longer text was loaded, not what it says.
            assertTrue(((TextView) frame.findViewById(R.id.text)).getText().length() > 100);
            click(frame.findViewById(R.id.back));
            assertTrue(current() instanceof RMAFacebookRegistrationFragment);
        }
        // Back leaves the form for the login screen; after the rotation the activity is new, so
        // login is read again before the Facebook login must reach the form once more.
        host.back();
        host.recreate();
        login = host.top(LoginActivity.class);
        click(login.findViewById(R.id.facebook_login));
        Host.waitFor(() -> login.findViewById(R.id.gender) != null);
    }

    // the other variant of the form: any other api.appName gets the form without the [INFO] link
    @Test
    public void otherAppNamesGetThePlainRegistrationForm() throws Exception {
        // define switches the configured app name by reflection for this test, which selects the
        // plain form class without the information link.
        StartAndLoginTest.define("api", "appName", "pulsschlag");
        assertTrue(openRegistration() instanceof FacebookRegistrationFragment);
        assertNull(login.findViewById(R.id.informations));
    }
}
