/*
 * Shows the imprint asset through DisplayTextFragment with its vendor button enabled, and logs a
 * tracking view each time the screen resumes.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

public class ImprintFragment extends DisplayTextFragment {

    public ImprintFragment() {
        navigationTitle = R.string.imprint_title;
        fileName = "static/imprint";
        showVendorInformations = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_imprint);
    }
}
