/*
 * Lottery image picker that allows a single selected image. Tapping the selected image removes it;
 * tapping any other image replaces the selection, so the content's image list holds at most one
 * item. The header changes between an empty state and a count title with the action label shown,
 * and the action opens MediaFragment with the lottery and the selected content.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.gui.fragments.content.ImagePickerFragment;

public class SelectImageFragment extends ImagePickerFragment {
	
	public static final int IMAGE_PICKER_LIMIT = 1;
	
	public static final SelectImageFragment Builder() {
		return new SelectImageFragment();
	}
	
	@Override
	public void onResume() {
		// The inherited trackEventSent flag is true only while the parent's onResume runs, after
		// which this screen sends its own lottery images view.
		trackEventSent = true;
		super.onResume();
		Tracking.shared().gaTrackView(R.string.tracking_lottery_images);
		trackEventSent = false;
	}
	
	@Override
	public int getImagePickerLimit() {
		return IMAGE_PICKER_LIMIT;
	}
	
	protected void onItemClick(int position, View v) {
		ImageItem item = mAdapter.getItem(position);
		CellViewHolder holder = (CellViewHolder)v.getTag();
		int index = getContent().getImages().indexOf(item);
		// An index of -1 means the image is not selected; a selected image is removed and only its
		// own cell is updated.
		if(index != -1) {
			getContent().getImages().remove(index);
			setStatusForImage(item, holder, false);
		}
		else {
			// Clearing before adding keeps one image, e.g. with A selected, tapping B leaves just
			// [B]; the whole list is redrawn because A's cell must lose its mark too.
			getContent().getImages().clear();
			getContent().getImages().add(item);
			mAdapter.notifyDataSetChanged();
		}
		updateHeader();
	}
	
	protected void onActionButton(View v) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// No lottery data is passed here; the picked images go through addContent.
		ft.replace(R.id.fullscreen_frame, MediaFragment.Builder().addData(getDocument(), getLottery(), null).addContent(getContent()));
		ft.addToBackStack(null);
		ft.commit();
	}

	protected void updateHeader() {
		// With nothing selected the header is grey, both labels are hidden and the default title
		// is shown; otherwise the title carries the count and the action label appears.
		if(getContent().getImages().size() ==  0) {
			mHeader.setBackgroundColor(getResources().getColor(R.color.background_lightgrey));
			mSkipLabel.setVisibility(View.GONE);
			mActionLabel.setVisibility(View.GONE);
			mTitleLabel.setText(R.string.image_picker_title);
		}
		else {
			String title = String.format(getString(R.string.image_picker_select_title), getContent().getImages().size());
			mTitleLabel.setText(title);
			mHeader.setBackgroundColor(Color.WHITE);
			mSkipLabel.setVisibility(View.GONE);
			mActionLabel.setVisibility(View.VISIBLE);
		}		
	}
}
