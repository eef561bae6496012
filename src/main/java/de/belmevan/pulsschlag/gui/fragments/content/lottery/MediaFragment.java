/*
 * Shows the images chosen for a lottery entry in an overlapping pager and collects an underline
 * text into the shared LotteryData. An extra leading cell offers to add photos until the picker
 * limit is reached. Each image cell has a skip button that removes the image and rebuilds the
 * pager. Submit validates that there is at least one image and a non-empty underline, then routes
 * to DataFragment, TermsFragment or a direct post, depending on the lottery's flags. Back cancels
 * any running upload and finishes the activity.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.gui.fragments.content.ImagePickerFragment;
import de.belmevan.pulsschlag.util.BitmapUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

public class MediaFragment extends BaseFragment {
	private final static String TAG = MediaFragment.class.getSimpleName();

	private View addPhotosView;
	private TextView pagerTitleLabel;
	private ViewPager pager;
	private EditText titleField;

	public static MediaFragment Builder() {
		return new MediaFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lottery_media_frame, null);
		super.prepareView(v, savedInstanceState);

		// init fields
		addPhotosView = v.findViewById(R.id.add_photos);
		pagerTitleLabel = (TextView) v.findViewById(R.id.image_scroller_title);
		pager = (ViewPager) v.findViewById(R.id.image_scroller);
		titleField = (EditText) v.findViewById(R.id.title);
		KeyboardUtils.registerKeyboardListener(v, getActivity());
		// Submit posts at once only when no data or terms step follows.
		if (!getLottery().isRequiresTerms() && !getLottery().isRequiresAddress() && !getLottery().isRequiresBirthDate()) {
			((TextView) v.findViewById(R.id.submit_label)).setText(R.string.lottery_participate);
		}

		// width is the screen width minus 45 dp and 95 dp in pixels; with 1080 px and those
		// amounts at 135 and 285 px, it is 660. It becomes a negative page margin below.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		width -= ViewUtils.dpInPx(45, getResources()) + ViewUtils.dpInPx(95, getResources());

		addPhotosView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Popping the back stack leaves this step for the one before it, the same as
				// tapping the add-photo cell in the pager.
				getFragmentManager().popBackStack();
			}
		});

		v.findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackButton(v);
			}
		});

		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmitButton(v);
			}
		});

		// listeners
		titleField.addTextChangedListener(onInput(1));

		// Set values to fields
		updatePhotosBar();

		// Keeps up to five pages on each side alive instead of the default one, so the overlapping
		// neighbours stay drawn.
		pager.setOffscreenPageLimit(5);

		pager.setAdapter(new ImagePagerAdapter(getActivity()));
		pager.setCurrentItem(0);
		// A negative margin pulls neighbouring pages over each other by width pixels, so several
		// cells show side by side.
		pager.setPageMargin(-width);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the title fires the watcher. An underline typed before (back from a later step)
		// is kept; else the content title fills the field and the stored underline.
		titleField.setText(Strings.isNullOrEmpty(getData().getContentUnderline()) ? getContent().getTitle() : getData().getContentUnderline());

		Tracking.shared().gaTrackView(R.string.tracking_lottery_uploadImage);
	}

	protected void onBackButton(View v) {
		KeyboardUtils.hideKeyboard(getActivity());

		// mIsUploading is inherited; while it is set, every request on the shared client is
		// cancelled before leaving.
		if (mIsUploading) {
			HttpClient.shared().cancelAllRequests();
		}

		// Back from this step closes the whole activity rather than popping to a previous
		// fragment.
		getActivity().finish();
	}

	protected void onSubmitButton(View v) {
		// Taps are ignored while an upload runs.
		if (!mIsUploading) {
			KeyboardUtils.hideKeyboard(getActivity());

			// create object for post
			if (validate()) {
				// validate has just ensured at least one image exists, so get(0) cannot fail; only
				// the first image is attached to the entry.
				getData().setImageItem(getContent().getImages().get(0));

				// The data step takes priority; it then forwards to terms itself when terms are
				// required, so the terms step is reached either way.
				if (getLottery().isRequiresAddress() || getLottery().isRequiresBirthDate()) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.fullscreen_frame,
							DataFragment.Builder().addData(getDocument(), getLottery(), getData()));
					ft.addToBackStack(null);
					ft.commit();
				} else if (getLottery().isRequiresTerms()) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.fullscreen_frame,
							TermsFragment.Builder().addData(getDocument(), getLottery(), getData()));
					ft.addToBackStack(null);
					ft.commit();
				} else {
					postForLottery();
				}
			} else {
				Toast.makeText(getActivity(), R.string.toast_content_validation, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only type 1 is handled, which writes the title field into the content underline.
	 */
	private TextWatcher onInput(final int type) {
		TextWatcher listener = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				switch (type) {
				case 1:
					getData().setContentUnderline(s.toString());
					break;
				}
			}
		};

		return listener;
	}

	private void updatePhotosBar() {
		// With images, the pager and its counted title are shown; with none, only the add-photos
		// view is. For example, 3 images use the "more" format filled with 3.
		int imageSize = getContent().getImages().size();
		if (imageSize > 0) {
			pagerTitleLabel.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			addPhotosView.setVisibility(View.GONE);

			String format = getString(imageSize == 1 ? R.string.content_image_scroller_title_one
					: R.string.content_image_scroller_title_more);
			// Fills the chosen one-or-more title format with the image count.
			pagerTitleLabel.setText(String.format(format, imageSize));
		} else {
			pagerTitleLabel.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
			addPhotosView.setVisibility(View.VISIBLE);
		}
	}

	private boolean validate() {
		// Both checks always run so both views are marked in one pass. Passing views are reset to
		// white.
		boolean isValid = true;
		Content content = getContent();
		LotteryData data = getData();

		if (content.getImages().size() == 0) {
			isValid = false;
			updateViewForValidation(addPhotosView, true);
		} else {
			updateViewForValidation(addPhotosView, false);
		}

		if (Strings.isNullOrEmpty(data.getContentUnderline())) {
			isValid = false;
			updateViewForValidation(titleField, true);
		} else {
			updateViewForValidation(titleField, false);
		}

		return isValid;
	}

	private <T extends View> T updateViewForValidation(T v, boolean error) {
		v.setBackgroundColor(error ? getResources().getColor(R.color.errorcolor) : Color.WHITE);
		return v;
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ImagePagerAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		/**
		 * One page per image, plus one add-photo page while below IMAGE_PICKER_LIMIT. For example,
		 * 3 images give 4 pages, while a full set gives exactly the limit.
		 */
		@Override
		public int getCount() {
			int size = getContent().getImages().size();

			if (size < ImagePickerFragment.IMAGE_PICKER_LIMIT)
				size++;

			return size;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View collection, final int position) {
			View v = inflater.inflate(R.layout.content_image_scroller_cell, null);

			// When the add cell exists it takes page 0, so each page maps to the image one lower:
			// page 0 becomes -1 for the add cell, and page 3 becomes image 2.
			int shiftedPosition = position;

			if (getContent().getImages().size() < ImagePickerFragment.IMAGE_PICKER_LIMIT)
				shiftedPosition--;

			final int finalPosition = shiftedPosition;

			ImageView image = (ImageView) v.findViewById(R.id.image);
			ImageButton skipButton = (ImageButton) v.findViewById(R.id.skip);

			// with fewer than 12 images the first page is the Add-Photo cell
			if (finalPosition == -1) {
				image.setImageDrawable(getResources().getDrawable(R.drawable.content_add_photos));
				image.setScaleType(ScaleType.FIT_CENTER);
				image.setAdjustViewBounds(true);
				skipButton.setVisibility(View.GONE);
			} else {
				final ImageItem item = getContent().getImages().get(finalPosition);
				BitmapUtils.AsyncBitmapTask task = new BitmapUtils.AsyncBitmapTask(image);
				task.execute(item);

				skipButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting the adapter to null and back makes the pager drop every page and
						// rebuild from the new list. The views already built carry fixed positions
						// that would otherwise no longer match. updatePhotosBar then hides the
						// pager when the last image is gone.
						getContent().getImages().remove(item);
						PagerAdapter adapter = pager.getAdapter();
						pager.setAdapter(null);
						pager.setAdapter(adapter);
						updatePhotosBar();
					}
				});
			}

			((ViewPager) collection).addView(v);
			// Every cell is clickable, but only the add cell reacts; image cells swallow the tap.
			v.setClickable(true);

			// add listener
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalPosition == -1) {
						getFragmentManager().popBackStack();
					}
				}
			});

			// The page key is the view itself, which is why isViewFromObject compares by identity.
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}
}
