/*
 * Shows a scrolling feed of documents in a pull-to-refresh list, with up to two inline ads,
 * paging, and cells that link to details, authors, places, lotteries and image galleries. A
 * refresh, started from onResume through refreshData, the pull gesture and onRefresh, or started
 * by onLoadMore as rows near the end are bound, calls loadData. loadData shows the ads and sets
 * isLoadingData, and finishedLoading later fills the adapter and clears the loading flags.
 * FeedArrayAdapter inserts the loaded ads as extra rows and maps row positions back to documents,
 * and its getView asks for the next page. Two broadcast receivers patch documents already in the
 * adapter when images or snapshots change elsewhere.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.ENUM;
import com.google.common.base.Strings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.AdvantageUtils.AdvancedAdvantage;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils.DocumentImageHandler;
import de.belmevan.pulsschlag.util.BroadcastUtils.UpdateSnapshotHandler;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.HttpUtils.AsyncCancelRequestTask;
import de.belmevan.pulsschlag.util.ShareUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

public class FeedFragment extends PulsschlagFragment implements FeedCellListener {
	private static final String TAG = FeedFragment.class.getSimpleName();

	protected View emptyView;
	protected View headerView;
	protected ImageButton goToTopButton;
	protected ImageButton participateButton;
	/**
	 * Footer row holding the spinner; finishedLoading hides it after an appended page and
	 * onLoadMore shows it again.
	 */
	protected RelativeLayout progressBar;

	/**
	 * Read in onCreateView, so a subclass must set it before the view is created for it to take
	 * effect.
	 */
	protected boolean hideParticipateButton = false;

	protected PullToRefreshListView list;
	protected FeedArrayAdapter arrayAdapter;

	/**
	 * Guards onRefresh and onLoadMore against starting a second load; set in loadData and cleared
	 * only in finishedLoading.
	 */
	private boolean isLoadingData = false;
	/**
	 * When true, finishedLoading replaces the adapter contents instead of appending to them.
	 */
	private boolean isReloadingData = false;
	/**
	 * Starts true so the first onResume always triggers a load; loadData clears it.
	 */
	private boolean shouldReloadData = true;
	/**
	 * First visible row from the previous scroll callback, compared with the current one to tell
	 * upward from downward scrolling.
	 */
	private int lastFirstVisibleItem = -1;
	/**
	 * If set, onResume only redraws the rows instead of reloading them.
	 */
	private boolean dataSetChanged = false;

	/**
	 * Paging window: offset is reset to 0 on refresh and grows by limit per page, e.g. 0, 20, 40.
	 */
	protected int offset = 0;
	protected int limit = 20;
	/**
	 * Time in milliseconds of the last loadData call while attached; onResume reloads once it is
	 * more than ten minutes old.
	 */
	private long timer = 0;

	/**
	 * Ad loaded flags drive getCount, getItem and getView; they are set and cleared only by the ad
	 * event handlers in loadData.
	 */
	protected boolean firstAdLoaded = false;
	protected boolean secondAdLoaded = false;
	protected AdvancedAdvantage firstAd;
	protected AdvancedAdvantage secondAd;

	/**
	 * Created once per fragment instance and kept across view recreation; unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver updateDocumentViewReceiver;
	private BroadcastReceiver updateSnapshotReceiver;
	/**
	 * Empty-list text taken from the empty view at creation and restored by finishedLoading, so no
	 * empty message shows before the first load.
	 */
	private CharSequence cachedEmptyText;

	/**
	 * Builds the list, its header, footer and empty view, and wires all listeners; it may run
	 * several times for one fragment, so the adapter and receivers are created only when still
	 * null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.feed_frame, null);
		prepareViewForLottery(view);

		// The pull-to-refresh wrapper; getRefreshableView gives the inner ListView used for
		// header, footer, selection and scrolling.
		list = (PullToRefreshListView) view.findViewById(R.id.feed_list);
		participateButton = (ImageButton) view.findViewById(R.id.feed_participate_button);
		goToTopButton = (ImageButton) view.findViewById(R.id.go_to_top);
		progressBar = (RelativeLayout) inflater.inflate(R.layout.feed_progress_bar, null, false);

		goToTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedFragment.this.onGoToTop(v);
			}
		});
		participateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedFragment.this.onContribute(v);
			}
		});

		// The adapter, and with it the loaded documents, outlives the view, so a recreated view
		// shows the old rows without reloading; it is built on the application context.
		if (arrayAdapter == null) {
			arrayAdapter = new FeedArrayAdapter(getActivity().getApplicationContext(), R.layout.feed_cell, this);
		}

		ListView listView = list.getRefreshableView();
		// The header is added before setAdapter because older platform versions reject
		// addHeaderView once an adapter is set.
		if (null != headerView) {
			listView.addHeaderView(headerView);
		}
		list.setAdapter(arrayAdapter);

		// A subclass can provide its own emptyView; otherwise the default empty layout is
		// inflated.
		list.setEmptyView((null != emptyView) ? emptyView : inflater.inflate(R.layout.list_empty_view, null));

		// The text is cleared now and put back in finishedLoading, so the empty message appears
		// only after a load has really returned nothing.
		if (listView.getEmptyView() instanceof TextView) {
			TextView textEmptyView = (TextView) listView.getEmptyView();
			cachedEmptyText = textEmptyView.getText();
			textEmptyView.setText(null);
		}

		listView.addFooterView(progressBar);
		// Clears the image pages of rows that scroll off screen, see RecycleHolder.
		listView.setRecyclerListener(new RecycleHolder());
		list.setShowViewWhileRefreshing(true);
		// Shows the go-to-top button only while the user scrolls back up past the first two rows,
		// and hides it when they scroll down or are near the top.
		list.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Within the first two rows the button is always hidden, whatever the direction.
				if (firstVisibleItem < 2) {
					goToTopButton.setVisibility(View.GONE);
				} else if (lastFirstVisibleItem != firstVisibleItem) {
					if (lastFirstVisibleItem < firstVisibleItem) {
						goToTopButton.setVisibility(View.GONE);
					} else if (lastFirstVisibleItem > firstVisibleItem) {
						goToTopButton.setVisibility(View.VISIBLE);
					}
				}

				lastFirstVisibleItem = firstVisibleItem;
			}
		});
		// A pull gesture, or the setRefreshing call from refreshData, ends up in onRefresh.
		list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				FeedFragment.this.onRefresh();
			}
		});
		// Maps a click to a document and opens its details, ignoring clicks on the ad rows.
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// Without this decrement the header would shift every later row by one.
				if (headerView != null)
					position--;

				// Position 0 is skipped and the adapter index is position - 1, so position 2 is
				// adapter row 1, the first ad slot.
				if (position > 0) {
					// Positions 2 and 5 are adapter rows 1 and 4, where getView places the first
					// and the second ad when both are loaded; while an ad fills that row the click
					// is dropped.
					if (!Definitions.advertisment().isUsingAdvantage() || (position != 2 || !firstAdLoaded) && (position != 5 || !secondAdLoaded)) {
						Document document = arrayAdapter.getItem(position - 1);
						getMainActivity().pushFragment(DetailsFragment.Builder(document));
					}
				}
			}
		});

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		participateButton.setVisibility(hideParticipateButton ? View.INVISIBLE : View.VISIBLE);

		// Adds a newly known image as the first image of the matching document and redraws.
		if (updateDocumentViewReceiver == null) {
			updateDocumentViewReceiver = BroadcastUtils.registerForUpdatingDocumentView(getActivity(), new DocumentImageHandler() {
				@Override
				public void run(Long documentIdentifier, Image image) {
					Document document = null;

					// getCount includes ad rows, but getItem maps every row index back into the
					// document range, e.g. with 20 documents and both ads row 21 maps to document
					// 19, so each document is checked.
					for (int i = 0; i < arrayAdapter.getCount(); i++) {
						if (arrayAdapter.getItem(i).getId().longValue() == documentIdentifier.longValue()) {
							document = arrayAdapter.getItem(i);
							break;
						}
					}

					// An identifier not in the feed is ignored.
					if (document != null) {
						document.addImageOnFirstPosition(image);
						arrayAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		// Merges a changed snapshot into the matching document already in the feed, found by
		// identifier, then redraws.
		if (updateSnapshotReceiver == null) {
			updateSnapshotReceiver = BroadcastUtils.registerForUpdatingSnapshot(getActivity().getApplicationContext(), new UpdateSnapshotHandler() {
				@Override
				public void run(Document otherDocument) {
					Document document = null;
					for (int i = 0; i < arrayAdapter.getCount(); i++) {
						if (arrayAdapter.getItem(i).getId().longValue() == otherDocument.getId().longValue()) {
							document = arrayAdapter.getItem(i);
							break;
						}
					}

					if (document != null) {
						document.updateSnapshotWithDocument(otherDocument);
						arrayAdapter.notifyDataSetChanged();
					}
				}
			});

		}

		return view;
	}

	/**
	 * Reloads when the data is older than ten minutes, when a reload was requested, or when the
	 * list is empty; otherwise it only redraws if dataSetChanged was set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Example: timer 0 at first start makes now - timer far above 600000 ms, so the first
		// resume always reloads.
		long now = new Date().getTime();
		// && binds tighter than ||, so the getMainActivity check applies only to the empty-adapter
		// case.
		if (now - timer > 10 * 60 * 1000 || shouldReloadData || arrayAdapter.getCount() == 0 && getMainActivity() != null) {
			// On the app's first start the refresh waits 1000 ms, otherwise it is posted with no
			// delay.
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					FeedFragment.this.refreshData();
				}
			}, getMainActivity().firstStart() ? 1000 : 0);
		} else if (dataSetChanged) {
			// Reset here so the next resume does not redraw again without a reason.
			arrayAdapter.notifyDataSetChanged();
			dataSetChanged = false;
		}
	}

	/**
	 * Receivers and ads are released here, not in onDestroyView, because they are created once per
	 * fragment instance.
	 */
	@Override
	public void onDestroy() {
		// Both unregister calls receive the activity, although the snapshot receiver was
		// registered with the application context.
		BroadcastUtils.unregisterReceiver(getActivity(), updateDocumentViewReceiver);
		BroadcastUtils.unregisterReceiver(getActivity(), updateSnapshotReceiver);
		if (firstAd != null) {
			AdvantageUtils.tryToCloseAndHideAd(firstAd);
			firstAd = null;
		}
		if (secondAd != null) {
			AdvantageUtils.tryToCloseAndHideAd(secondAd);
			secondAd = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "FeedFragment onPause() called");
	}

	/**
	 * Jumps to the first row without animation.
	 */
	private void onGoToTop(View v) {
		list.getRefreshableView().setSelection(0);
	}

	/**
	 * The result arrives in the activity with REQUEST_CODE_CONTENT, not in this fragment.
	 */
	private void onContribute(View v) {
		Intent intent = new Intent(getActivity(), ContentActivity.class);
		getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_CONTENT);
	}

	/**
	 * Closes and drops both ads so a fresh load starts with no ad rows; the fields are null
	 * afterwards, and loadData skips any ad that is still null.
	 */
	protected void prepareLoadData() {
		if (firstAd != null) {
			AdvantageUtils.tryToCloseAndHideAd(firstAd);
			firstAd = null;
		}
		if (secondAd != null) {
			AdvantageUtils.tryToCloseAndHideAd(secondAd);
			secondAd = null;
		}
	}

	/**
	 * Shows the current ads and marks a load as started; the documents themselves reach the list
	 * through finishedLoading.
	 */
	protected void loadData() {

		// Each ad gets its event handler only once, and each callback redraws so getCount and
		// getView add or remove the ad row.
		if (Definitions.advertisment().isUsingAdvantage()) {
			if (firstAd != null) {
				// Checking for an existing handler keeps repeated loads from stacking handlers on
				// the same ad.
				if (firstAd.getEventHandler() == null) {
					firstAd.setEventHandler(new EventHandler() {
						@Override
						public void adResized() {
							arrayAdapter.notifyDataSetChanged();
						}

						@Override
						public void adNotify(Object notification) {

						}

						@Override
						public void adLoaded(ENUM.LOADING_STATUS loadingStatus) {
							// The null check covers callbacks that arrive after prepareLoadData or
							// onDestroy cleared the field; only an error-free load shows the ad.
							if (loadingStatus == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR && firstAd != null) {
								firstAd.setLoaded(true);
								firstAdLoaded = true;
								arrayAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void adExpanded() {
							arrayAdapter.notifyDataSetChanged();
						}

						@Override
						public void adError(String error) {
							Log.e(TAG, "An Error occured while loading first ListAd: " + error);

							// On an error the ad row is removed again by clearing the flag before
							// the redraw.
							if (firstAd != null) {
								firstAdLoaded = false;
								firstAd.setLoaded(false);
								firstAd.closeCurrentAd();
								arrayAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void adClosed() {
							// A closed ad no longer counts as a row.
							if (firstAd != null) {
								firstAd.setLoaded(false);
								firstAdLoaded = false;
								arrayAdapter.notifyDataSetChanged();
							}
						}
					});
				}

				// Called on every load, also when the handler was already attached.
				AdvantageUtils.tryToShowAd(firstAd);
			}
			if (secondAd != null) {
				if (secondAd.getEventHandler() == null) {
					secondAd.setEventHandler(new EventHandler() {
						@Override
						public void adResized() {
							arrayAdapter.notifyDataSetChanged();
						}

						@Override
						public void adNotify(Object notification) {

						}

						@Override
						public void adLoaded(ENUM.LOADING_STATUS loadingStatus) {
							if (loadingStatus == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR && secondAd != null) {
								Log.e(TAG, "Second Ad loaded");
								secondAd.setLoaded(true);
								secondAdLoaded = true;
								arrayAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void adExpanded() {
							arrayAdapter.notifyDataSetChanged();
						}

						@Override
						public void adError(String error) {
							if (secondAd != null) {
								Log.e(TAG, "An Error occured while loading second ListAd: " + error);
								secondAd.setLoaded(false);
								secondAdLoaded = false;
								secondAd.closeCurrentAd();
								arrayAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void adClosed() {
							if (secondAd != null) {
								secondAd.setLoaded(false);
								secondAdLoaded = false;
								arrayAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				AdvantageUtils.tryToShowAd(secondAd);
			}
		}
		// The load is recorded only while attached; without an activity the refresh spinner is
		// stopped and isLoadingData stays false.
		if (getActivity() != null) {
			shouldReloadData = false;
			timer = new Date().getTime();
			isLoadingData = true;
		} else {
			Log.v(TAG, "Activity is null sorry");
			// Without this call the pull-to-refresh header would keep spinning.
			list.setRefreshing(false);
		}

	}

	/**
	 * Fills the adapter with a finished page and resets the load state so the next refresh or page
	 * can start.
	 */
	protected void finishedLoading(List<Document> documents) {
		// Only display predefined empty text if list is really empty
		if (list.getRefreshableView().getEmptyView() instanceof TextView) {
			// The check for an empty text restores the cached text only once, on the first
			// completed load.
			TextView textEmptyView = (TextView) list.getRefreshableView().getEmptyView();
			if (Strings.isNullOrEmpty(textEmptyView.getText().toString())) {
				textEmptyView.setText(cachedEmptyText);
			}
		}
		Log.v(TAG, "FinishedLoading -> Document Count: " + (documents != null ? documents.size() : 0));
		// A reload replaces all rows and scrolls back to the first one; a page load appends and
		// hides the footer spinner.
		if (isReloadingData) {
			arrayAdapter.clear();
			arrayAdapter.addAll(documents);
			list.getRefreshableView().smoothScrollToPosition(0);
		} else {
			arrayAdapter.addAll(documents);
			progressBar.setVisibility(View.GONE);
		}
		// Both flags are cleared last, so onRefresh and onLoadMore stay blocked until the rows are
		// in place.
		arrayAdapter.notifyDataSetChanged();
		list.onRefreshComplete();
		isLoadingData = false;
		isReloadingData = false;
	}

	/**
	 * Marks the next result as a replacement and shows the refresh indicator after 750 ms.
	 */
	protected void refreshData() {
		isReloadingData = true;
		// Posted on a new Handler, so it runs later on the thread that called refreshData.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				list.setRefreshing();
			}
		}, 750);
	}

	/**
	 * Starts a full reload from offset 0 unless a load is already running or the fragment is not
	 * attached.
	 */
	private void onRefresh() {
		// Hides the footer spinner so only the pull-to-refresh header shows progress.
		if (!isLoadingData && isAdded()) {
			progressBar.setVisibility(View.GONE);
			offset = 0;
			isReloadingData = true;
			loadData();
		}
	}

	/**
	 * Requests the next page after the current window, e.g. offset 20 becomes 40 with limit 20.
	 */
	private void onLoadMore() {
		if (!isLoadingData) {
			progressBar.setVisibility(View.VISIBLE);
			offset += limit;
			loadData();
		}
	}

	/**
	 * Opens the details with the comment list and its input field.
	 */
	@Override
	public void onCommentButton(Document document, int position) {
		DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(DetailsFragment.DISPLAY_FEATURE_COMMENTS_WITH_INPUT);
		getMainActivity().pushFragment(fragment);
	}

	/**
	 * Shares the document's portal link through ShareUtils.
	 */
	@Override
	public void onShareButton(Document document, int position) {
		String url = document.getPortalLink();

		ShareUtils.shareUrl(url, getActivity());
	}

	/**
	 * Opens the author's profile by handing the user object straight to the fragment.
	 */
	@Override
	public void onAuthor(Document document, int position) {
		UserProfileFragment fragment = new UserProfileFragment();
		fragment.setUser(document.getAuthor());
		getMainActivity().pushFragment(fragment);
	}

	/**
	 * Builds a tag from the place's name and tag value and opens the feed for that tag; it expects
	 * the document to have a place, which getView only links when one exists.
	 */
	@Override
	public void onLocation(Document document, int position) {
		Tag tag = Tag.Builder().setName(document.getPoi().getName()).setNormalized(document.getPoi().getTag());
		TagFeedFragment fragment = new TagFeedFragment();
		fragment.setTag(tag);
		getMainActivity().pushFragment(fragment);
	}

	/**
	 * The cell position is not passed on; the base class handles the lottery from the document
	 * alone.
	 */
	@Override
	public void onLottery(Document document, int position) {
		super.onLottery(document);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When a row goes to the scrap heap its gallery pages are removed so they can be released
	 * before the row is reused.
	 */
	static class RecycleHolder implements RecyclerListener {
		@Override
		public void onMovedToScrapHeap(View view) {
			// Ad rows carry no ViewHolder tag, so the cast only happens for document cells.
			if (view.getTag() != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.imageGallery.removeAllViews();
			}
		}
	}

	/**
	 * Caches the child views of one feed cell so getView looks them up only when the cell is first
	 * inflated.
	 */
	private static class ViewHolder {
		/**
		 * Pending details request for the document last bound to this cell, cancelled in
		 * prepareForReuse.
		 */
		private RequestHandle handle;

		private View advertismentIndicator;
		private ImageView avatar;
		private TextView authorLabel;
		private TextView timeLabel;
		private TextView titleLabel;
		private ImageView locationIcon;
		private TextView locationLabel;
		private ViewPager imageGallery;
		private TextView expiredLabel;
		private ActionButton lotteryButton;
		private ImageView likeIcon;
		private TextView likesLabel;
		private TextView showAllCommentsLabel;
		private ImageView commentIcon;
		private TextView commentsLabel;
		private ImageButton likeButton;
		private ImageButton commentButton;
		private ImageButton shareButton;
		private TextView advertismentLabel;

		public ViewHolder(View v) {
			advertismentIndicator = v.findViewById(R.id.feed_cell_advertisment_indicator);
			avatar = (ImageView) v.findViewById(R.id.feed_cell_avatar);
			authorLabel = (TextView) v.findViewById(R.id.feed_cell_author);
			timeLabel = (TextView) v.findViewById(R.id.feed_cell_time);
			titleLabel = (TextView) v.findViewById(R.id.feed_cell_title);
			locationIcon = (ImageView) v.findViewById(R.id.feed_cell_location_icon);
			locationLabel = (TextView) v.findViewById(R.id.feed_cell_location);
			imageGallery = (ViewPager) v.findViewById(R.id.feed_cell_imagegallery);
			expiredLabel = (TextView) v.findViewById(R.id.feed_cell_lottery_expired);
			lotteryButton = (ActionButton) v.findViewById(R.id.feed_cell_lottery_button);
			likeIcon = (ImageView) v.findViewById(R.id.feed_cell_like_icon);
			likesLabel = (TextView) v.findViewById(R.id.feed_cell_likes);
			showAllCommentsLabel = (TextView) v.findViewById(R.id.feed_cell_show_all_comments);
			commentIcon = (ImageView) v.findViewById(R.id.feed_cell_comment_icon);
			commentsLabel = (TextView) v.findViewById(R.id.feed_cell_comments);
			likeButton = (ImageButton) v.findViewById(R.id.feed_cell_like_button);
			commentButton = (ImageButton) v.findViewById(R.id.feed_cell_comment_button);
			shareButton = (ImageButton) v.findViewById(R.id.feed_cell_share_button);
			advertismentLabel = (TextView) v.findViewById(R.id.advertisment);
		}
	}

	/**
	 * Holds the documents and presents them with the loaded ads inserted, so row positions differ
	 * from document indexes whenever an ad is shown.
	 */
	protected class FeedArrayAdapter extends ArrayAdapter<Document> {
		private final int margin5;
		private final int margin10;
		private final int margin80;
		/**
		 * Weak so the adapter, which outlives the view, does not keep the listener alive; calls
		 * through get assume it is still present.
		 */
		private WeakReference<FeedCellListener> listenerReference;

		public FeedArrayAdapter(Context context, int viewResourceId, FeedCellListener feedCellListener) {
			super(context, viewResourceId);
			// Pixel values computed once from dp and reused for margins and gallery sizes in every
			// getView call.
			margin5 = ViewUtils.dpInPx(5, context.getResources());
			margin10 = ViewUtils.dpInPx(10, context.getResources());
			margin80 = ViewUtils.dpInPx(80, context.getResources());

			listenerReference = new WeakReference<FeedCellListener>(feedCellListener);
		}

		/**
		 * Adds a row per loaded ad: with 3 or more documents both ads can be counted, e.g. 20
		 * documents and both ads give 22; with 1 or 2 documents only the first ad is counted; with
		 * 0 documents no ad is counted.
		 */
		@Override
		public int getCount() {
			int count = super.getCount();

			if (Definitions.advertisment().isUsingAdvantage()) {
				if (count >= 3) {
					count = count + (firstAdLoaded ? 1 : 0) + (secondAdLoaded ? 1 : 0);
				} else if (count >= 1) {
					count += firstAdLoaded ? 1 : 0;
				}
			}

			return count;
		}

		/**
		 * With a header the list never counts as empty, so the empty view does not cover the
		 * header.
		 */
		@Override
		public boolean isEmpty() {
			return (getCount() == 0 && headerView == null);
		}

		/**
		 * Used by getView, the click handler and the receivers to turn a row position into a
		 * document index.
		 */
		@Override
		public Document getItem(int position) {
			Log.v(TAG, "position: " + position);
			if (Definitions.advertisment().isUsingAdvantage()) {
				Log.v(TAG, "Advantage firstAd:" + firstAdLoaded + " secondAd: " + secondAdLoaded);
				// Maps a row position back to a document index by skipping the ad slots before it.
				// With both ads loaded, position 5 gives document 3 and position 2 gives document
				// 1. With only the second ad (at 3), position 4 gives document 3.
				if (position > 4 || position > 3 && !firstAdLoaded) {
					// Both loaded ads before this row are subtracted.
					if (firstAdLoaded) {
						position -= 1;
					}
					if (secondAdLoaded) {
						position -= 1;
					}
				} else if (position > 1) {
					// Rows 2 to 4 lie after the first ad only, so they move back by one when it is
					// loaded.
					if (firstAdLoaded) {
						position -= 1;
					}
				}
			}
			Log.v(TAG, "new position: " + position);
			return super.getItem(position);
		}

		/**
		 * Returns an ad row at its slot, otherwise binds a document cell, resetting it first and
		 * asking for the next page near the end of the window.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The first ad sits at row 1; the second at row 4 when the first ad is shown and at
			// row 3 otherwise, matching getCount and getItem.
			if (Definitions.advertisment().isUsingAdvantage()) {
				// Display First Ad
				if (position == 1 && firstAdLoaded) {
					Log.i(TAG, "Displaying first Position");
					// An ad view can have only one parent, so an existing wrapper is reused
					// instead of adding the ad to a new one.
					if (firstAd.getParent() != null) {
						return (View) firstAd.getParent();
					} else {
						LinearLayout adLayout = (LinearLayout) inflater.inflate(R.layout.feed_ad_cell, null);
						adLayout.addView(firstAd);
						return adLayout;
					}

				} else if ((position == 3 && !firstAdLoaded && secondAdLoaded) || (position == 4 && secondAdLoaded && firstAdLoaded)) {
					// Display Second Ad at position 4 if first ad was displayed,
					// otherwise at position 3
					Log.i(TAG, "Display second ad");

					// Same reuse rule as for the first ad.
					if (secondAd.getParent() != null) {
						return (View) secondAd.getParent();
					} else {
						LinearLayout adLayout = (LinearLayout) inflater.inflate(R.layout.feed_ad_cell, null);
						adLayout.addView(secondAd);
						return adLayout;
					}
				}
			}

			// Ad rows have no tag, so a recycled ad row is not reused here and a new cell is
			// inflated.
			ViewHolder holder;
			// A cell is inflated only when no tagged cell can be reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.feed_cell, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Default top padding, overridden for sponsored documents below.
			ViewUtils.setTopPadding(convertView, ViewUtils.dpInPx(10, getContext().getResources()));

			// Reset must come before binding, because a recycled cell still carries the state of
			// its previous document.
			prepareForReuse(holder);

			final Document document = getItem(position);

			if (document.isSnapshot() && !document.isFullyInitialized()) {
				// Load Details for current document
				holder.handle = HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
					// A successful details load redraws the list so this row is bound again with
					// the full data; failures leave the snapshot as shown.
					public void onSuccess(Void response) {
						Log.e(TAG, "Details loaded");
						FeedArrayAdapter.this.notifyDataSetChanged();
					};

					public void onFailure(Throwable e) {
					};
				});
			}

			// The author is expected to be present for every document.
			User author = document.getAuthor();

			ViewUtils.setAvatarForUser(holder.avatar, author, getContext().getResources());
			holder.authorLabel.setText(author.getName());
			holder.timeLabel.setText(document.getFormattedDate());

			// With a place the author and time move up by 5 dp and align to the top to make room
			// for the location line; prepareForReuse undoes this.
			if (document.getPoi() != null) {
				holder.locationIcon.setVisibility(View.VISIBLE);
				holder.locationLabel.setVisibility(View.VISIBLE);
				holder.locationLabel.setText(document.getPoi().getName());

				ViewUtils.setTopMargin(holder.authorLabel, -margin5);
				holder.authorLabel.setGravity(Gravity.TOP);
				ViewUtils.setTopMargin(holder.timeLabel, -margin5);
				holder.timeLabel.setGravity(Gravity.TOP);
			}

			holder.titleLabel.setText(document.getFormattedTeaserText(getContext().getResources()));

			// Sponsored cells get smaller top padding, and the indicator or avatar is moved down
			// instead, depending on whether a lottery is shown.
			if (document.isSponsored()) {
				ViewUtils.setTopPadding(convertView, ViewUtils.dpInPx(3, getContext().getResources()));
				if (document.getLottery() != null) {
					ViewUtils.setTopMargin(holder.advertismentIndicator, ViewUtils.dpInPx(7, getContext().getResources()));
				} else {
					ViewUtils.setTopMargin(holder.avatar, ViewUtils.dpInPx(17, getContext().getResources()));
				}
				holder.advertismentLabel.setVisibility(View.VISIBLE);
			}

			// A lottery shows either an expired label or an action button, and the gallery is laid
			// out below whichever one is visible.
			if (document.getLottery() != null) {
				holder.advertismentIndicator.setVisibility(View.VISIBLE);

				if (document.getLottery().isExpired()) {
					holder.expiredLabel.setVisibility(View.VISIBLE);
					ViewUtils.setLayoutBelow(holder.imageGallery, holder.expiredLabel);
				} else {
					holder.lotteryButton.setVisibility(View.VISIBLE);
					ViewUtils.setLayoutBelow(holder.imageGallery, holder.lotteryButton);

					// The button title depends on the lottery type; types not listed keep the
					// title from the last use of the cell.
					switch (document.getLottery().getType()) {
					case TAG:
						holder.lotteryButton.setTitle(R.string.feed_lottery_tag);
						break;
					case MEDIA:
						holder.lotteryButton.setTitle(R.string.feed_lottery_media);
						break;
					case QUESTION:
						holder.lotteryButton.setTitle(R.string.feed_lottery_question);
						break;
					case CLICK:
						holder.lotteryButton.setTitle(R.string.feed_lottery_click);
						break;
					}

					// The row position captured here is the position the cell was bound at.
					holder.lotteryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listenerReference.get().onLottery(document, position);
						}
					});
				}
			}

			// Galleries only appear for documents with images; prepareForReuse hides them
			// otherwise.
			if (document.getImageCount() > 0) {
				// Example: with margin5 15 px, margin10 30 px, margin80 240 px and a 1080 px wide
				// list, one image gives 1080 - 30 - 240 = 810 px and several images give 1080 -
				// 120 - 240 = 720 px.
				if (document.getImageCount() == 1) {
					holder.imageGallery.getLayoutParams().height = list.getWidth() - margin5 * 2;
				} else {
					holder.imageGallery.getLayoutParams().height = list.getWidth() - margin10 * 4;
				}
				holder.imageGallery.getLayoutParams().height -= margin80;
				holder.imageGallery.setVisibility(View.VISIBLE);
				// Keeps two pages on each side of the current one alive.
				holder.imageGallery.setOffscreenPageLimit(2);
				holder.imageGallery.setAdapter(new ImagePagerAdapter(document, holder.imageGallery, getContext()));
				holder.imageGallery.setCurrentItem(0);
				// A negative page margin lets neighbouring pages overlap so their edges show
				// beside the current image.
				holder.imageGallery.setPageMargin(-ViewUtils.dpInPx(35, getContext().getResources()));

				holder.imageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int pageIndex) {
						// track gallery index
						if (pageIndex < document.getImages().size()) {
							// The bounds check above skips pages whose image is counted but not
							// yet in the loaded list.
							Image image = document.getImages().get(pageIndex);
							Tracking.shared().gaSendEvent(R.string.tracking_category_ux, R.string.tracking_action_swipe,
									R.string.tracking_label_gallery, image.getId());
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
			}

			if (document.getLikeCount() > 0) {
				holder.likeIcon.setVisibility(View.VISIBLE);
				holder.likesLabel.setVisibility(View.VISIBLE);

				// Activates clickable spans on the label so the user links below respond to taps.
				ViewUtils.activateClickableSpans(holder.likesLabel);

				SpannableStringBuilder sb = document.getFormattedLikeText(getContext().getResources());
				// Each range in the like text becomes a link to the user it maps to.
				for (final Entry<Range, User> entry : document.getLikeMap().entrySet()) {
					LinkSpan span = new LinkSpan(getContext().getResources(), LinkSpan.FLASH) {
						@Override
						public void onClick(View widget) {
							showUserProfile(entry.getValue());
						}
					};

					sb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				holder.likesLabel.setText(sb);
			}

			if (document.getCommentCount() > 0) {
				holder.commentIcon.setVisibility(View.VISIBLE);
				holder.commentsLabel.setVisibility(View.VISIBLE);

				ViewUtils.activateClickableSpans(holder.commentsLabel);

				SpannableStringBuilder sb = document.getFormattedCommentText(getContext().getResources());
				// Each user name in the comment text becomes a link to that user's profile.
				for (final Entry<Range, User> entry : document.getCommentMap().entrySet()) {
					LinkSpan span = new LinkSpan(getContext().getResources(), LinkSpan.FLASH) {
						@Override
						public void onClick(View widget) {
							showUserProfile(entry.getValue());
						}
					};
					sb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The text after each comment's range becomes a link to the document's comments.
				for (int commentIndex = 0; commentIndex < document.getCommentRangeList().size(); commentIndex++) {
					Range range = document.getCommentRangeList().get(commentIndex);
					// Ranges ending at or past the text end are skipped.
					if (range.getEnd() < sb.length()) {
						LinkSpan commentSpan = new LinkSpan(getContext().getResources(), LinkSpan.NORMAL) {
							@Override
							public void onClick(View widget) {
								DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(DetailsFragment.DISPLAY_FEATURE_COMMENTS);
								getMainActivity().pushFragment(fragment);
							}
						};
						int end = sb.length();
						// With exactly two ranges the first link ends one character before the
						// second range; example: ranges ending at 5 and starting at 20 in a 40
						// character text give links 6 to 19 and, for the second range ending at
						// 26, 27 to 40.
						if (commentIndex == 0 && document.getCommentRangeList().size() == 2) {
							end = document.getCommentRangeList().get(commentIndex + 1).getStart() - 1;
						}

						// A link needs start below end; otherwise no link is set and the mismatch
						// is logged locally and to Crashlytics with the text and document id.
						if (range.getEnd() + 1 < end) {
							sb.setSpan(commentSpan, range.getEnd() + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							String error = "End of Span is lower than start of Span:" + sb + " Start:" + (range.getEnd() + 1) + " End:" + end
									+ "Document Id:" + document.getId();
							Log.w(TAG, error);
							Crashlytics.log(Log.WARN, TAG, error);
						}
					}
				}

				holder.commentsLabel.setText(sb);
			}

			// The show-all label appears only beyond two comments.
			if (document.getCommentCount() > 2) {
				holder.showAllCommentsLabel.setVisibility(View.VISIBLE);
				holder.showAllCommentsLabel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						DetailsFragment fragment = DetailsFragment.Builder(document).setDisplayFeature(DetailsFragment.DISPLAY_FEATURE_COMMENTS);
						getMainActivity().pushFragment(fragment);
					}
				});
				holder.showAllCommentsLabel.setText(document.getCommentCountText(getContext().getResources()));
			}

			// The default unliked icon comes from prepareForReuse, so only the liked state is set
			// here.
			if (document.isLikedByLoggedInUser()) {
				holder.likeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.teaser_button_like_on));
			}

			// Click listeners are attached after the reset in prepareForReuse cleared them.
			registerListener(holder, document, position);

			// Example: offset 0 and limit 20 request the next page once row 10 is bound; after
			// that offset is 20 and the next request comes at row 30.
			if (position > offset + limit - 11) {
				Log.v(TAG, "Position " + position + " reached -> Load more Data");
				onLoadMore();
			}

			return convertView;
		}

		/**
		 * Returns a cell to its neutral state: every view and listener getView may change is
		 * reset, so no data of the previous document shows through.
		 */
		private void prepareForReuse(ViewHolder holder) {
			// A cell reused for another document cancels the details request of the old one, so
			// its callback does not fire for a row that no longer shows it.
			if (holder.handle != null) {
				new AsyncCancelRequestTask().execute(holder.handle);
			}
			// The indicator and avatar margins are reset because sponsored documents move them.
			ViewUtils.setTopMargin(holder.advertismentIndicator, 0);
			ViewUtils.setTopMargin(holder.avatar, margin10);
			holder.advertismentIndicator.setVisibility(View.GONE);
			holder.titleLabel.setText(null);
			holder.authorLabel.setText(null);
			holder.timeLabel.setText(null);
			holder.locationLabel.setText(null);
			holder.likesLabel.setText(null);
			holder.commentsLabel.setText(null);
			holder.likeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.teaser_button_like));
			holder.showAllCommentsLabel.setText(null);
			holder.showAllCommentsLabel.setOnClickListener(null);
			holder.locationLabel.setVisibility(View.GONE);
			holder.locationIcon.setVisibility(View.GONE);

			ViewUtils.setTopMargin(holder.authorLabel, 0);
			ViewUtils.setTopMargin(holder.timeLabel, 0);
			holder.authorLabel.setGravity(Gravity.CENTER_VERTICAL);
			holder.timeLabel.setGravity(Gravity.CENTER_VERTICAL);

			holder.lotteryButton.setVisibility(View.GONE);
			holder.lotteryButton.setOnClickListener(null);
			holder.expiredLabel.setVisibility(View.GONE);

			holder.likeIcon.setVisibility(View.GONE);
			holder.likesLabel.setVisibility(View.GONE);
			holder.commentIcon.setVisibility(View.GONE);
			holder.commentsLabel.setVisibility(View.GONE);
			holder.showAllCommentsLabel.setVisibility(View.GONE);

			holder.commentButton.setOnClickListener(null);
			holder.likeButton.setOnClickListener(null);
			holder.shareButton.setOnClickListener(null);

			holder.imageGallery.setVisibility(View.GONE);

			holder.advertismentLabel.setVisibility(View.GONE);
		}

		/**
		 * Passes the user to the profile through the bundle returned by CacheUtils, keyed by the
		 * user id, unlike onAuthor which calls setUser.
		 */
		private void showUserProfile(User user) {
			UserProfileFragment fragment = new UserProfileFragment();
			// The bundle from CacheUtils, built from the user id and user, is used as the
			// fragment's arguments.
			fragment.setArguments(CacheUtils.addObjectToCache(user.getId(), user));
			getMainActivity().pushFragment(fragment);
		}

		/**
		 * Wires the author, place, comment, like and share controls of one cell to the listener or
		 * to the document.
		 */
		private void registerListener(final ViewHolder holder, final Document document, final int position) {
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenerReference.get().onAuthor(document, position);
				}
			});
			holder.authorLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenerReference.get().onAuthor(document, position);
				}
			});
			holder.locationLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenerReference.get().onLocation(document, position);
				}
			});

			holder.commentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenerReference.get().onCommentButton(document, position);
				}
			});

			// Toggles the like on the document, updates the icon at once and redraws so counts and
			// texts are bound again.
			holder.likeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					document.switchLikeStatus();
					Drawable likeDrawable = document.isLikedByLoggedInUser() ? getContext().getResources().getDrawable(R.drawable.teaser_button_like_on)
							: getContext().getResources().getDrawable(R.drawable.teaser_button_like);

					holder.likeButton.setImageDrawable(likeDrawable);
					arrayAdapter.notifyDataSetChanged();
				}
			});

			holder.shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenerReference.get().onShareButton(document, position);
				}
			});
		}

		/**
		 * Supplies the image pages of one document's gallery and asks the document for more images
		 * as the user nears the end of the loaded ones.
		 */
		private class ImagePagerAdapter extends PagerAdapter {
			/**
			 * Weak references keep the pager adapter from holding the document or the pager after
			 * the cell lets go of them; calls through get assume both are still present.
			 */
			private WeakReference<Document> documentReference;
			private WeakReference<ViewPager> pager;
			private Context context;

			public ImagePagerAdapter(Document document, ViewPager pager, Context context) {
				super();
				documentReference = new WeakReference<Document>(document);
				this.pager = new WeakReference<ViewPager>(pager);
				this.context = context;
			}

			/**
			 * The page count comes from the document's image count, which can exceed the number of
			 * images loaded so far.
			 */
			@Override
			public int getCount() {
				return documentReference.get().getImageCount();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			/**
			 * Builds one page: narrower padding for a single image, a tag so the page can be found
			 * later, a click to the full gallery, and a request for more images near the end of
			 * the loaded list.
			 */
			@Override
			public Object instantiateItem(View container, final int position) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view = inflater.inflate(R.layout.image_gallery_cell, null);
				// One image gets 5 dp padding on each side, several images get 20 dp so the
				// overlapping neighbours stay apart.
				ViewUtils.setLeftAndRightPadding(view, ViewUtils.dpInPx(documentReference.get().getImageCount() == 1 ? 5 : 20, context.getResources()));
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				// Pages beyond the loaded images start empty and are filled in when more images
				// arrive.
				if (position < documentReference.get().getImages().size()) {
					Image image = documentReference.get().getImages().get(position);
					ImageLoader.getInstance().displayImage(image.getLarge(), imageView);
				}
				// The tag "image-N" lets the load-more callback find the view for image N inside
				// the pager.
				imageView.setTag("image-" + position);

				view.setClickable(true);
				view.setOnClickListener(onImage(documentReference.get(), position));
				((ViewPager) container).addView(view);

				// Triggers within the last two loaded images, e.g. with 5 loaded images positions
				// 3 and 4 load more, position 2 does not.
				if (position > documentReference.get().getImages().size() - 3) {
					// Captured before the request so the callback knows which indexes are new.
					final int oldImageCount = documentReference.get().getImages().size();
					// The callback fills each page already created for a newly arrived image by
					// looking up its tag; pages created later load their image in instantiateItem.
					documentReference.get().loadMoreImagesWithHandler(new Maker() {
						@Override
						public void make() {
							int newImageCount = documentReference.get().getImages().size();
							// Example: 5 images before and 8 after fill the views tagged image-5,
							// image-6 and image-7.
							for (int i = 0; i < newImageCount - oldImageCount; i++) {
								String tag = "image-" + (oldImageCount + i);
								ImageView imageView = (ImageView) pager.get().findViewWithTag(tag);
								if (imageView != null) {
									String url = documentReference.get().getImages().get(oldImageCount + i).getLarge();
									ImageLoader.getInstance().displayImage(url, imageView);
								}
							}
						}
					}, false);
				}

				return view;
			}

			/**
			 * Removes the page view from the pager once it moves beyond the off-screen limit.
			 */
			@Override
			public void destroyItem(View container, int position, Object object) {
				View myView = (View) object;
				ImageView imageView = (ImageView) myView.findViewById(R.id.image);
				if (imageView != null && imageView.getDrawable() != null) {
					((BitmapDrawable) imageView.getDrawable()).getBitmap();
				}

				((ViewPager) container).removeView((View) object);
			}

			/**
			 * Opens the full-screen gallery for the document at the tapped image, passing the
			 * document and the page index as extras.
			 */
			private OnClickListener onImage(final Document document, final int position) {
				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
						intent.putExtra("document", document);
						intent.putExtra("POSITION", position);
						getActivity().startActivity(intent);
					}
				};
				return listener;
			}
		}
	}

}
