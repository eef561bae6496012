/*
 * Fullscreen text fragment for the privacy text; the constructor sets the inherited title and
 * fileName, and onResume reports the login privacy view after the parent resumes.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

/**
 * A fullscreen fragment for privacy.
 */
public class FullscreenPrivacyFragment extends FullscreenDisplayTextFragment {

    public FullscreenPrivacyFragment() {
        title = R.string.privacy_title;
        fileName = "static/privacy";
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_login_privacy);
    }
}
