/*
 * Shows the disclaimer asset through DisplayTextFragment, which opens the path set in the
 * constructor, and logs a tracking view on each resume.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

public class DisclaimerFragment extends DisplayTextFragment {

    public DisclaimerFragment() {
        navigationTitle = R.string.disclaimer_title;
        fileName = "static/disclaimer";
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_disclaimer);
    }

}
