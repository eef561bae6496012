/*
 * Inflates a title, a back button and a text label. It loads the subclass's text into a
 * SpannableStringBuilder, hands the result of HtmlUtils.parse and the same builder to ViewUtils
 * for link handling, makes the spans clickable and only then shows the text. After that,
 * scrollToSection looks for the optional section and scrolls once a layout exists. Subclasses
 * change the source by overriding loadText and react to the back button through onClose.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.util.AssetUtils;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Shows an asset text full screen, with a title and a back button. Subclasses set title (a string
 * id) and fileName (an asset path). File links in the text open the other texts. The host layout
 * must contain R.id.fullscreen_frame.
 */
public class FullscreenDisplayTextFragment extends Fragment {

    /**
     * A string resource id passed to setText, so it must be set before onCreateView runs; the
     * default 0 is not a valid resource id.
     */
    protected int title;
    protected String fileName;

    /**
     * The text to scroll to once laid out: its first occurrence in the shown text.
     */
    private String sectionToScroll;

    private TextView textLabel;

    /**
     * Returns this, so it can be chained right after construction. It must be called before the
     * view is created, because the lookup happens only in onCreateView.
     */
    public FullscreenDisplayTextFragment setSectionToScroll(String section) {
        this.sectionToScroll = section;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fullscreen_display_text_frame,null);
        textLabel = (TextView) view.findViewById(R.id.text);
        TextView titleLabel = (TextView) view.findViewById(R.id.title);
        titleLabel.setText(title);


        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops first, then lets onClose act (the terms add their dialog back).
                getFragmentManager().popBackStack();
                onClose();
            }
        });

        SpannableStringBuilder sb = loadText();

        ViewUtils.handleLinkMapForSpannable(HtmlUtils.parse(sb, getResources()), sb, getActivity(), this);

        ViewUtils.activateClickableSpans(textLabel);
        textLabel.setText(sb);
        // Searches the builder's text as it stands after parsing and link handling, so the section
        // must match what is displayed.
        scrollToSection(sb.toString());
        return view;
    }

    /**
     * The raw text with its markup; HtmlUtils parses it afterwards.
     */
    protected SpannableStringBuilder loadText() {
        return new SpannableStringBuilder(AssetUtils.loadTextContentFromAsset(fileName, getActivity().getApplicationContext()));
    }

    /**
     * Called after the in-view back button has popped this fragment.
     */
    protected void onClose() {
    }

    private void scrollToSection(String text) {
        // A null section, or one not found in the text, gives -1 and skips scrolling. For example,
        // a section first found at offset 240 scrolls to the line that holds char 240.
        final int index = sectionToScroll == null ? -1 : text.indexOf(sectionToScroll);
        if (index < 0) {
            return;
        }
        // Posted because the TextView has no Layout until it has been measured and laid out. Run
        // at once, getLayout would still be null and the scroll would be lost.
        textLabel.post(new Runnable() {
            @Override
            public void run() {
                if (textLabel.getLayout() != null) {
                    // The label's top plus the line's top within the label gives the y position
                    // inside the ScrollView. This needs the label's direct parent to be a
                    // ScrollView, or the cast fails.
                    int line = textLabel.getLayout().getLineForOffset(index);
                    ((ScrollView) textLabel.getParent()).scrollTo(0, textLabel.getTop() + textLabel.getLayout().getLineTop(line));
                }
            }
        });
    }
}
