/*
 * Shows the signed-in user's profile options. The label is filled once, when the view is built,
 * with the name from Preferences.me(). A tap on the profile row opens WebViewActivity on the
 * user's profile link. Each resume reports the screen view to Tracking.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;

public class ProfileOptionsFragment extends PulsschlagFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ProfileOptionsFragment.class.getSimpleName();

    private TextView loggedInLabel;

    public ProfileOptionsFragment() {
        // The title resource is stored on the inherited navigationTitle field at construction,
        // before any view exists.
        navigationTitle = R.string.profile_options_title;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        final View view = inflater.inflate(R.layout.options_profile_frame, null);

        loggedInLabel = (TextView) view.findViewById(R.id.loggedInAs);
        // The loggedInAs string is a format pattern that takes the user's name. The name is read
        // only here, so a later change shows only after the view is rebuilt.
        loggedInLabel.setText(String.format(getString(R.string.profile_options_loggedInAs), Preferences.me().getName()));

        view.findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onProfile(v);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking sits in onResume rather than onCreateView, so every return to this screen
        // counts as a view.
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_me);
    }

    private void onProfile(final View v) {
        final Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The profile link is handed over under the "URL" extra key.
        intent.putExtra("URL", Preferences.me().getProfileLink());

        getActivity().startActivity(intent);
    }
}
