/*
 * Base screen that shows a text asset with its markup turned into styled, clickable spans.
 * Subclasses set fileName, and optionally showVendorInformations, in their constructors.
 * onCreateView then reads both: it may reveal a vendor button that opens a URL, and it loads the
 * asset, parses it with HtmlUtils and puts the result on the label.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DisplayTextFragment extends PulsschlagFragment {

    private static final String TAG = DisplayTextFragment.class.getSimpleName();

    protected TextView textLabel;
    protected View vendorView;
    /**
     * Only read in onCreateView, so a subclass must set it in its constructor; when false the
     * vendor view keeps its layout visibility.
     */
    protected boolean showVendorInformations = false;
    /**
     * Path inside the app's assets; it must be set before onCreateView runs.
     */
    protected String fileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.display_text_frame, null);
        textLabel = (TextView) view.findViewById(R.id.text);

        // check if vendor informations are required: show additional button and add click listener
        if (showVendorInformations) {
            vendorView = view.findViewById(R.id.vendor);
            vendorView.setVisibility(View.VISIBLE);
            vendorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.handleUrl(getActivity(), getResources().getString(R.string.vender_url));
                }
            });
        }

        AssetManager assetManager = getActivity().getAssets();
        // try-with-resources closes the asset stream whether reading succeeds or fails.
        try (InputStream fileStream = assetManager.open(fileName)) {
            String input = IOUtils.toString(fileStream, "UTF-8");
            SpannableStringBuilder sb = new SpannableStringBuilder(input);
            // Parsing rewrites the builder in place, and its link map is then wired to the
            // activity so links can be opened.
            ViewUtils.handleLinkMapForSpannable(HtmlUtils.parse(sb, this.getResources()), sb, getActivity());
            ViewUtils.activateClickableSpans(textLabel);
            textLabel.setText(sb);
        } catch (IOException e) {
            // On a read error the view is still returned, with the label left unfilled.
            Log.e(TAG, "Error reading file: " + fileName);
        }

        return view;
    }

}
