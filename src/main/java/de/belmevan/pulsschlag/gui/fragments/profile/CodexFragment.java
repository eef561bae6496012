/*
 * Shows the codex asset through DisplayTextFragment, which reads the path set in the constructor,
 * and logs a tracking view on each resume.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

public class CodexFragment extends DisplayTextFragment {

    public CodexFragment() {
        navigationTitle = R.string.codex_title;
        fileName = "static/codex";
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_codex);
    }
}
