package de.belmevan.pulsschlag;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import backend.Backend;
import de.belmevan.pulsschlag.addon.terms.Terms;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

/**
 * Base of the feature tests: a fresh backend stand-in for each test, the app launched as Android launches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeatureTest {

    protected Host host;
    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start();
        backend.reset();
        Session.setActiveSession(null);
    }

    /** Singletons that would keep the last test's application, settings, receivers and HTTP connections. */
    @After
    public void resetSingletons() throws Exception {
        Host.idle();
        for (Field f : new Field[] {Definitions.class.getDeclaredField("instance"), Terms.class.getDeclaredField("INSTANCE"),
                LocalBroadcastManager.class.getDeclaredField("mInstance"), HttpClient.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Launches the app logged out, logs in through the login form and returns the main screen. */
    protected MainActivity loginAs(String email, String password) {
        host = Host.launch();
        Activity login = host.top();
        ((EditText) login.findViewById(R.id.login)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        Host.waitFor(() -> { host.settle(); return !(host.top() instanceof LoginActivity); });
        if (host.top() instanceof IntroActivity) {
            host.top().findViewById(R.id.intro_start).performClick();
            host.settle();
        }
        return host.top(MainActivity.class);
    }

    protected MainActivity loginAsAnna() {
        return loginAs("anna@example.com", "geheim123");
    }

    /** Waits until the start feed shows its newest post, as a user does before moving on. */
    protected static MainActivity awaitStartFeed(MainActivity main) {
        Host.await(() -> Host.texts(content(main)).toString().contains("Stadtfest am Hauptplatz"));
        return main;
    }

    protected static View content(MainActivity main) {
        return main.findViewById(R.id.slidingmenu_content_frame);
    }

    protected static void click(View view) {
        view.performClick();
        Host.idle();
    }
}
