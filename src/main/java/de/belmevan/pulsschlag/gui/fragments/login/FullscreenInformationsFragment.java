/*
 * Fullscreen text fragment for the information about Facebook buttons: the constructor fills the
 * inherited title and fileName fields, and each resume reports the matching login view to
 * tracking.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

/**
 * A fullscreen fragment for displaying informations regarding Facebook buttons.
 */
public class FullscreenInformationsFragment extends FullscreenDisplayTextFragment {

    public FullscreenInformationsFragment() {
        title = R.string.informations_title;
        fileName = "static/informations";
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_login_facebook_informations);
    }
}
