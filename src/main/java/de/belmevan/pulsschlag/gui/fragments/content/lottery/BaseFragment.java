/*
 * Base for lottery screens that carry a document, a lottery, its entry data and a content object,
 * and post the entry. addData and addContent merge those objects into the arguments bundle and
 * return this for chaining. prepareView reads them back, from saved state when present, and must
 * run before postForLottery because it sets up the container and the upload view. Posting uploads
 * the image first for MEDIA lotteries and then posts the entry. On success it finishes the host
 * activity with RESULT_OK after a short delay; any failure shows a message and removes the upload
 * view.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.LotteryType;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.LotteryUtils;

import java.io.File;

public class BaseFragment extends Fragment {

	private UploadView mUploadView;
	private RelativeLayout mContainer;

	private Lottery mLottery;
	private LotteryData mData;
	private Content mContent;
	private Document mDocument;

	/**
	 * Set while an entry is being posted; a failed post clears it again so that it can be retried.
	 */
	protected boolean mIsUploading = false;

	/**
	 * A null argument leaves any earlier value under its key in place, so calls can add objects
	 * one at a time.
	 */
	public BaseFragment addData(Document document, Lottery lottery, LotteryData data) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (document != null) {
			bundle.putSerializable("document", document);
		}
		if (lottery != null) {
			bundle.putSerializable("lottery", lottery);
		}
		if (data != null) {
			bundle.putSerializable("data", data);
		}
		setArguments(bundle);
		return this;
	}
	
	public BaseFragment addContent(Content content) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (content != null) {
			bundle.putSerializable("content", content);
		}
		setArguments(bundle);
		return this;
	}

	protected Document getDocument() {
		return mDocument;
	}
	
	/**
	 * Falls back to a new Content built from resources when none was passed or restored; the
	 * result is cached, so later calls return the same object.
	 */
	protected Content getContent() {
		if (mContent == null) {
			mContent = Content.Builder(getResources());
		}
		return mContent;
	}

	/**
	 * Lazily created so callers always get a LotteryData, even when none was passed; writes such
	 * as setImageId go into this cached object.
	 */
	protected LotteryData getData() {
		if (mData == null) {
			mData = new LotteryData();
		}
		return mData;
	}

	protected Lottery getLottery() {
		return mLottery;
	}

	protected void prepareView(View v, Bundle savedInstanceState) {
		Bundle bundle;
		// Saved state wins over arguments, so values restored after recreation replace those first
		// passed in; a key missing from the chosen bundle leaves its field untouched.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = getArguments();
		}

		if (bundle != null && bundle.containsKey("lottery")) {
			mLottery = (Lottery) bundle.getSerializable("lottery");
		}
		if (bundle != null && bundle.containsKey("data")) {
			mData = (LotteryData) bundle.getSerializable("data");
		}
		if (bundle != null && bundle.containsKey("document")) {
			mDocument = (Document) bundle.getSerializable("document");
		}
		if (bundle != null && bundle.containsKey("content")) {
			mContent = (Content) bundle.getSerializable("content");
		}

		mContainer = (RelativeLayout) v.findViewById(R.id.container);
		// A new upload view is built on each call and pinned to the header; postForLottery adds
		// its view to the container.
		mUploadView = UploadView.Builder(getActivity()).setText(R.string.lottery_upload).setSticky(R.id.header).show();
	}

	protected void postForLottery() {
		Tracking.shared().gaTrackView(R.string.tracking_lottery_upload);
		mIsUploading = true;

		View view = mUploadView.start().getView();
		// Adding a view that already has a parent throws, so the view is added only on the first
		// attempt or after a failure has removed it.
		if (view.getParent() == null) {
			mContainer.addView(view);
		}

		// Upload image (if required)
		if (getLottery().getType() == LotteryType.MEDIA) {
			// The image URI's path is used as a local file path; the returned Integer id is stored
			// as a long so the entry post and the later details request can refer to the uploaded
			// image.
			File file = new File(getData().getImageItem().getUri().getPath());
			HttpClient.shared().uploadImage(file, getData().getContentUnderline(), null, new ResponseHandler<Integer>() {

				@Override
				public void onSuccess(Integer response) {
					getData().setImageId(response.longValue());
					uploadLottery();
				}

				@Override
				public void onFailure(Throwable ex) {
					mUploadView.stop().setText(R.string.lottery_upload_failure);
					// The failure text stays visible for 500 ms before the view is removed and
					// mIsUploading is cleared.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mContainer.removeView(mUploadView.hide().getView());
							mIsUploading = false;
						}
					}, 500);
				}

			});
		} else {
			uploadLottery();
		}
	}

	private void uploadLottery() {
		LotteryUtils.postForLottery(getDocument(), getLottery(), getData(), new ResponseHandler<Void>() {
			@Override
			public void onSuccess(Void response) {

				// For MEDIA the entry is already posted, so a failing details request still
				// reports success; only the broadcast to the document depends on it.
				if (getLottery().getType().equals(LotteryType.MEDIA)) {
					final Image image = Image.Builder().setId(getData().getImageId());
					HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
						@Override
						public void onSuccess(Void response) {
							// The screen may have been left while the request ran.
							if (getActivity() != null) {
								BroadcastUtils.addUploadedImageToDocument(getActivity(), getDocument(), image);
							}
							mUploadView.stop().setText(R.string.lottery_upload_success);
							backToActivity();
						}

						@Override
						public void onFailure(Throwable ex) {
							mUploadView.stop().setText(R.string.lottery_upload_success);
							backToActivity();
						}
					});
				} else {
					mUploadView.stop().setText(R.string.lottery_upload_success);
					backToActivity();
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				mUploadView.stop().setText(R.string.lottery_upload_failure);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mContainer.removeView(mUploadView.hide().getView());
						mIsUploading = false;
					}
				}, 500);
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		// Null fields are stored too; prepareView then restores null, and the lazy getters rebuild
		// Content and LotteryData.
		outBundle.putSerializable("lottery", mLottery);
		outBundle.putSerializable("data", mData);
		outBundle.putSerializable("document", mDocument);
		outBundle.putSerializable("content", mContent);
		super.onSaveInstanceState(outBundle);
	}
	
	/**
	 * The 500 ms delay keeps the success text visible; isAdded guards against the fragment having
	 * been detached meanwhile, when getActivity would be null.
	 */
	private void backToActivity() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		}, 500);
	}

}
