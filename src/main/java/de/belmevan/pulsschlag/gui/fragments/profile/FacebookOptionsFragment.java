/*
 * Settings screen for the Facebook connection. onCreateView fills two switches from Preferences
 * and writes each change back, and wires a logout control that closes the session and leaves the
 * screen. It also creates a UiLifecycleHelper, which every lifecycle override forwards to, and
 * opens or reuses the active session. Session changes go to FacebookStatusCallback, which shows
 * errors or fills the connected-as label through an asynchronous request for the user's profile.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.FacebookUtils;

/**
 *  Facebook Options
 *  Facebook settings
 */
public class FacebookOptionsFragment extends PulsschlagFragment {

    private static final String TAG = FacebookOptionsFragment.class.getSimpleName();

    /**
     * One callback instance is shared by the lifecycle helper and the session open call, so both
     * report into the same handler.
     */
    private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();
    /**
     * Created in onCreateView; every later lifecycle override uses it, so they rely on
     * onCreateView having run first.
     */
    private UiLifecycleHelper facebookUiHelper;
    private Switch shareToggle, likeToggle;
    private TextView connectedAsLabel;
    private View logoutView;

    /**
     * Default constructor
     */
    public FacebookOptionsFragment() {
        navigationTitle = R.string.options_facebook_title;
    }

    /**
     * Basic builder Method
     * @return the builded Object
     */
    public static FacebookOptionsFragment Builder() {
        return new FacebookOptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.options_facebook_frame, null);
        connectedAsLabel = (TextView) view.findViewById(R.id.connected_as);
        shareToggle = (Switch) view.findViewById(R.id.share_toggle);
        likeToggle = (Switch) view.findViewById(R.id.like_toggle);
        logoutView = view.findViewById(R.id.logout);

        // The switches get their stored values before listeners are attached, so this first
        // setChecked does not write back to Preferences.
        shareToggle.setChecked(Preferences.general().isPublishOnFacebookTimeline());
        likeToggle.setChecked(Preferences.general().isPostLikesOnFacebook());
        shareToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.general().setPublishOnFacebookTimeline(isChecked);
            }
        });

        likeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.general().setPostLikesOnFacebook(isChecked);
            }
        });
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is closed only when one exists; the connected flag is cleared in
                // every case.
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
                Preferences.general().setConnectedWithFacebook(false);
                // Leaves this screen at once after logout.
                getFragmentManager().popBackStack();
            }
        });

        // hide the account section when logged in with facebook
        if (Preferences.general().isLoggedInWithFacebook()) {
            view.findViewById(R.id.account).setVisibility(View.GONE);
            logoutView.setVisibility(View.GONE);
            connectedAsLabel.setVisibility(View.GONE);
        }

        facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
        // The helper must see the saved state to restore its session handling.
        facebookUiHelper.onCreate(savedInstanceState);
        // open facebook session
        if (!Session.getActiveSession().isOpened()) {
            // With allowLoginUI false, only a session that can open without showing a login dialog
            // is opened; the result arrives in facebookStatusCallback.
            Session.openActiveSession(getActivity(), this, false, facebookStatusCallback);
        } else {
            updateConnectedAsLabel();
        }
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Each of these overrides hands the matching lifecycle event to the helper.
        facebookUiHelper.onStop();}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookUiHelper.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_share_facebook);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        // The helper is torn down before the fragment itself.
        facebookUiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper needs activity results to finish session flows started from this fragment.
        facebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tries to set the name of the connected facebook profile to the label
     */
    private void updateConnectedAsLabel() {
        // The format is read here on the calling thread, so the callback only has to fill in the
        // name once the request completes.
        final String format = getString(R.string.options_facebook_connected_as);
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // user is null when the request failed
                if (user != null) {
                    connectedAsLabel.setText(String.format(format, user.getName()));
                }
            }
        }).executeAsync();
    }
    /**
     * Callback for facebook status changes
     */
    private class FacebookStatusCallback implements Session.StatusCallback {
        /**
         * Errors are passed to FacebookUtils for display; when there is no error and the session
         * is open, the label is refreshed. Other states are ignored.
         */
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                // display facebook errors
                FacebookUtils.handleException(exception, getActivity());
            } else if (session.isOpened()) {
                updateConnectedAsLabel();
            }
        }
    }
}
