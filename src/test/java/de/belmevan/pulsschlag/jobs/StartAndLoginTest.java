package de.belmevan.pulsschlag.jobs;

import android.widget.EditText;

import org.junit.Test;

import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.JobTest;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartAndLoginTest extends JobTest {

    @Test
    public void loggedOutStartShowsTheLoginForm() {
        host = Host.launch();
        LoginActivity login = host.top(LoginActivity.class);
        assertTrue(Host.texts(login.getWindow().getDecorView()).contains("Anmelden"));
        assertTrue(login.findViewById(R.id.login) instanceof EditText);
    }

    @Test
    public void loginWithEmailAndPasswordOpensTheMainScreen() {
        MainActivity main = loginAsAnna();
        assertTrue(Preferences.general().isLoggedIn());
        assertEquals("anna@example.com", Preferences.general().getEmail());
    }
}
