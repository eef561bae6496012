/*
 * Shows the lottery's question as a list header with its answers as rows, and keeps the chosen
 * answer's id in the shared data returned by getData(). Tapping a row stores that id and redraws
 * the list so only the matching row shows the checked image. Submit first requires an answer, then
 * moves on through a fade transaction that can be undone with back: to DataFragment if an address
 * or birth date is required, otherwise to TermsFragment if terms are required, and otherwise it
 * posts the entry at once. Cancel finishes the whole activity.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Answer;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * The Fragment for the lottery intake of answers.
 *
 */
public class QuestionFragment extends BaseFragment {

	private static final String TAG = QuestionFragment.class.getName();

	private ListView mList;
	private AnswerAdapter mAdapter;
	
	public static QuestionFragment Builder() {
		return new QuestionFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lottery_question_frame, null);
		prepareView(v, savedInstanceState);
		mList = (ListView)v.findViewById(R.id.list);
		
		// With no address, birth date or terms required, onSubmit posts directly, so the submit
		// label is switched to the participate text to match.
		if(!getLottery().isRequiresAddress() && !getLottery().isRequiresBirthDate() && !getLottery().isRequiresTerms()) {
			((TextView)v.findViewById(R.id.submit_label)).setText(R.string.lottery_participate);
		}
		
		// add listeners
		v.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onSubmit(v);
			}
		});

		// add header with question asked
		int padding10 = ViewUtils.dpInPx(10, getResources());
		TextView questionLabel = new TextView(getActivity());
		questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
		questionLabel.setPadding(padding10, padding10, padding10, padding10);
		questionLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		SpannableString question = new SpannableString(String.format(getString(R.string.lottery_question), getLottery().getQuestion()));
		// Bolds the text from its start up to and including the first colon, e.g. for a formatted
		// text like "Frage: Wer?" the colon is at index 5, so characters 0 to 5 ("Frage:") become
		// bold.
		question.setSpan(new StyleSpan(Typeface.BOLD), 0, question.toString().indexOf(":")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		questionLabel.setText(question);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		questionLabel.setLayoutParams(lp);
		// The header becomes list position 0 and is added before setAdapter below, which older
		// list views require; every answer row therefore sits one position after its adapter
		// index.
		mList.addHeaderView(questionLabel);

		// populate list with answers
		mAdapter = new AnswerAdapter(getActivity(), R.layout.lottery_answer_cell);
		mList.setAdapter(mAdapter);
		mAdapter.addAll(getLottery().getAnswers());
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Position 0 is the question header and is ignored; tapping list position 3, for
				// example, selects the answer at adapter index 2.
				if(position != 0) {
					Answer answer = mAdapter.getItem(position-1);
					getData().setAnswerId(answer.getId());
					// Redraws every row so the old selection loses its check image and the new one
					// gains it, since getView compares each answer with the stored id.
					mAdapter.notifyDataSetChanged();
				}		
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracking.shared().gaTrackView(R.string.tracking_lottery_questions);
	}

	private void onSubmit(View v) {
		// A null answer id means no row has been tapped yet, so the user gets a toast and stays on
		// this screen.
		if(getData().getAnswerId() == null) {
			Toast.makeText(getActivity(), R.string.toast_lottery_questions_validation, Toast.LENGTH_SHORT).show();
		}
		else if(getLottery().isRequiresAddress() || getLottery().isRequiresBirthDate()) {
			
			// Address and birth date take priority over terms; the shared data travels on with the
			// document and lottery, and the back stack entry lets back return here with the
			// selection kept.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.fullscreen_frame, DataFragment.Builder().addData(getDocument(), getLottery(), getData()));
			ft.addToBackStack(null);
			ft.commit();
			
		}
		else if(getLottery().isRequiresTerms()) {
			
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.fullscreen_frame, TermsFragment.Builder().addData(getDocument(), getLottery(), getData()));
			ft.addToBackStack(null);			
			ft.commit();			
			
		}
		else {
			postForLottery();
		}
	}
	
	/**
	 * Caches a row's text and check views; it is stored as the row view's tag so recycled rows
	 * skip the lookups.
	 */
	static class CellViewHolder {
		
		private TextView textLabel;
		private ImageView checkedView;
		
		public CellViewHolder(View v) {
			this.textLabel = (TextView)v.findViewById(R.id.text);
			this.checkedView = (ImageView)v.findViewById(R.id.check);
		}
	}
	
	/**
	 * Fills rows from the lottery's answers and marks the one whose id equals the stored answer
	 * id.
	 */
	private class AnswerAdapter extends ArrayAdapter<Answer> {
		
		private Context mContext;
		
		public AnswerAdapter(Context context, int resource) {
			super(context, resource);
			mContext = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CellViewHolder holder;
			// A recycled view is only reused when it carries a holder tag; otherwise a fresh cell
			// is inflated and tagged.
			if(convertView != null && convertView.getTag() != null) {
				holder = (CellViewHolder)convertView.getTag();
			}
			else {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.lottery_answer_cell, null);
				holder = new CellViewHolder(convertView);
				convertView.setTag(holder);
			}
			prepareForReuse(holder);
			
			Answer answer = getItem(position);
		
			// populate the cell with the given answer
			holder.textLabel.setText(answer.getAnswer());
			
			// check for image and set checked state
			if(answer.getId().equals(getData().getAnswerId())) {
				holder.checkedView.setImageDrawable(getResources().getDrawable(R.drawable.content_photo_checked));
			}
			else {
				holder.checkedView.setImageDrawable(getResources().getDrawable(R.drawable.content_photo_unchecked));
			}
			return convertView;
		}
		
		private void prepareForReuse(CellViewHolder holder) {
			holder.textLabel.setText(null);
		}
	}
}
