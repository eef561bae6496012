/*
 * Lists the users who liked the gallery's current image, 25 per page, inside the gallery activity.
 * The image and its like count come from the host through BaseFragment, and a reload runs through
 * the pull-to-refresh list into onRefresh, loadData and finishedLoading. The adapter's getView
 * calls onLoadMore near the end of the loaded rows. offset, isLoadingData and isReloadingData are
 * shared by these steps, and a new request starts only when none is running. Tapping a user sends
 * a broadcast asking for that user's profile and closes the gallery.
 */
package de.belmevan.pulsschlag.gui.fragments.gallery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

public class GalleryFollowerFragment extends BaseFragment {
	private static final String TAG = GalleryFollowerFragment.class.getSimpleName();
	
	private TextView 					titleLabel;
	private PullToRefreshListView		list;
	private FollowerArrayAdapter		arrayAdapter;
	
	private int				offset				= 0;
	/**
	 * Page size for each request and for the load-more threshold.
	 */
	private int				limit				= 25;
	/**
	 * Set from loadData until finishedLoading; it blocks overlapping requests.
	 */
	private boolean			isLoadingData		= false;
	/**
	 * Makes finishedLoading replace the rows, and keeps offset unchanged when a reload fails.
	 */
	private boolean			isReloadingData		= false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.prepareView(savedInstanceState);
		
		View v = inflater.inflate(R.layout.gallery_follower_frame, null);
		list = (PullToRefreshListView)v.findViewById(R.id.list);
		titleLabel = (TextView)v.findViewById(R.id.title);
		
		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButton(v);
			}
		});
		
		// set navigation-title
		int count = getImage().getLikeCount();
		titleLabel.setText(String.format(getString((count == 1) ? R.string.follower_format_one : R.string.follower_format_more), count));
		
		// build adapter
		if (arrayAdapter == null) {
			arrayAdapter = new FollowerArrayAdapter(getActivity(), R.layout.follower_cell);
		}
		
		ListView listView = list.getRefreshableView();
		list.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));
		list.setShowViewWhileRefreshing(true);
		list.setAdapter(arrayAdapter);
		
		// refresh-listener
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				GalleryFollowerFragment.this.onRefresh();
			}
		});
		
		// select list-item
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// Minus one for the header row that the refreshable ListView puts before the
				// adapter's items.
				User user = arrayAdapter.getItem(position - 1);
				BroadcastUtils.displayProfileForUser(getActivity(), user);
				// Sends the profile request first, then closes the activity hosting the gallery.
				getActivity().finish();
			}
		});
		
		// prepare
		refreshData();
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Tracking.shared().gaTrackView(R.string.tracking_gallery_likes);
	}
	
	// back-button
	protected void onBackButton(View v) {
		// Two immediate pops remove this entry and the one beneath it in a single tap.
		FragmentManager fm = getFragmentManager();
		fm.popBackStackImmediate();
		fm.popBackStackImmediate();
	}
	
	private void refreshData() {
		// Set before the delay so that the first result replaces the rows.
		isReloadingData = true;
		
		Handler handler = new Handler();
		// setRefreshing runs 500 ms later on the main thread; the list then reports the refresh,
		// which starts onRefresh.
		handler.postDelayed(new Runnable() {
			public void run() {
				list.setRefreshing();
			}
		}, 500);
	}
	
	private void onRefresh() {
		if (!isLoadingData) {
			// A pull restarts at offset 0 and is ignored while a request runs.
			offset = 0;
			isReloadingData = true;
			
			loadData();
		}
	}
	
	private void onLoadMore() {
		if (!isLoadingData) {
			// For example, limit 25 moves offset from 0 to 25 and asks for users 25 to 49; a
			// failure moves it back.
			offset += limit;
			loadData();
		}
	}
	
	private void finishedLoading(List<User> users) {
		if (isReloadingData) {
			arrayAdapter.clear();
			arrayAdapter.addAll(users);
			list.getRefreshableView().smoothScrollToPosition(0);
		} else {
			arrayAdapter.addAll(users);
		}
		arrayAdapter.notifyDataSetChanged();
		list.onRefreshComplete();
		
		// The flags are cleared only here, so both reply paths end in this method, and a failure
		// passes an empty list.
		isLoadingData = false;
		isReloadingData = false;
	}
	
	protected void loadData() {
		isLoadingData = true;
		
		// getImage reads the host's current image when the request is made, not when the view was
		// built.
		HttpClient.shared().getLikesForImage(getImage(), offset, limit, new ResponseHandler<List<User>>() {
			public void onSuccess(List<User> users) { finishedLoading(users); }
			// A failed page is asked for again by the next load-more.
			public void onFailure(Throwable throwable) { if (!isReloadingData) offset -= limit; finishedLoading(DataUtils.emptyUsers()); }
		});
	}
	
	/* CellViewHolder */
	private static class CellViewHolder {
		private ImageView			avatar;
		private TextView 			authorLabel;
		private ActionButton 		followButton;
		
		/**
		 * Looked up once per inflated row and kept in its tag for reuse.
		 */
		public CellViewHolder(View v) {
			avatar = (ImageView)v.findViewById(R.id.avatar);
			authorLabel = (TextView)v.findViewById(R.id.author);
			followButton = (ActionButton)v.findViewById(R.id.follow_button);
		}
	}
	
	
	/* Array-Adapter */
	private class FollowerArrayAdapter extends ArrayAdapter<User> {
		public FollowerArrayAdapter(Context context, int viewResourceId) {
			super(context, viewResourceId);
		}
		
		/**
		 * Runs after the super constructor, so getContext is already set.
		 */
		private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public View getView(final int position, View convertView, ViewGroup parent) {
			CellViewHolder holder = null;
			
			if (convertView != null) {
				holder = (CellViewHolder)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.follower_cell, parent, false);
				holder = new CellViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			// Clears a recycled row so that no text, avatar, listener or hidden button from
			// another user remains.
			prepareForReuse(holder);
			
			// follower author
			final User user = getItem(position);
			
			// avatar
			ViewUtils.setAvatarForUser(holder.avatar, user, getResources());
			
			// author label
			holder.authorLabel.setText(user.getName());
			
			// follow button
			if (user.equals(Preferences.me())) {
				holder.followButton.setVisibility(View.GONE);
			} else {
				ViewUtils.setFollowButton(user, holder.followButton, getResources());
				holder.followButton.setOnClickListener(onFollow(user));
			}
			
			// on bottom -> load more
			if (position > offset + limit - 11) {
				onLoadMore();
			}
			
			return convertView;
		}
		
		// prepare reuse
		private void prepareForReuse(CellViewHolder holder) {
			holder.authorLabel.setText(null);
			holder.avatar.setImageDrawable(null);
			holder.followButton.setOnClickListener(null);
			// Undoes the GONE that is set for the viewer's own row.
			holder.followButton.setVisibility(View.VISIBLE);
		}
		
		/* listeners */
		private View.OnClickListener onFollow(final User user) {
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles the state on the adapter's own User object and redraws the tapped
					// button, so scrolling back shows the same state.
					user.switchFollowStatus();
					ViewUtils.setFollowButton(user, (ActionButton)v, getResources());
				}
			};
			
			return listener;
		}
	}
}
