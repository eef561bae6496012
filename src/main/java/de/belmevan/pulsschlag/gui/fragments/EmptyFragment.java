/*
 * Placeholder fragment that shows the empty_frame layout and sets its navigation title to a
 * sad-face string before returning the view.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.belmevan.pulsschlag.R;

public class EmptyFragment extends PulsschlagFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        formattedNavigationTitle = ":(";

        return inflater.inflate(R.layout.empty_frame, null);
    }
}
