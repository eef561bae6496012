/*
 * Shows the content options screen, where the user picks a position for the content. Back pops the
 * back stack and the position row opens SelectPositionFragment on top of this one. onResume logs a
 * tracking view and shows the content's POI name in black, or a grey hint while none is set.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;

public class OptionsFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = OptionsFragment.class.getSimpleName();

    /**
     * Updated in onResume, not at creation, so it reflects the latest POI choice.
     */
    private TextView selectPositionLabel;

    public OptionsFragment() {
    }

    public static OptionsFragment Builder() {
        return new OptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_options_frame, null);

        selectPositionLabel = (TextView) v.findViewById(R.id.select_position_text);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops instead of replacing, returning to whatever fragment opened this one.
                getFragmentManager().popBackStack();
            }
        });

        v.findViewById(R.id.select_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectPosition(v);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including when returning from SelectPositionFragment.
        Tracking.shared()
                .gaTrackView(R.string.tracking_contribute_options);

        // update position label
        if (getContent().getPoi() == null) {
            selectPositionLabel.setTextColor(getResources().getColor(R.color.hintcolor));
            selectPositionLabel.setText(R.string.content_options_select_position);
        } else {
            selectPositionLabel.setTextColor(Color.BLACK);
            selectPositionLabel.setText(getContent().getPoi().getName());
        }
    }

    // ------------------------------------------------------------------------
    // Event Handler
    // ------------------------------------------------------------------------

    private void onSelectPosition(View v) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added to the back stack, so back from SelectPositionFragment resumes this fragment and
        // refreshes the label.
        ft.replace(R.id.fullscreen_frame,
                SelectPositionFragment.Builder()
                        .addData(this));
        ft.addToBackStack(null);
        ft.commit();
    }
}
