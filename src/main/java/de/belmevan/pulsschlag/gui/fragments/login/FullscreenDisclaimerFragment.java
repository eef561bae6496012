/*
 * Fullscreen text fragment set up with the disclaimer title and the static/disclaimer file path,
 * reporting the login disclaimer view to tracking on each resume.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

/**
 * A fullscreen fragment for the disclaimer.
 */
public class FullscreenDisclaimerFragment extends FullscreenDisplayTextFragment {

    public FullscreenDisclaimerFragment() {
        title = R.string.disclaimer_title;
        fileName = "static/disclaimer";
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_login_disclaimer);
    }
}
