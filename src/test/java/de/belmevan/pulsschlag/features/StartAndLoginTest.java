/*
 * Robolectric tests of start-up and access. They cover routing between the login, intro and main
 * activities, and the Back-key exit chain, also after recreation. They also cover e-mail and
 * Facebook logins and their failures, the registration and password web pages, the terms update
 * dialog, the end-of-life block, silent session renewal and logout. Each test launches the app
 * through Host, drives it by clicks and reads the outcome from the activity stack, Preferences,
 * Robolectric's toast and dialog shadows and the test backend's users, sessions and devices.
 * define alters a loaded configuration value by reflection before launch; the registration tests
 * use it as well.
 */
package de.belmevan.pulsschlag.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.addon.terms.Terms;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.fragments.profile.OptionsFragment;

import static de.belmevan.pulsschlag.features.ProfileTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing, logins, web pages, terms, intro, end of life, session and logout. */
public class StartAndLoginTest extends FeatureTest {

    /** Changes one value read from pulsschlag.properties for this test; Definitions has no setters. */
    static void define(String section, String field, Object value) throws Exception {
        // The section name is a static method of Definitions that returns the object holding that
        // section's values; the field is then written on that object. A wrong section or field
        // name throws, and the throws clause passes that to the test.
        Object part = Definitions.class.getMethod(section).invoke(null);
        Field f = part.getClass().getDeclaredField(field);
        // Lets the field be written even when it is not public.
        f.setAccessible(true);
        f.set(part, value);
    }

    static void submitLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // performClick runs the submit without idling, so callers wait for the outcome themselves.
        login.findViewById(R.id.submit).performClick();
    }

    static void waitForToast(Activity activity, int text) {
        String expected = activity.getString(text);
        // Compares only with the latest toast, so an equal toast shown earlier also satisfies the
        // wait; the login error test resets the toasts before repeating the same check.
        Host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MainActivity waitForMain() {
        // settle inside the poll lets pending activity starts run; the loop ends as soon as any
        // activity other than login is on top.
        Host.waitFor(() -> { host.settle(); return !(host.top() instanceof LoginActivity); });
        // A first login shows the intro; tapping its start button leads on to main.
        if (host.top() instanceof IntroActivity) {
            click(host.top().findViewById(R.id.intro_start));
            host.settle();
        }
        return host.top(MainActivity.class);
    }

    /** The host's stack is empty once every activity of the app has finished. */
    private void assertAppClosed() {
        assertThrows(NullPointerException.class, () -> host.top());
    }

    // routing and the exit chain
    @Test
    public void loggedOutStartShowsTheLoginFormAndBackLeavesTheApp() {
        host = Host.launch();
        LoginActivity login = host.top(LoginActivity.class);
        assertTrue(Host.texts(login.getWindow().getDecorView()).contains("Anmelden"));
        assertTrue(login.findViewById(R.id.login) instanceof EditText);
        // Back on the login screen finishes the only activity, so the stack is empty afterwards.
        host.back();
        assertAppClosed();
    }

    // the exit chain after a rotation: Back still leaves the login form, the gallery, the create screen and main
    @Test
    public void backLeavesEachScreenAlsoAfterItWasRecreated() {
        host = Host.launch();
        // The login activity is recreated before Back to check that the new instance still ends
        // the app.
        host.recreate();
        host.back();
        assertAppClosed();

        MainActivity main = awaitStartFeed(loginAsAnna());
        ViewPager strip = row(content(main), "Stadtfest am Hauptplatz").findViewById(R.id.feed_cell_imagegallery);
        // The tap goes to the parent of the first image in the post's gallery strip, which opens
        // the gallery activity.
        click((View) strip.findViewWithTag("image-0").getParent());
        host.top(ImageGalleryActivity.class);
        host.recreate();
        host.back();
        // Each screen is recreated and then left with Back, which must land on main each time; the
        // final Back on main empties the stack.
        click(host.top(MainActivity.class).findViewById(R.id.menu_button_createcontent));
        host.top(ContentActivity.class);
        host.recreate();
        host.back();
        host.top(MainActivity.class);
        host.recreate();
        host.back();
        assertAppClosed();
    }

    // login with e-mail and password, the intro after the first login, and a logged-in start that goes straight to main
    // (Back on the root exits)
    @Test
    public void loginWithEmailAndPasswordPassesTheIntroOnceThenStartsInMain() {
        host = Host.launch();
        submitLogin(host.top(), "anna@example.com", "geheim123");
        // The first login with e-mail and password goes through the intro before main.
        Host.waitFor(() -> { host.settle(); return host.top() instanceof IntroActivity; });
        click(host.top().findViewById(R.id.intro_start));
        host.top(MainActivity.class);
        assertTrue(Preferences.general().isLoggedIn());
        assertEquals("anna@example.com", Preferences.general().getEmail());
        assertEquals("Anna Huber", Preferences.me().getName());
        // Passing the intro clears its flag, so the later launch goes straight to main.
        assertFalse(Preferences.general().isIntroAvailable());
        // The backend now holds a session for user 1.
        assertTrue(backend.sessions.values().stream().anyMatch(s -> s.userId == 1));

        host.back();
        assertAppClosed();
        // A new launch with the stored login opens main directly, without login or intro.
        host = Host.launch();
        host.top(MainActivity.class);
    }

    // login errors
    @Test
    public void loginRejectsEmptyFieldsWrongPasswordAndNoConnection() {
        host = Host.launch();
        LoginActivity login = host.top(LoginActivity.class);
        // An empty password is rejected at once with a toast, so no wait is needed; the wrong
        // password needs the backend's answer and therefore waitForToast.
        submitLogin(login, "anna@example.com", "");
        assertEquals(login.getString(R.string.toast_login_not_valid), ShadowToast.getTextOfLatestToast());
        submitLogin(login, "anna@example.com", "falsch");
        waitForToast(login, R.string.toast_login_failed);
        // After a failed login the submit button is enabled again, no login is stored and the
        // backend holds no session.
        assertTrue(login.findViewById(R.id.submit).isEnabled());
        assertFalse(Preferences.general().isLoggedIn());
        assertTrue(backend.sessions.isEmpty());
        // no connection to the backend
        ShadowToast.reset();
        // With the backend stopped, the same valid credentials fail with the same toast.
        backend.stop();
        submitLogin(login, "anna@example.com", "geheim123");
        waitForToast(login, R.string.toast_login_failed);
        assertTrue(login.findViewById(R.id.submit).isEnabled());
    }

    // the screen turns while the login request runs: its answer finds no form, the new form logs in
    @Test
    public void loginAnsweredAfterTheScreenTurnedLeavesTheNewFormWorking() {
        host = Host.launch();
        submitLogin(host.top(), "anna@example.com", "geheim123");
        // The rotation happens while the first request is pending; login is read after it so the
        // recreated form is the one used.
        host.recreate();
        Activity login = host.top();
        // Waiting until the stored profile carries the expected name shows that the first request
        // has finished before the new form submits.
        Host.waitFor(() -> Preferences.me() != null && "Anna Huber".equals(Preferences.me().getName()));
        submitLogin(login, "anna@example.com", "geheim123");
        waitForMain();
    }

    // Facebook login with its error path (inactive user -> toast, FB token cleared; the next tap logs in again)
    @Test
    public void facebookLoginOfALinkedAccountOpensMain() {
        Backend.User bernd = backend.users.get(2L);
        // Linking user 2 to the Facebook id and deactivating it makes the Facebook login fail;
        // reactivating it lets the same flow succeed.
        bernd.facebookId = "100001";
        bernd.active = false;
        host = Host.launch();
        LoginActivity login = host.top(LoginActivity.class);
        login.findViewById(R.id.facebook_login).performClick();
        waitForToast(login, R.string.toast_facebook_login_failed);
        // After the failed login the Facebook session is closed, so the next tap signs in anew.
        assertTrue(com.facebook.Session.getActiveSession().isClosed());

        bernd.active = true;
        login.findViewById(R.id.facebook_login).performClick();
        waitForMain();
        assertTrue(Preferences.general().isLoggedInWithFacebook());
        assertEquals("Bernd Maier", Preferences.me().getName());
    }

    @Test
    public void registrationAndForgottenPasswordOpenTheirWebPages() {
        host = Host.launch();
        click(host.top().findViewById(R.id.registration));
        WebViewActivity web = host.top(WebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        // Both links come from the configuration; the WebView's last loaded URL shows which page
        // opened.
        assertEquals(Definitions.config().getRegistrationLinkForNewUsers(), shadowOf(view).getLastLoadedUrl());
        click(web.findViewById(R.id.back));
        // settle lets the login activity return to the top before its next view is looked up.
        host.settle();

        click(host.top(LoginActivity.class).findViewById(R.id.forgotPassword));
        view = host.top(WebViewActivity.class).findViewById(R.id.webview);
        assertEquals(Definitions.config().getForgotPasswordLink(), shadowOf(view).getLastLoadedUrl());
    }

    private Dialog termsDialogAfterLogin() throws Exception {
        // needTermsUpdate turns the terms check on and user 1 has not accepted them, so the login
        // ends in the terms dialog.
        define("api", "needTermsUpdate", true);
        backend.users.get(1L).termsAccepted = false;
        host = Host.launch();
        submitLogin(host.top(), "anna@example.com", "geheim123");
        // The wait requires a dialog with a yes button, which tells the terms dialog apart from
        // other dialogs.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);
        return ShadowDialog.getLatestDialog();
    }

    // updated terms: show the terms, come back to the dialog, accept -> the login is retried with confirm_tos=1
    @Test
    public void updatedTermsAreShownAndAcceptingThemLogsIn() throws Exception {
        Dialog dialog = termsDialogAfterLogin();
        // Showing the terms opens them in the login activity's full-screen frame with the terms
        // update title.
        click(dialog.findViewById(R.id.show));
        LoginActivity login = host.top(LoginActivity.class);
        assertTrue(Host.texts(login.findViewById(R.id.fullscreen_frame)).contains(login.getString(R.string.termsUpdate_title)));
        click(login.findViewById(R.id.back));
        // Back returns to the dialog; the condition accepts either a new dialog or the same one
        // shown again.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != dialog || dialog.isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
        waitForMain();
        // Accepting the terms reaches main and marks them accepted in the backend.
        assertTrue(backend.users.get(1L).termsAccepted);
    }

    // refusing the updated terms shows the info dialog and keeps the login screen
    @Test
    public void refusingUpdatedTermsShowsTheNotAcceptedDialog() throws Exception {
        // Cancelling shows the not-accepted alert; the user stays logged out and the terms stay
        // unaccepted.
        click(termsDialogAfterLogin().findViewById(R.id.cancel));
        LoginActivity login = host.top(LoginActivity.class);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.alert_terms_notAccepted_title), shadowOf(info).getTitle().toString());
        assertFalse(Preferences.general().isLoggedIn());
        assertFalse(backend.users.get(1L).termsAccepted);
    }

    // a version that needs new terms logs the user out on its first start (the next login meets the terms)
    @Test
    public void termsUpdateLogsOutOnTheFirstStart() throws Exception {
        loginAsAnna();
        // The first launch stores a login and Back leaves the app, so the relaunch with
        // needTermsUpdate set starts with a stored login.
        host.back();
        define("api", "needTermsUpdate", true);
        host = Host.launch();
        host.top(LoginActivity.class);
        assertFalse(Preferences.general().isLoggedIn());
        // The terms add-on records that a status update is requested, so the next login meets the
        // terms.
        assertTrue(Terms.getInstance(host.top()).isStatusUpdateRequested());
    }

    // a rotation: the re-created terms dialog has no login to retry, so it closes; the next login shows it again
    @Test
    public void rotationClosesTheTermsDialogAndTheNextLoginShowsItAgain() throws Exception {
        Dialog dialog = termsDialogAfterLogin();
        host.recreate();
        // After the recreation the latest dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        submitLogin(host.top(LoginActivity.class), "anna@example.com", "geheim123");
        // The wait demands a different dialog from the closed one, and it must be showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
        waitForMain();
    }

    // the tour from the menu only closes, the intro flag stays as it is
    @Test
    public void tourFromTheMenuReturnsToMain() {
        MainActivity main = loginAsAnna();
        click(main.findViewById(R.id.menu_button_tour));
        IntroActivity tour = host.top(IntroActivity.class);
        // The tour is the intro activity opened with the modal extra; its start button only
        // finishes it and returns to the same main instance.
        assertTrue(tour.getIntent().getBooleanExtra("modal", false));
        click(tour.findViewById(R.id.intro_start));
        assertEquals(main, host.top(MainActivity.class));
    }

    @Test
    public void endOfLifeBlocksTheLoginAndOpensTheStore() throws Exception {
        // endOfLife is set before launch, since the dialog appears on start.
        define("config", "endOfLife", true);
        host = Host.launch();
        LoginActivity login = host.top(LoginActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so the login stays blocked behind it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(login.getString(R.string.endoflife_title), shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(login).getNextStartedActivity();
        // The positive button starts the store page for the package name from the resources.
        assertEquals("market://details?id=" + login.getString(R.string.endoflife_package_name), store.getDataString());
    }

    // an expired session is renewed with the stored e-mail and password, then the call is retried
    @Test
    public void expiredSessionIsRenewedSilently() {
        MainActivity main = loginAsAnna();
        String oldToken = Preferences.general().getToken();
        // Expiring every session forces a renewal on the next call; the added follow shows that
        // the call was retried and returned fresh data.
        backend.sessions.values().forEach(s -> s.expires = 0);
        backend.users.get(1L).following.add(3L);
        click(main.findViewById(R.id.menu_navigationbar));
        // The follow count rises from 1 to 2, so the retried request succeeded.
        Host.waitFor(() -> Host.texts(main.getWindow().getDecorView()).contains("2\nIch folge"));
        assertNotEquals(oldToken, Preferences.general().getToken());
        // The new token belongs to a backend session whose expiry, counted in seconds, lies in the
        // future.
        assertTrue(backend.sessions.get(Preferences.general().getToken()).expires > System.currentTimeMillis() / 1000);
        assertEquals(main, host.top(MainActivity.class));
    }

    // the renewal is refused for new terms -> logout, the login screen tells why
    @Test
    public void refusedRenewalLogsOutToTheLoginScreen() {
        MainActivity main = loginAsAnna();
        backend.sessions.values().forEach(s -> s.expires = 0);
        // With the terms unaccepted, the renewal login is refused; the app logs out to the login
        // screen with the terms message as a toast.
        backend.users.get(1L).termsAccepted = false;
        click(main.findViewById(R.id.menu_navigationbar));
        Host.waitFor(() -> { host.settle(); return host.top() instanceof LoginActivity; });
        assertEquals(main.getString(R.string.alert_terms_notAccepted_login_message), ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.general().isLoggedIn());
    }

    // a Facebook login whose cached token is gone cannot be renewed -> logout
    @Test
    public void lostFacebookSessionLogsOut() {
        backend.users.get(2L).facebookId = "100001";
        host = Host.launch();
        host.top().findViewById(R.id.facebook_login).performClick();
        MainActivity main = waitForMain();
        // Clearing the cached Facebook token leaves nothing to renew the expired session with.
        com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        backend.sessions.values().forEach(s -> s.expires = 0);
        click(main.findViewById(R.id.menu_navigationbar));
        Host.waitFor(() -> { host.settle(); return host.top() instanceof LoginActivity; });
        assertFalse(Preferences.general().isLoggedIn());
        assertFalse(Preferences.general().isLoggedInWithFacebook());
    }

    // own profile -> settings -> logout
    @Test
    public void logoutFromTheSettingsReturnsToTheLoginScreenAndDropsTheDevice() {
        MainActivity main = loginAsAnna();
        // Running the started services registers the device token with the backend, which the wait
        // confirms.
        NotificationTest.runStartedServices();
        String device = Preferences.general().getDeviceToken();
        Host.waitFor(() -> backend.devices.containsKey(device));
        click(main.findViewById(R.id.menu_navigationbar));
        Host.waitFor(() -> main.getNavigationBar().findViewWithTag(3) != null);
        click(main.getNavigationBar().findViewWithTag(3));
        Host.idle();
        // The options list is taken from the OptionsFragment among the main activity's fragments.
        ListView options = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OptionsFragment).findFirst().get().getView().findViewById(R.id.list);
        String logout = main.getString(R.string.options_item_logout);
        int position = 0;
        // Rows are rendered one by one until one shows the logout text.
        while (!Host.texts(options.getAdapter().getView(position, null, options)).contains(logout)) {
            position++;
        }
        // Taps the logout row with a null view, passing the position as the id.
        options.performItemClick(null, position, position);
        Host.waitFor(() -> { host.settle(); return host.top() instanceof LoginActivity; });
        assertFalse(Preferences.general().isLoggedIn());
        // Logout clears the stored token, and the backend finally drops the device registration.
        assertNull(Preferences.general().getToken());
        Host.waitFor(() -> !backend.devices.containsKey(device));
    }
}
