/*
 * Shows a paged list of users from one of three sources chosen by type: the likes of a document
 * (or of its snapshot image), the followers of a user, or the users that user follows.
 * onCreateView reads document, user and type, sets the title and starts a reload that reaches
 * onRefresh and loadData through the list's refresh listener. Every HTTP reply ends in
 * finishedLoading, which fills the adapter, and the adapter's getView calls onLoadMore as rows
 * near the end of the loaded range appear. offset, isLoadingData and isReloadingData are shared by
 * these steps, and onRefresh and onLoadMore start a request only while none is running.
 */
package de.belmevan.pulsschlag.gui.fragments.follower;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

public class FollowerFragment extends PulsschlagFragment {
	private static final String TAG = FollowerFragment.class.getSimpleName();

	private PullToRefreshListView		list;
	private FollowerArrayAdapter		arrayAdapter;
	
	// extras
	private Document		document;
	private User			user;
	/**
	 * Selects the source and the title; it defaults to likes when no type is passed, and that case
	 * reads document.
	 */
	private int				type		= TYPE_LIKES;
	
	/**
	 * Index of the first user of the page being requested; it grows by limit on each load-more and
	 * goes back to 0 on a refresh.
	 */
	private int				offset		= 0;
	/**
	 * Page size sent with every request and also used for the load-more threshold in getView.
	 */
	private int				limit		= 20;
	
	/**
	 * True from loadData until finishedLoading; onRefresh and onLoadMore do nothing while it is
	 * set.
	 */
	private boolean			isLoadingData;
	/**
	 * Tells finishedLoading to replace rather than append, and tells the failure handlers to leave
	 * offset as it is.
	 */
	private boolean			isReloadingData;
	
	// constants
	public static final int	TYPE_LIKES		= 0;
	public static final int	TYPE_FOLLOWER	= 1;
	public static final int	TYPE_FOLLOWS	= 2;
	public static final String BUNDLE_KEY	= "type";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(savedInstanceState);
		
		View v = inflater.inflate(R.layout.follower_frame, null);
		list = (PullToRefreshListView)v.findViewById(R.id.list);
		
		// A saved state wins over the arguments, so a recreated fragment uses what
		// onSaveInstanceState stored.
		Bundle args = (savedInstanceState != null)? savedInstanceState : getArguments();
		
		if (args != null) {
			if (args.containsKey("document")) { document = (Document)args.getSerializable("document"); }
			if (args.containsKey("user")) 	{ user = (User)args.getSerializable("user"); }
			if (args.containsKey("type")) 	{ type = args.getInt(BUNDLE_KEY, TYPE_LIKES); }
		}
		
		// set navigation-title
		switch(type) {
			case TYPE_LIKES:
				// Exactly one like picks the singular format; for example 3 likes picks
				// follower_format_more with 3 filled in.
				formattedNavigationTitle = String.format( 
					getString( (document.getLikeCount() == 1)? R.string.follower_format_one : R.string.follower_format_more), document.getLikeCount()
				);
				break;
				
			case TYPE_FOLLOWER:
				// Comparing with Preferences.me() gives the viewer's own list its own title.
				navigationTitle = (user.equals(Preferences.me()))? R.string.follower_myfollower_title : R.string.follower_follower_title;
				break;
				
			case TYPE_FOLLOWS:
				navigationTitle = (user.equals(Preferences.me()))? R.string.follower_myfollows_title : R.string.follower_follows_title;
				break;
		}
		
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
				FollowerFragment.this.onRefresh();
			}
		});
		
		// select list-item
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// Subtract one because the refreshable ListView puts a header row before the
				// adapter's items.
				User user = arrayAdapter.getItem(position - 1);
				
				UserProfileFragment fragment = new UserProfileFragment();
				// The user is put in the cache under its id, and the returned bundle becomes the
				// profile fragment's arguments.
				fragment.setArguments(CacheUtils.addObjectToCache(user.getId(), user));
				getMainActivity().pushFragment(fragment);
			}
		});
		
		// prepare
		refreshData();
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each list source is tracked as its own screen; an unknown type tracks nothing.
		switch (type) {
			case TYPE_LIKES:
				Tracking.shared().gaTrackView(R.string.tracking_likes);
				break;
				
			case TYPE_FOLLOWER:
				Tracking.shared().gaTrackView(R.string.tracking_follower);
				break;
				
			case TYPE_FOLLOWS:
				Tracking.shared().gaTrackView(R.string.tracking_follows);
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("document", document);
		outState.putSerializable("user", user);
		// type is stored as a boxed Integer, and getInt reads it back on restore.
		outState.putSerializable("type", type);
		
		super.onSaveInstanceState(outState);
	}
	
	private void refreshData() {
		// Set before the delayed call so that the first result replaces the adapter's contents.
		isReloadingData = true;
		
		Handler handler = new Handler();
		// setRefreshing runs 500 ms later on the thread that created the Handler, here the main
		// thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				list.setRefreshing();
			}
		}, 500);
	}
	
	private void onRefresh() {
		if (!isLoadingData) {
			// A pull restarts paging at the first page; a pull during a running request is
			// ignored.
			offset = 0;
			isReloadingData = true;
			
			loadData();
		}
	}
	
	private void onLoadMore() {
		if (!isLoadingData) {
			// Moves to the next page before the request. For example, with limit 20 an offset of
			// 20 becomes 40 and asks for users 40 to 59.
			offset += limit;
			loadData();
		}
	}
	
	private void finishedLoading(List<User> users) {
		if (isReloadingData) {
			arrayAdapter.clear();
			arrayAdapter.addAll(users);
			// A reload returns to the top, since the old rows are gone.
			list.getRefreshableView().smoothScrollToPosition(0);
		} else {
			arrayAdapter.addAll(users);
		}
		arrayAdapter.notifyDataSetChanged();
		list.onRefreshComplete();
		
		// The flags are cleared only here, so every request path must end in finishedLoading.
		// Failures pass an empty list: on a reload this empties the list, on load-more it adds
		// nothing and the offset goes back, so the next load-more asks for that page again.
		isLoadingData = false;
		isReloadingData = false;
	}
	
	protected void loadData() {
		// Set before the request, so a getView call during the wait cannot start a second one.
		isLoadingData = true;
		
		switch(type) {
			case TYPE_LIKES:
				// Snapshot documents take their likes from the snapshot image, and other documents
				// from the document itself.
				if (document.isSnapshot() == true) {
					HttpClient.shared().getLikesForImage(document.getSnapshotImage(), offset, limit, new ResponseHandler<List<User>>() {
						public void onSuccess(List<User> users) { finishedLoading(users); }
						public void onFailure(Throwable throwable) { if (!isReloadingData) offset -= limit; finishedLoading(DataUtils.emptyUsers()); }
					});
				} else {
					HttpClient.shared().getLikesForDocument(document, offset, limit, new ResponseHandler<List<User>>() {
						public void onSuccess(List<User> users) { finishedLoading(users); }
						public void onFailure(Throwable throwable) { if (!isReloadingData) offset -= limit; finishedLoading(DataUtils.emptyUsers()); }
					});
				}
				break;
				
			case TYPE_FOLLOWER:
				HttpClient.shared().getFollowerForUser(user, offset, limit, new ResponseHandler<List<User>>() {
					public void onSuccess(List<User> users) { finishedLoading(users); }
					public void onFailure(Throwable throwable) { if (!isReloadingData) offset -= limit; finishedLoading(DataUtils.emptyUsers()); }
				});
				break;
				
			case TYPE_FOLLOWS:
				HttpClient.shared().getFollowsForUser(user, offset, limit, new ResponseHandler<List<User>>() {
					public void onSuccess(List<User> users) { finishedLoading(users); }
					public void onFailure(Throwable throwable) { if (!isReloadingData) offset -= limit; finishedLoading(DataUtils.emptyUsers()); }
				});
				break;
		}
	}
	
	/* CellViewHolder */
	private static class CellViewHolder {
		/**
		 * Views of one row, found once and kept in the row's tag so that recycled rows skip
		 * findViewById.
		 */
		private ImageView			avatar;
		private TextView 			authorLabel;
		private ActionButton 		followButton;
		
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
		 * The initializer runs after the super constructor, so getContext already returns the
		 * adapter's context.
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
			
			// Clears what the previous user left in a recycled row, including a hidden follow
			// button.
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
				// A new listener is bound to this row's user each time, because the row may have
				// shown another user before.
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
					// Calls switchFollowStatus on the User object held by the adapter and redraws
					// the tapped button from it, so a later getView shows the same state.
					user.switchFollowStatus();
					ViewUtils.setFollowButton(user, (ActionButton)v, getResources());
				}
			};
			
			return listener;
		}
	}
}
