/*
 * Terms screen for a lottery entry. Tapping the checkbox or the accept label flips the terms flag
 * in the shared data, and updateCheckButton sets the box from that flag. Submit posts the entry
 * only when terms are accepted and shows a toast otherwise, while back pops the back stack.
 * Builder returns RMATermsFragment instead for the app names "regionaut" and "woche".
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.UploadView;

public class TermsFragment extends BaseFragment {

	private static final String TAG = TermsFragment.class.getSimpleName();

	private RelativeLayout mContainer;
	private CheckBox mCheckView;
	private TextView mTextLabel;
	private UploadView mUploadView;
	
	/**
	 * Calling equals on the literals means a null app name yields the plain TermsFragment.
	 */
	public static TermsFragment Builder() {
		return ("regionaut".equals((Definitions.api().getAppName()))
				|| "woche".equals((Definitions.api().getAppName())))  ? new RMATermsFragment() : new TermsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lottery_terms_frame, null);
		prepareView(v, savedInstanceState);
		mContainer = (RelativeLayout)v.findViewById(R.id.container);
		mCheckView = (CheckBox)v.findViewById(R.id.check);
		mTextLabel = (TextView)v.findViewById(R.id.text);
		// Sets the box from the stored flag before listeners are added, so a revisited screen
		// shows the earlier choice.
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
		v.findViewById(R.id.accept).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onTerms(v);
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(getData().isTermsAccepted()) {
					postForLottery();
				}
				else {
					Toast.makeText(getActivity(), R.string.toast_terms_validation, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// set terms text
		mTextLabel.setText(getLottery().getTerms());
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracking.shared().gaTrackView(R.string.tracking_lottery_terms);
	}
	
	/**
	 * The box's own toggle is overridden by updateCheckButton, so the stored flag alone decides
	 * what is shown.
	 */
	private void onTerms(View v) {
		getData().setTermsAccepted(!getData().isTermsAccepted());
		updateCheckButton();
	}

	private void updateCheckButton() {
		mCheckView.setChecked(getData().isTermsAccepted());
	}
}
