/*
 * Lets the user edit the tag list of the content being contributed. A token input shows the
 * current tags, and each text change queries the server for matching tags, which fill the
 * suggestion list below. Edits go into a private copy, tags, which the token listener keeps in
 * step with the input; clicking a list row adds a token. Submit writes that copy back through
 * getContent() and pops the back stack, while back pops it without writing, leaving the content's
 * tags as they were. TagAdapter shows either the query results or a single empty-state row.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.loopj.android.http.RequestHandle;
import com.tokenautocomplete.TokenCompleteTextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.TagCompleteTextView;
import de.belmevan.pulsschlag.util.HttpUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;

import java.util.List;

public class SelectTagsFragment extends BaseFragment {

	private static final String TAG = SelectTagsFragment.class.getSimpleName();
	private static final int MAX_TAG_COUNT = 12;

	private TextView hintLabel;
	private ListView list;
	private TagAdapter adapter;
	private TagCompleteTextView inputField;
	private RequestHandle requestHandle;
	private List<Tag> tags;

	public static SelectTagsFragment Builder() {
		return new SelectTagsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.prepareView(savedInstanceState);

		View v = inflater.inflate(R.layout.content_select_tags_frame, null);
		this.inputField = (TagCompleteTextView) v.findViewById(R.id.input);
		this.hintLabel = (TextView) v.findViewById(R.id.hint);
		this.list = (ListView) v.findViewById(R.id.list);

		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButton(v);
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmitButton(v);
			}
		});

		// Lists.newArrayList makes a new list, so token edits change only this copy until submit
		// stores it.
		tags = Lists.newArrayList(super.getContent().getTags());

		// Format hint label
		String hint = getString(R.string.content_tags_hint);
		String subline = getString(R.string.content_tags_hint_subline);
		SpannableString text = new SpannableString(hint + " " + subline);
		// Bold covers the hint, and the 0.8 size covers only the subline, starting after the
		// joining space; with a 4-character hint and a 10-character subline, bold spans 0–4 and
		// the smaller size spans 5–15.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new RelativeSizeSpan(0.8f), hint.length() + 1, hint.length() + 1 + subline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.hintLabel.setText(text);

		this.inputField.setAdapter(new ArrayAdapter<Tag>(getActivity(), android.R.layout.simple_list_item_1));
		// The token listener is attached only after this loop, so token callbacks from these
		// initial adds don't reach it and the tags already in the list aren't appended a second
		// time.
		for (Tag tag : tags) {
			Log.v(TAG, "Try to add Tag: " + tag.getName());
			this.inputField.addTag(tag);
		}
		this.inputField.addTextChangedListener(onInput());
		this.inputField.setTokenListener(new TokenCompleteTextView.TokenListener() {
			@Override
			public void onTokenAdded(Object token) {
				Tag tag = (Tag) token;
				tags.add(tag);
			}

			@Override
			public void onTokenRemoved(Object token) {
				Tag tag = (Tag) token;
				tags.remove(tag);
			}
		});
		this.inputField.setCallback(new TagCompleteTextView.Callback() {
			@Override
			public void onValidationError() {
				Toast.makeText(getActivity(), R.string.toast_tags_validation, Toast.LENGTH_SHORT).show();
			}
		});
		
		this.adapter = new TagAdapter(getActivity(), R.layout.tag_cell);
		// Starts with the placeholder row, so the list shows the empty view before any query has
		// returned.
		this.adapter.setEmpty(true);
		this.list.setAdapter(this.adapter);
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
				Tag tag = SelectTagsFragment.this.adapter.getItem(position);
				inputField.addTag(tag);
				// The empty-view row carries no CellViewHolder, so the holder is null there and no
				// check mark is shown.
				CellViewHolder holder = (CellViewHolder) view.getTag();
				if (holder != null && holder.checked != null) {
					holder.checked.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Posted to the input's message queue so focus and the keyboard are requested after the
		// view has been attached, not while onCreateView is still building it.
		this.inputField.post(new Runnable() {
			@Override
			public void run() {
				inputField.requestFocus();
				KeyboardUtils.showKeyboard(getActivity());
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracking.shared().gaTrackView(R.string.tracking_contribute_selecttag);
	}

	private TextWatcher onInput() {
		TextWatcher listener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// getCurrentText gives the text being typed, which is used as the query, so every
				// edit starts a new search.
				String text = inputField.getCurrentText();

				// Abort current request
				if (requestHandle != null) {
					// Only the latest request's handle is kept, so only that one can be cancelled
					// on the next edit; the cancel itself runs in an AsyncTask, off the main
					// thread.
					new HttpUtils.AsyncCancelRequestTask().execute(requestHandle);
				}

				// Start a new request
				requestHandle = HttpClient.shared().getTagsByQuery(text, new ResponseHandler<List<Tag>>() {
					@Override
					public void onSuccess(List<Tag> response) {
						// Results replace the list; an empty response leaves it clear, and
						// setEmpty(true) then adds the placeholder, giving exactly one empty-view
						// row.
						adapter.clear();
						adapter.addAll(response);
						adapter.setEmpty(response.size() == 0);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(Throwable throwable) {
						// A failed query shows the same single empty-view row as an empty result.
						adapter.clear();
						adapter.setEmpty(true);
						adapter.notifyDataSetChanged();
					}
				});
			}
		};
		return listener;
	}

	private void onBackButton(View v) {
		KeyboardUtils.hideKeyboard(getActivity());
		getFragmentManager().popBackStack();
	}

	private void onSubmitButton(View v) {
		KeyboardUtils.hideKeyboard(getActivity());
		// Stores the edited copy; the back button skips this step, so its edits are dropped.
		super.getContent().setTags(tags);
		getFragmentManager().popBackStack();
	}

	private static class CellViewHolder {

		private TextView textLabel;
		private ImageView checked;

		public CellViewHolder(View v) {
			this.textLabel = (TextView) v.findViewById(R.id.text);
			this.checked = (ImageView) v.findViewById(R.id.checked);
		}
	}

	/**
	 * Rows depend on the empty flag: when it is set, every position renders the empty layout;
	 * otherwise each row is a tag_cell showing the tag's name.
	 */
	private static class TagAdapter extends ArrayAdapter<Tag> {

		private boolean empty;
		private Context context;

		public TagAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;

			if (empty) {
				view = inflater.inflate(R.layout.list_empty_view, null);
			} else {

				CellViewHolder holder;
				// Empty-view rows have no tag, so a recycled one can't be reused as a tag cell and
				// a fresh tag_cell is inflated instead.
				if (convertView == null || convertView.getTag() == null) {
					convertView = inflater.inflate(R.layout.tag_cell, null);
					holder = new CellViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (CellViewHolder) convertView.getTag();
				}

				// Clears the text and hides the check mark, so a recycled row doesn't keep the
				// mark set by an earlier click.
				prepareForReuse(holder);
				Tag tag = getItem(position);
				holder.textLabel.setText(tag.getName());
				view = convertView;
			}

			return view;
		}

		private void prepareForReuse(CellViewHolder holder) {
			holder.textLabel.setText(null);
			holder.checked.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Setting true appends a blank Tag so the adapter reports one row for the empty view;
		 * callers clear the adapter first, as the response handlers do, or the placeholder would
		 * sit beside real items. Setting false adds nothing.
		 */
		public TagAdapter setEmpty(boolean empty) {
			this.empty = empty;
			if (empty) {
				super.add(Tag.Builder());
			}
			return this;
		}

	}
}
