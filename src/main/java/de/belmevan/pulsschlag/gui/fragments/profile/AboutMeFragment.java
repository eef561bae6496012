/*
 * Shows the user's about-me text under a bold heading. onCreateView reads the User from the
 * fragment arguments through CacheUtils and builds one spannable from the heading and the user's
 * text. HtmlUtils then turns markup in it into spans, ViewUtils makes the resulting links
 * clickable, and the label gets the result. onResume logs a tracking view.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * AboutMe Fragment
 */
public class AboutMeFragment extends PulsschlagFragment {

    private TextView aboutMeLabel;

    /**
     * Default constructor
     */
    public AboutMeFragment() {
        navigationTitle = R.string.profile_aboutme_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.aboutme_frame, null);
        aboutMeLabel = (TextView) view.findViewById(R.id.aboutme);
        // The arguments must carry a User stored through CacheUtils, because the text below reads
        // it at once.
        User user = CacheUtils.getObjectFromCache(getArguments(), User.class);
        String aboutMe = getString(R.string.profile_aboutme_title);
        SpannableStringBuilder sb = new SpannableStringBuilder(aboutMe);
        // EXCLUSIVE_EXCLUSIVE stops the bold span from growing over text appended at its end. With
        // a 7-character heading the span covers 0–7, so the newline and about-me text stay
        // regular.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, aboutMe.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n").append(user.getAboutMe());

        // converting html tags
        ViewUtils.handleLinkMapForSpannable(HtmlUtils.parse(sb, this.getResources()), sb, getActivity());
        // Markup is parsed only after the heading and user text are joined, so tags in the user's
        // text become spans too.
        ViewUtils.activateClickableSpans(aboutMeLabel);
        aboutMeLabel.setText(sb);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_aboutme);
    }
}
