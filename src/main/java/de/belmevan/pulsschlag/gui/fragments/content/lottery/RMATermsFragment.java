/*
 * Variant of the terms screen that requires accepting both the lottery terms and the privacy
 * notice before posting. Each checkbox flips its own flag in the shared data, and
 * updateCheckButton then sets both boxes from that data, so the boxes always mirror it. The
 * privacy label's [PRIVACY]...[/PRIVACY] sections are turned into links that open
 * FullscreenPrivacyFragment on the back stack. Submit posts only when both flags are set and shows
 * a toast otherwise.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.gui.fragments.login.FullscreenPrivacyFragment;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RMATermsFragment extends TermsFragment {

	private static final String TAG = RMATermsFragment.class.getSimpleName();
	
	/**
	 * The reluctant group keeps two marked sections in one text as two matches instead of one
	 * spanning both; group 1 is the link text without the markers.
	 */
	private static Pattern sPrivacyPattern = Pattern.compile("\\[PRIVACY\\](.+?)\\[/PRIVACY\\]");

	private RelativeLayout mContainer;
	private CheckBox mCheckView;
	private CheckBox mPrivacyCheckBox;
	private TextView mPrivacyTextView;
	private TextView mTextLabel;
	private UploadView mUploadView;
	
	public static RMATermsFragment Builder() {
		return new RMATermsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rma_lottery_terms_frame, null);
		prepareView(v, savedInstanceState);
		mContainer = (RelativeLayout)v.findViewById(R.id.container);
		mCheckView = (CheckBox)v.findViewById(R.id.check);
		mTextLabel = (TextView)v.findViewById(R.id.text);
		mPrivacyCheckBox = (CheckBox)v.findViewById(R.id.check_privacy);
		mPrivacyTextView = (TextView)v.findViewById(R.id.accept_privacy);
		// Sets both boxes from the data before any clicks, so returning to this screen shows the
		// flags already recorded.
		updateCheckButton();

		// add listeners
		v.findViewById(R.id.back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		mCheckView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onTerms(v);
			}
		});
		mPrivacyCheckBox.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onPrivacy(v);
			}
		});
		// The accept label toggles the terms flag just like the checkbox does.
		v.findViewById(R.id.accept).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onTerms(v);
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(getData().isTermsAccepted() && getData().isPrivacyAccepted()) {
					postForLottery();
				}
				else {
					Toast.makeText(getActivity(), R.string.toast_terms_validation, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// find privacy sections and replace them with clickable privacy links
		SpannableStringBuilder ssb = new SpannableStringBuilder(mPrivacyTextView.getText().toString());
		// The matcher reads the builder itself and starts over after each replacement, since a
		// replacement shortens the builder and moves the later sections.
		Matcher m = sPrivacyPattern.matcher(ssb);
		while (m.find())  {
			SpannableString span = new SpannableString(m.group(1));
			span.setSpan(new LinkSpan(getResources(), 0) {
				@Override
				public void onClick(View widget) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.fullscreen_frame, new FullscreenPrivacyFragment());
					ft.addToBackStack(null);
					ft.commit();
				}
			}, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The whole match, markers included, is replaced by the linked text, e.g.
			// "[PRIVACY]Datenschutz[/PRIVACY]" (30 characters) becomes the 11-character link
			// "Datenschutz".
			ssb.replace(m.start(), m.end(), span);
			m.reset();
		}
		mPrivacyTextView.setText(ssb);
		ViewUtils.activateClickableSpans(mPrivacyTextView);
		
		// set terms text
		mTextLabel.setText(getLottery().getTerms());
		return v;
	}
	
	/**
	 * Only calls the parent, so the terms screen tracking sent by TermsFragment.onResume is also
	 * sent here.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void onTerms(View v) {
		getData().setTermsAccepted(!getData().isTermsAccepted());
		updateCheckButton();
	}
	
	/**
	 * Flips the privacy flag, then resyncs both boxes so they show the stored values rather than
	 * the box's own toggled state.
	 */
	private void onPrivacy(View v) {
		getData().setPrivacyAccepted(!getData().isPrivacyAccepted());
		updateCheckButton();
	}

	private void updateCheckButton() {
		mCheckView.setChecked(getData().isTermsAccepted());
		mPrivacyCheckBox.setChecked(getData().isPrivacyAccepted());
	}
}
