/*
 * Shows the privacy asset through DisplayTextFragment, which opens the path set in the
 * constructor, and logs a tracking view on each resume.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

public class PrivacyFragment extends DisplayTextFragment {

    public PrivacyFragment() {
        navigationTitle = R.string.privacy_title;
        fileName = "static/privacy";
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_privacy);
    }
}
