/*
 * Shows the Facebook entry of the share options and connects the app to Facebook. When
 * Definitions.social() reports Facebook as available, a UiLifecycleHelper is created with the
 * view, and each lifecycle call and activity result is forwarded to it. The stored
 * isConnectedWithFacebook preference drives the button. On resume, updateFacebookButton shows the
 * on or off icon and, if connected, either reopens the active session or asks for the user's name.
 * A tap pushes FacebookOptionsFragment when connected, or opens a read session otherwise.
 * FacebookStatusCallback hides the progress dialog, reports errors and, once a session is open,
 * saves the connected flag and refreshes the button.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.FacebookUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;

/** Share options with the Facebook connection button */
public class ShareFragment extends PulsschlagFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ShareFragment.class.getSimpleName();

    private UiLifecycleHelper facebookUiHelper;

    private ImageView facebookIcon;
    private TextView facebookName;

    /**
     * One callback instance serves the helper, the silent reopen and the login request, so every
     * session change goes through the same handling.
     */
    private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();

    /**
     * Assigned only when a login starts in onFacebook. The callback hides it on each status
     * change.
     */
    private ProgressDialog progressDialog;

    public static ShareFragment Builder() {
        return new ShareFragment();
    }

    public ShareFragment() {
        navigationTitle = R.string.options_share_title;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        final View v = inflater.inflate(R.layout.options_share_frame, null);

        facebookIcon = (ImageView) v.findViewById(R.id.facebook_icon);
        facebookName = (TextView) v.findViewById(R.id.facebook_name);

        // The helper is only created when Facebook is available. Every lifecycle override below
        // checks the same condition before touching it.
        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
            facebookUiHelper.onCreate(savedInstanceState);
        }

        v.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onFacebook(v);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onResume();
        }

        // Runs on every resume, after the helper's resume, so the icon reflects a connection made
        // or dropped while the fragment was away.
        updateFacebookButton();

        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_share);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onPause();
        }
    }

    @Override
    public void onStop() {
        // The helper is stopped before the superclass stop, the reverse of the order used in
        // onResume and onPause.
        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Definitions.social().isFacebookAvailable()) {
            facebookUiHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Goes by the stored connected flag, not the live session state. When the flag is set and the
     * active session is not open, openActiveSession is asked to reopen it without login UI. The
     * shared callback then calls back here once the session opens, and that second pass takes the
     * branch that requests the name.
     */
    private void updateFacebookButton() {
        if (Preferences.general().isConnectedWithFacebook()) {
            facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings_facebook_on));

            facebookName.setVisibility(View.VISIBLE);

            final Session session = Session.getActiveSession();

            if (!session.isOpened()) {
                Session.openActiveSession(getActivity(), this, false, facebookStatusCallback);
            } else if (session.isOpened()) {
                updateFacebookUserName();
            } else {
                Log.e(TAG, "Cant get FacebookSession:" + ((session != null) ? session.getState() : "Session is null"));
            }
        } else {
            facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings_facebook_off));

            // Clearing the text keeps a previous user's name from reappearing when the label is
            // shown again.
            facebookName.setText(null);
            facebookName.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an asynchronous Graph "me" request on the active session, and the callback writes the
     * returned name into the label. If no user comes back, the label keeps whatever text it had.
     */
    private void updateFacebookUserName() {
        final Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(final GraphUser user, final Response response) {
                // user is null when the request failed
                if (user != null) {
                    facebookName.setText(user.getName());
                }
            }
        });

        request.executeAsync();
    }

    /**
     * When already connected, a tap opens the Facebook options screen. Otherwise a progress dialog
     * is shown and a login is started.
     */
    private void onFacebook(final View v) {
        if (Preferences.general().isConnectedWithFacebook()) {
            getMainActivity().pushFragment(FacebookOptionsFragment.Builder());
        } else {
            progressDialog = ProgressUtils.showDefaultDialog(getActivity());

            Session session = Session.getActiveSession();

            // A closed active session is replaced by a new Session, set as active, before a login
            // is attempted on it.
            if (session.isClosed()) {
                session = new Session(getActivity());
                Session.setActiveSession(session);
            }

            // The login asks only for the email read permission, uses single sign-on with
            // fallback, and reports to the shared callback. If the session is already open,
            // nothing is requested.
            if (!session.isOpened()) {
                session.openForRead(new Session.OpenRequest(this).setPermissions("email").setDefaultAudience(SessionDefaultAudience.EVERYONE)
                    .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setCallback(facebookStatusCallback));
            }
        }
    }

    /** Receiving message from facebook login/connection. */
    private class FacebookStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            // The dialog is hidden first, on every status change, including errors.
            ProgressUtils.hideDialog(progressDialog);

            if (exception != null) {
                FacebookUtils.handleException(exception, getActivity());
            }

            // Only an open session sets the stored flag. A failed or cancelled login leaves the
            // flag as it was, so the button stays off.
            if (session.isOpened()) {
                Preferences.general().setConnectedWithFacebook(true);
                updateFacebookButton();
            }
        }
    }
}
