/*
 * Robolectric tests of the settings list reached from the own profile, its static text screens and
 * the Facebook connection options, and also of the web view screen, post sharing and the text
 * input activity. openSettings logs in, opens the own profile, taps the settings button and keeps
 * the main activity in the main field for the steps that follow. clickRow and rows render every
 * row through the list's adapter with getView, so rows count whether or not the list has laid them
 * out. Outcomes are checked in Preferences, the Facebook Session, Robolectric's shadows and the
 * test backend.
 */
package de.belmevan.pulsschlag.features;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.TextActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends FeatureTest {

    /**
     * Set by openSettings or by the sharing test; the content and navigation bar lookups go
     * through it.
     */
    private MainActivity main;

    /** Logs in, opens the own profile from the menu header and taps the settings button. */
    private ListView openSettings() {
        main = awaitStartFeed(loginAsAnna());
        click(main.findViewById(R.id.menu_navigationbar));
        // The settings button, tag 3 in the navigation bar, exists only once the own profile has
        // loaded, so the wait must come before the click.
        Host.waitFor(() -> main.getNavigationBar().findViewWithTag(3) != null);
        click(main.getNavigationBar().findViewWithTag(3));
        return (ListView) content(main).findViewById(R.id.list);
    }

    private static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rendering with a null convertView builds a fresh row for each position, independent
            // of what the list has on screen.
            View row = adapter.getView(i, null, list);
            // Matches a row only when one of its texts equals the given text exactly, unlike the
            // substring matching in the profile tests.
            if (Host.texts(row).contains(text)) {
                // Passes the adapter's own item id, so item click listeners receive the real id.
                list.performItemClick(row, i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row may show several texts; all are appended in row order, so the result lists the
            // texts in display order.
            texts.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    @Test
    public void settingsListsItsItems() {
        ListView list = openSettings();
        assertTrue(Host.texts(main.getNavigationBar()).contains("Einstellungen"));
        // The expected list starts with the same heading the navigation bar shows, because the
        // list renders that heading as a row too.
        assertEquals(List.of("Einstellungen", "Benachrichtigungen", "Teilen", "Profil", "Informationen", "Nutzungsbedingungen",
                "Datenschutz", "Verhaltenskodex", "Impressum", "Abmelden"), rows(list));
    }

    @Test
    public void staticTextsShowTheirAssetsAndTheImprintOpensTheVendorPage() {
        ListView list = openSettings();
        // Each pair is the row to tap and the title the navigation bar must show afterwards.
        String[][] screens = {{"Nutzungsbedingungen", "Nutzungsbedingungen"}, {"Datenschutz", "Datenschutz"},
                {"Verhaltenskodex", "Verhaltenskodex"}, {"Impressum", "Impressum"}};
        for (String[] screen : screens) {
            clickRow(list, screen[0]);
            String text = Host.texts(content(main).findViewById(R.id.text)).get(0);
            assertTrue(text, text.length() > 100);
            assertTrue(Host.texts(main.getNavigationBar()).contains(screen[1]));
            // Every screen but the imprint is popped to get back to the list, and the list is
            // looked up again after the pop. The imprint stays open for the checks after the loop,
            // so it must remain the last pair.
            if (!screen[0].equals("Impressum")) {
                main.popFragment();
                Host.idle();
                list = content(main).findViewById(R.id.list);
            }
        }
        assertTrue(Host.texts(content(main).findViewById(R.id.text)).get(0).contains("Herausgeber"));
        click(content(main).findViewById(R.id.vendor));
        WebViewActivity web = host.top(WebViewActivity.class);
        // The vendor link opens the web view screen; its WebView's last loaded URL is the vendor
        // page under the backend's base URL.
        assertEquals(backend.baseUrl + "/umsetzung", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void connectingFacebookShowsTheAccountAndItsOptionsDisconnect() {
        ListView list = openSettings();
        clickRow(list, "Teilen");
        click(content(main).findViewById(R.id.facebook));
        // The first tap connects Facebook; the wait ends once the account's name appears in the
        // content.
        Host.waitFor(() -> Host.texts(content(main)).contains("Max Mustermann"));
        assertTrue(Preferences.general().isConnectedWithFacebook());

        // A tap on the connected row shows the options of the connected account, where sharing and
        // likes are toggled on.
        click(content(main).findViewById(R.id.facebook));
        Host.waitFor(() -> Host.texts(content(main)).contains("Verbunden als Max Mustermann"));
        click(content(main).findViewById(R.id.share_toggle));
        assertTrue(Preferences.general().isPublishOnFacebookTimeline());
        click(content(main).findViewById(R.id.like_toggle));
        assertTrue(Preferences.general().isPostLikesOnFacebook());
        // Disconnecting clears the preference, closes the active Facebook session and removes the
        // account name from the screen.
        click(content(main).findViewById(R.id.logout));
        assertFalse(Preferences.general().isConnectedWithFacebook());
        assertFalse(Session.getActiveSession().isOpened());
        assertFalse(Host.texts(content(main)).contains("Max Mustermann"));
    }

    @Test
    public void aSecondTapWhileFacebookSignsInShowsTheErrorToast() {
        ListView list = openSettings();
        clickRow(list, "Teilen");
        View row = content(main).findViewById(R.id.facebook);
        // Two taps without idling in between, so the second comes while the first sign-in is still
        // pending; idling afterwards delivers the error toast.
        row.performClick();
        row.performClick();
        Host.idle();
        assertEquals("Es ist ein Fehler aufgetreten.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageGoesBackAndForwardReloadsAndOpensOutside() {
        host = Host.launch();
        click(host.top().findViewById(R.id.registration));
        WebViewActivity web = host.top(WebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(backend.baseUrl + "/registrieren", shadowOf(view).getLastLoadedUrl());
        View back = web.findViewById(R.id.webview_back), forward = web.findViewById(R.id.webview_forward);
        assertFalse(back.isEnabled());
        // the engine loads the page, then a tapped link
        shadowOf(view).pushEntryToHistory(backend.baseUrl + "/registrieren");
        // The client claims the tapped link by returning true and loads it itself, which makes it
        // the last loaded URL; that URL is then pushed as the second history entry.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, backend.baseUrl + "/agb"));
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
        // The screen updates its back and forward buttons in onPageFinished, so the test calls it
        // after every history change.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        assertEquals(backend.baseUrl + "/agb", view.getUrl());
        assertTrue(back.isEnabled());
        click(back);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        assertEquals(backend.baseUrl + "/registrieren", view.getUrl());
        assertTrue(forward.isEnabled());
        assertFalse(back.isEnabled());
        click(web.findViewById(R.id.reload));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        click(web.findViewById(R.id.action));
        // The action button hands the current page to another app as an ACTION_VIEW intent with
        // the page URL as data.
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(backend.baseUrl + "/registrieren", outside.getDataString());
        // The screen's own back button closes it and returns to the login activity.
        click(web.findViewById(R.id.back));
        host.top(LoginActivity.class);
    }

    @Test
    public void sharingAPostOffersItsLinkInTheChooser() {
        main = awaitStartFeed(loginAsAnna());
        click(content(main).findViewById(R.id.feed_cell_share_button));
        // Sharing starts a chooser that wraps a plain-text send intent carrying the post's web
        // link.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(backend.baseUrl + "/beitrag/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textInputReturnsTheEnteredTextOrCancels() {
        // Besides the title, the "field" extra goes in; the test expects it back unchanged in the
        // result intent.
        Intent start = new Intent().putExtra(TextActivity.BUNDLE_KEY_TITLE, "Dein Spitzname").putExtra("field", "nick");
        Activity text = new Host().start(TextActivity.class, start);
        assertTrue(Host.texts(text.getWindow().getDecorView()).contains("Dein Spitzname"));
        ((EditText) text.findViewById(R.id.input)).setText("Anni");
        click(text.findViewById(R.id.ok));
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        assertEquals("Anni", shadowOf(text).getResultIntent().getStringExtra(TextActivity.BUNDLE_RESULT));
        assertEquals("nick", shadowOf(text).getResultIntent().getStringExtra("field"));

        // A second activity from the same intent tests the cancel path: RESULT_CANCELED and no
        // result intent at all.
        Activity again = new Host().start(TextActivity.class, start);
        click(again.findViewById(R.id.cancel));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent());
    }
}
