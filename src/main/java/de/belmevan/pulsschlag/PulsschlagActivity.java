/*
 * Acts as the app's entry screen and router. It shows a plain colored view and chains the login,
 * intro and main screens through startActivityForResult, choosing each next screen from the stored
 * login and intro flags. onActivityResult does not act on results; it only records the request
 * code, result code and returned intent. onPostResume reads them once the activity is back in
 * front, then clears them. Along the way the activity registers for push messages when Google Play
 * services are usable and keeps a Facebook session active across restarts.
 */
package de.belmevan.pulsschlag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;

import de.belmevan.pulsschlag.addon.terms.Terms;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.gcm.GCMService;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.LoginActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.util.ServiceUtils;

/**
 * This class is the Main Hook for the App and it is kind of the App Delegate.
 * The sole purpose of this class is that we can run our App in a FragmentActivity
 * with a RootView. This activity will manage all the Startup Stuff and
 * Transition into the Main App. After these transitions everyone is free to
 * use other activities!
 */
public class PulsschlagActivity extends FragmentActivity {

    private static final String TAG = PulsschlagActivity.class.getSimpleName();

    private static final int REQUEST_CODE_LOGIN = 1001;
    private static final int REQUEST_CODE_MAIN_ACTIVITY = 1002;
    private static final int REQUEST_CODE_INTRO = 1003;

    /**
     * Set by onActivityResult and cleared by onPostResume, so each recorded result starts at most
     * one next screen.
     */
    private boolean hasActivityResult = false;
    private int requestCode = -1;
    private int resultCode = -1;
    /**
     * The intent returned by the main screen, whose extras are passed on to the login screen.
     */
    private Intent savedIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for push only when the service check passes. Otherwise a resolution result
        // arrives under ServiceUtils.REQUEST_CODE_GOOGLE_PLAY_ERROR.
        if (ServiceUtils.shared(getApplicationContext()).checkForService(this)) {
            GCMService gcm = new GCMService(this);
            gcm.registerDevice();
        }

        // SESSION Handling!
        if (Definitions.social().isFacebookAvailable()) {
            // Reuses an already active session. Otherwise it restores one from the saved state
            // after a restart, and creates a new one only when nothing could be restored.
            Session session = Session.getActiveSession();

            if (session == null) {
                if (savedInstanceState != null) {
                    session = Session.restoreSession(this, null, null, savedInstanceState);
                }
                if (session == null) {
                    session = new Session(this);
                }

                Session.setActiveSession(session);
            }
        }

        // A full-screen view in the flash color is this activity's only content while it routes to
        // the other screens.
        View v = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        v.setBackgroundColor(getResources().getColor(R.color.flash));

        setContentView(v);

        // Terms Change check
        if (Definitions.api().isNeedTermsUpdate() && !Terms.getInstance(this).isStatusUpdateRequested()) {
            // The request is marked before logging out, which keeps this branch from running again
            // while isStatusUpdateRequested reports true. The logout then sends the user down the
            // login branch below.
            Terms.getInstance(this).statusUpdateRequested();
            Preferences.general().logout();
        }


        // Logged-in users go to the intro when both the app config and the user's preferences
        // allow it, and otherwise to the main screen. Everyone else goes to login.
        if (Preferences.general().isLoggedIn()) {
            if (Definitions.config().isIntroAvailable() && Preferences.general().isIntroAvailable()) {
                Intent intent = new Intent(this, IntroActivity.class);
                startActivityForResult(intent, REQUEST_CODE_INTRO);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // When the app was launched from a notification, its extras are copied so the main
                // screen receives them.
                Bundle pendingBundle = checkIfStartUpIsNotification();
                if( pendingBundle != null ) {
                    intent.putExtras(pendingBundle);
                }
                // Guarantees the intent carries an extras bundle even when no notification data
                // was added.
                if( intent.getExtras() == null ) {
                    intent.putExtras(new Bundle());
                }
                // Only this first start of the main screen sets the preload flag; the starts made
                // from onPostResume do not.
                intent.putExtra("preload", true);
                startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Definitions.social().isFacebookAvailable()) {
            Session session = Session.getActiveSession();
            // Stores the active session in the outgoing state so onCreate can restore it after the
            // activity is recreated.
            Session.saveSession(session, outState);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The returned bundle is dropped here, so the call only logs when the launch came from a
        // notification.
        checkIfStartUpIsNotification();

        if (hasActivityResult) {

            // Each finished child decides the next screen. Login OK goes to intro or main, intro
            // OK goes to main, and main OK goes back to login with the returned extras. A cancel
            // from any of them finishes this activity, and other result codes start nothing.
            switch (requestCode) {
                case REQUEST_CODE_LOGIN:
                    if (resultCode == Activity.RESULT_OK) {

                        if (Definitions.config().isIntroAvailable() && Preferences.general().isIntroAvailable()) {
                            // start IntroActivity!
                            Intent intent = new Intent(this, IntroActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_INTRO);
                        } else {
                            // start MainActivity!
                            Intent intent = new Intent(this, MainActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
                        }

                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        finish();
                    }
                    break;

                case REQUEST_CODE_MAIN_ACTIVITY:
                    if (resultCode == Activity.RESULT_OK) {
                        // start LoginActivity!
                        Intent intent = new Intent(this, LoginActivity.class);
                        if( savedIntent != null ) {
                            intent.putExtras(savedIntent);
                        }
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        finish();
                    }
                    break;

                case REQUEST_CODE_INTRO:
                    if (resultCode == Activity.RESULT_OK) {
                        // start MainActivity!
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        finish();
                    }
                    break;
            }

            // Clearing the result keeps a later resume, such as returning from the background,
            // from starting the next screen again.
            savedIntent = null;
            hasActivityResult = false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.v(TAG, "onActivityResult with Codes: "+requestCode+" "+resultCode);

        // Results are only recorded here because onActivityResult runs before the activity is
        // resumed; onPostResume then starts the next screen.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
            case REQUEST_CODE_MAIN_ACTIVITY:
            case REQUEST_CODE_INTRO:
                hasActivityResult = true;
                this.requestCode = requestCode;
                this.resultCode = resultCode;
                this.savedIntent = data;
                break;

            // Play Services resolution result
            case ServiceUtils.REQUEST_CODE_GOOGLE_PLAY_ERROR:
                // A resolved Play services error retries the push registration that onCreate
                // skipped.
                if (resultCode == Activity.RESULT_OK) {
                    GCMService gcm = new GCMService(this);
                    gcm.registerDevice();
                }
                break;
        }
    }

    private Bundle checkIfStartUpIsNotification() {
        Bundle bundle = null;
        // Returns the launch intent's extras only when the notification flag is present and true.
        // Otherwise it returns null, including when the flag is missing.
        if( getIntent() != null && getIntent().getBooleanExtra(Defaults.BUNDLE_IS_NOTIFICATION, false)) {
            Log.v(TAG, "Activity started from Notification");
            bundle = getIntent().getExtras();
        }

        return bundle;
    }
}
