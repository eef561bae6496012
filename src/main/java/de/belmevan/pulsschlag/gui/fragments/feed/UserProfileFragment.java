/*
 * Shows a user's profile header above a paged feed of that user's documents. The header holds the
 * avatar, name, counts for posts, follows and followers, an optional about-me teaser, and a follow
 * button. onCreateView resolves the user, fills the header, then asks the server for details; on
 * success, updateView redraws the counts, teaser and follow button. isMe changes tracking, the
 * count labels, the settings button, and whether the follow button is shown. Ads are requested on
 * every loadData and are closed and cleared on pause.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.fragments.follower.FollowerFragment;
import de.belmevan.pulsschlag.gui.fragments.profile.AboutMeFragment;
import de.belmevan.pulsschlag.gui.fragments.profile.OptionsFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

public class UserProfileFragment extends FeedFragment {

  private static final String TAG = UserProfileFragment.class.getSimpleName();

  private static class ViewHolder {

    private ImageView avatar;
    private TextView authorLabel;
    private ActionButton followButton;
    private TextView postsLabel;
    private TextView followsLabel;
    private TextView followerLabel;
    private TextView aboutLabel;
    private View bottomDivider;

    public ViewHolder(View v) {
      avatar = (ImageView) v.findViewById(R.id.avatar);
      authorLabel = (TextView) v.findViewById(R.id.author);
      followButton = (ActionButton) v.findViewById(R.id.follow_button);
      postsLabel = (TextView) v.findViewById(R.id.posts);
      followsLabel = (TextView) v.findViewById(R.id.follows);
      followerLabel = (TextView) v.findViewById(R.id.follower);
      bottomDivider = v.findViewById(R.id.bottom_divider);
      aboutLabel = (TextView) v.findViewById(R.id.about);
    }
  }

  private ViewHolder holder;

  /**
   * Must be non-null once onCreateView has resolved it, since user.equals is called right after.
   */
  private User user;

  private boolean isMe = false;

  /**
   * Returns a fresh instance, meant to be chained with setUser.
   */
  public static UserProfileFragment Builder() {
    return new UserProfileFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Saved state comes first, so a recreated fragment gets the user stored by
    // onSaveInstanceState. A user set by setUser comes next, and the cache entry named by the
    // arguments comes last.
    if (savedInstanceState != null && savedInstanceState.containsKey("user")) {
      user = (User) savedInstanceState.getSerializable("user");
    } else {
      if (user == null) user = CacheUtils.getObjectFromCache(getArguments(), User.class);
    }
    isMe = user.equals(Preferences.me());
    headerView = inflater.inflate(R.layout.profile_header, null);
    formattedNavigationTitle = user.getName();

    holder = new ViewHolder(headerView);
    ViewUtils.setAvatarForUser(holder.avatar, user, getResources());
    holder.authorLabel.setText(user.getName());
    holder.followButton.setOnClickListener(onFollowButton());
    holder.postsLabel.setOnClickListener(onPosts());
    holder.followsLabel.setOnClickListener(onFollows());
    holder.followerLabel.setOnClickListener(onFollower());
    // Draws the header from the data at hand at once; loadProfileData redraws it when details
    // arrive.
    updateView();
    loadProfileData();

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Stored under the key onCreateView reads back.
    savedInstanceState.putSerializable("user", user);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    if (isMe) {
      Tracking.shared().gaTrackView(R.string.tracking_myProfile);
    } else {
      Tracking.shared().gaTrackView(R.string.tracking_profile);
    }
    // The settings button is offered only on one's own profile and only while the fragment is
    // visible.
    if (isMe && isVisible()) {
      getMainActivity().getNavigationBar().showSettingsButtonWithCallback(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          OptionsFragment fragment = new OptionsFragment();
          getMainActivity().pushFragment(fragment);
        }
      });
    }
    updateView();
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Restores the notification button that onResume replaced on one's own profile.
    if (user.equals(Preferences.me())) {
      getMainActivity().getNavigationBar().hideSettingsButtonAndShowNotificationButton();
    }
    // Closes and clears both ads so the next loadData requests new ones.
    if (firstAd != null) {
      AdvantageUtils.tryToCloseAndHideAd(firstAd);
      firstAd = null;
    }
    if (secondAd != null) {
      AdvantageUtils.tryToCloseAndHideAd(secondAd);
      secondAd = null;
    }
  }

  private void loadProfileData() {
    HttpClient.shared().getDetailsForUser(user, new ResponseHandler<Void>() {
      @Override
      public void onSuccess(Void response) {
        updateView();
      }

      @Override
      public void onFailure(Throwable throwable) {
        // Failure is only logged; the header keeps its earlier values.
        Log.e(TAG, "Error getting Profile Data: " + throwable.getMessage(), throwable);
      }
    });
  }

  private void updateView() {
    // Network callbacks can arrive after detach, when getString and getResources would fail.
    if (!isAdded()) return;

    String label = getString(R.string.profile_posts);
    // The count goes on the first line and the label on the second, with only the label greyed.
    // For example, 12 posts with label "posts" gives "12\nposts": index is 2, so the grey span
    // runs from 3 to 8.
    SpannableString posts = new SpannableString(user.getPosts() + "\n" + label);
    int index = posts.toString().indexOf("\n");
    posts.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgrey)), index + 1, index + 1 + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    holder.postsLabel.setText(posts);

    // One's own profile uses its own wording for the follow labels.
    if (isMe) {
      label = getString(R.string.profile_myfollows);
    } else {
      label = getString(R.string.profile_follows);
    }
    SpannableString follows = new SpannableString(user.getFollows() + "\n" + label);
    index = follows.toString().indexOf("\n");
    follows.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgrey)), index + 1, index + 1 + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    holder.followsLabel.setText(follows);

    if (isMe) {
      label = getString(R.string.profile_myfollower);
    } else {
      label = getString(R.string.profile_follower);
    }
    SpannableString follower = new SpannableString(user.getFollower() + "\n" + label);
    index = follower.toString().indexOf("\n");
    follower.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgrey)), index + 1, index + 1 + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    holder.followerLabel.setText(follower);

    // The teaser and divider are made visible only when there is a teaser; nothing here hides them
    // again.
    if (!Strings.isNullOrEmpty(user.getAboutMeTeaser())) {
      holder.aboutLabel.setVisibility(View.VISIBLE);
      holder.bottomDivider.setVisibility(View.VISIBLE);

      holder.aboutLabel.setText(user.getFormattedAboutMeTeaser(getResources()));
      holder.aboutLabel.setOnClickListener(onAboutMe());
    }

    // Shown only once the user is fully initialized, and never on one's own profile.
    if (user.isFullyInitialized() && !isMe) {
      ViewUtils.setFollowButton(user, holder.followButton, getResources());
      holder.followButton.setVisibility(View.VISIBLE);
    }
  }

  private View.OnClickListener onAboutMe() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AboutMeFragment fragment = new AboutMeFragment();
        // Hands the user to AboutMeFragment through the cache, keyed by user id.
        fragment.setArguments(CacheUtils.addObjectToCache(user.getId(), user));
        getMainActivity().pushFragment(fragment);
      }
    };
    return listener;
  }

  private View.OnClickListener onPosts() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Smoothly scrolls until list position 2 is at the top edge.
        list.getRefreshableView().smoothScrollToPositionFromTop(2, 0);
      }
    };
    return listener;
  }

  private View.OnClickListener onFollows() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the list of accounts this user follows; onFollower differs only in passing
        // TYPE_FOLLOWER.
        FollowerFragment fragment = new FollowerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putInt("type", FollowerFragment.TYPE_FOLLOWS);
        fragment.setArguments(bundle);
        getMainActivity().pushFragment(fragment);
      }
    };
    return listener;
  }

  private View.OnClickListener onFollower() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FollowerFragment fragment = new FollowerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putInt("type", FollowerFragment.TYPE_FOLLOWER);
        fragment.setArguments(bundle);
        getMainActivity().pushFragment(fragment);
      }
    };
    return listener;
  }

  private View.OnClickListener onFollowButton() {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the follow status on the local user object, restyles the pressed button, then
        // redraws the header counts.
        user.switchFollowStatus();
        ViewUtils.setFollowButton(user, (ActionButton) v, getResources());
        updateView();
      }
    };
    return listener;
  }

  @Override
  protected void loadData() {
    super.prepareLoadData();
    if (Definitions.advertisment().isUsingAdvantage()) {
      // No null check, unlike the other feeds: a new pair of ads is requested on every load, in
      // line with onPause clearing them.
      firstAd = AdvantageUtils.getFirstAdForProfileFeed(getActivity());
      secondAd = AdvantageUtils.getSecondAdForProfileFeed(getActivity());
    }
    super.loadData();

    HttpClient.shared().getFeedForUser(offset, limit, user, new ResponseHandler<List<Document>>() {
      @Override
      public void onSuccess(List<Document> response) {
        finishedLoading(response);
      }

      @Override
      public void onFailure(Throwable throwable) {
        finishedLoading(DataUtils.emptyDocuments());
      }
    });
  }

  /**
   * Returns this for chaining; onCreateView uses this user unless saved state supplies one.
   */
  public UserProfileFragment setUser(User user) {
    this.user = user;
    return this;
  }
}
