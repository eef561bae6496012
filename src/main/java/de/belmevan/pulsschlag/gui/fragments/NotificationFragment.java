/*
 * Shows the user's read and unread notifications in a pull-to-refresh list and opens the matching
 * document, image gallery or user profile when a row is tapped. A refresh starts from onDisplay, a
 * badge button or a pull, and always loads read notifications first, then unread ones. Both
 * responses go through finishedLoading, which merges them into one sorted adapter list with a
 * section row between the two groups. The boolean flags are shared by these callbacks and the
 * badge broadcast receiver, and they keep one refresh from overlapping another.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NotificationFragment extends PulsschlagFragment {
  private static final String TAG = NotificationFragment.class.getSimpleName();
  /**
   * Page size sent with each of the two requests, so one refresh can show up to 50 read plus 50
   * unread rows.
   */
  private int limit = 50;
  private boolean isLoadingData = false;
  /**
   * Starts true so the first onDisplay loads data; it is set again when a badge arrives while
   * hidden or when unread items come back.
   */
  private boolean shouldReloadData = true;
  private boolean isRefreshingNewObjects = false;
  private boolean isRefreshingOldObjects = false;
  /**
   * Makes the adapter clear at most once per refresh, on the first non-empty response, so the
   * second response appends to the first instead of wiping it.
   */
  private boolean isListCleared = false;
  private boolean isVisible = false;
  private ActionButton newNotificationsButton;
  private PullToRefreshListView list;
  private NotificationArrayAdapter arrayAdapter;
  private BroadcastReceiver badgeReceiver;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(savedInstanceState);

    View view = inflater.inflate(R.layout.notification_frame, null);

    newNotificationsButton = (ActionButton) view.findViewById(R.id.new_notifications_button);
    list = (PullToRefreshListView) view.findViewById(R.id.list);

    newNotificationsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onNewNotifications(v);
      }
    });

    ListView lv = list.getRefreshableView();
    lv.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));

    // The adapter is built with the application context, so cells inflate and load resources
    // through that context rather than the activity.
    arrayAdapter = new NotificationArrayAdapter(getActivity().getApplicationContext(),
        R.layout.notification_cell);

    list.setAdapter(arrayAdapter);
    list.setShowViewWhileRefreshing(true);
    list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        NotificationFragment.this.onRefresh();
      }
    });
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // The adapter index is the list position minus one, so a tap on list position 1 reads
        // adapter item 0; section rows are ignored.
        NotificationItem item = arrayAdapter.getItem(position - 1);
        if (!item.isSection()) {
          int label = R.string.tracking_label_notification_document;
          // Placeholder tracking value; each handled notification type below replaces it with the
          // id of the document, image or user it opens.
          Long value = Long.MAX_VALUE;
          final Notification notification = item.getNotification();
          switch (notification.getType()) {
            case LOTTERY_CLICK:
            case LOTTERY_MEDIA:
            case LOTTERY_TAG:
            case LOTTERY_QUESTION:
            case COMMENT_DOCUMENT:
            case LIKE_DOCUMENT: {
              label = R.string.tracking_label_notification_document;
              value = notification.getDocumentIdentifier();

              // The dialog is hidden before every isAdded check below, so it is dismissed even
              // when the fragment has been detached while the requests ran.
              final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
              final Document document = Document.Builder().setId(notification.getDocumentIdentifier());

              HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {

                  // Documents with 1 to 4 likes get those likes fetched first, starting at offset
                  // 0 with count = likeCount; zero likes or more than 4 skip that request and open
                  // details at once.
                  if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                    HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {

                      @Override
                      public void onSuccess(List<User> response) {
                        ProgressUtils.hideDialog(dialog);
                        if (!isAdded()) return;

                        document.addAndInitializeLikes(response, getResources());

                        getMainActivity().pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                      }

                      @Override
                      public void onFailure(Throwable throwable) {
                        ProgressUtils.hideDialog(dialog);
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                      }
                    });
                  } else {
                    ProgressUtils.hideDialog(dialog);
                    if (!isAdded()) return;
                    getMainActivity().pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                  }

                }

                @Override
                public void onFailure(Throwable throwable) {
                  ProgressUtils.hideDialog(dialog);
                  if (!isAdded()) return;
                  Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                }
              });
            }
            break;
            case COMMENT_IMAGE:
            case LIKE_IMAGE: {
              label = R.string.tracking_label_notification_image;
              value = notification.getImage().getId();

              // Wraps the single image in a throwaway document with id Long.MAX_VALUE so the
              // gallery activity can open it at position 0.
              Document document = Document.Builder().addImage(notification.getImage()).setId(Long.MAX_VALUE);
              Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
              intent.putExtra("document", document);
              intent.putExtra("POSITION", 0);
              getActivity().startActivity(intent);
            }
            break;
            case NEW_FOLLOWER: {
              label = R.string.tracking_label_notification_user;
              value = notification.getAuthor().getId();

              UserProfileFragment profileFragment = UserProfileFragment.Builder().setUser(notification.getAuthor());
              getMainActivity().pushFragment(profileFragment);
              getMainActivity().closeSlidingPanels();
              break;
            }
          }
          Tracking.shared().gaSendEvent(R.string.tracking_category_ux, R.string.tracking_action_click, label, value);
        }
      }
    });

    // Registered only once per fragment instance; onDestroy unregisters it and sets the field back
    // to null.
    if (badgeReceiver == null) {
      badgeReceiver = BroadcastUtils.registerForBadgeUpdate(getActivity(), new BroadcastUtils.UpdateBadgeHandler() {
        @Override
        public void run(Intent intent) {
          // Badge broadcasts are ignored during a load, because the unread request in
          // finishedLoading sends its own badge update.
          if (!isLoadingData) {
            int badge = intent.getIntExtra("badge", 0);
            if (badge > 0) {
              if (isVisible) {
                // Uses the singular string for exactly one and the plural one otherwise, with the
                // count filled into the format; for example, badge 3 picks notifications_new_more.
                String title = String.format(getString((badge == 1) ? R.string.notifications_new_one : R.string.notifications_new_more), badge);
                newNotificationsButton.setText(title);
                newNotificationsButton.setVisibility(View.VISIBLE);
              } else {
                // While hidden, no button is shown; the next onDisplay reloads the list instead.
                shouldReloadData = true;
              }
            }
          }
        }
      });
    }

    return view;
  }

  @Override
  public void onDestroy() {
    if (badgeReceiver != null) {
      BroadcastUtils.unregisterReceiver(getActivity(), badgeReceiver);
      badgeReceiver = null;
    }
    super.onDestroy();
  }

  /**
   * Called by the host when this screen becomes visible, not by the fragment lifecycle; it reloads
   * only when shouldReloadData is set.
   */
  public void onDisplay() {
    isVisible = true;
    Tracking.shared().gaTrackView(R.string.tracking_notifications);
    Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");

    if (shouldReloadData) {
      shouldReloadData = false;
      refreshData();
    }
  }

  public void onClose() {
    isVisible = false;
  }

  private void onNewNotifications(View v) {
    refreshData();
    v.setVisibility(View.GONE);
  }

  private void refreshData() {
    // The 500 ms delay lets the view settle before setRefreshing, which shows the pull-to-refresh
    // header and triggers onRefresh through the listener.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        list.setRefreshing();
      }
    }, 500);
  }

  /**
   * Both group flags are raised before loading; finishedLoading lowers each when its group arrives
   * and ends the refresh only when both are down.
   */
  private void onRefresh() {
    if (!isLoadingData) {
      isRefreshingOldObjects = true;
      isRefreshingNewObjects = true;
      loadData();
    }
  }

  private void loadData() {
    isLoadingData = true;
    HttpClient.shared().getNotifications(limit, NotificationReadType.READ, new ResponseHandler<List<Notification>>() {
      @Override
      public void onSuccess(List<Notification> response) {
        finishedLoading(response, NotificationReadType.READ);
      }

      @Override
      public void onFailure(Throwable throwable) {
        // A failure is treated as an empty result, so the unread request still runs and the
        // refresh still completes.
        finishedLoading(DataUtils.emptyNotifications(), NotificationReadType.READ);
      }
    });
  }

  /**
   * Runs twice per refresh, first for READ and then for UNREAD, and it starts the UNREAD request
   * itself. When both responses are empty the adapter is never cleared, so the old rows stay.
   */
  private void finishedLoading(List<Notification> input, NotificationReadType type) {
    Log.v(TAG, "Loaded Notifications of type: " + type.name() + " is " + input.size());

    List<NotificationItem> items = new ArrayList<NotificationItem>(input.size());
    for (Notification notification : input) {
      items.add(new NotificationItem().setNotification(notification).setType(type));
    }
    if (items.size() > 0 && !isListCleared) {
      arrayAdapter.clear();
      isListCleared = true;
    }

    switch (type) {
      case READ: {
        isRefreshingOldObjects = false;
        if (items.size() > 0) {
          // The section row has no type and no notification; the comparator places it between the
          // unread and read groups.
          items.add(new NotificationItem().setSection(true));
        }

        HttpClient.shared().getNotifications(limit, NotificationReadType.UNREAD, new ResponseHandler<List<Notification>>() {
          @Override
          public void onSuccess(List<Notification> response) {
            finishedLoading(response, NotificationReadType.UNREAD);
          }

          @Override
          public void onFailure(Throwable throwable) {
            finishedLoading(DataUtils.emptyNotifications(), NotificationReadType.UNREAD);
          }
        });
      }
      break;
      case UNREAD: {
        isRefreshingNewObjects = false;
        // The badge is set to the number of unread items that were loaded, so it is capped by
        // limit.
        BroadcastUtils.badgeUpdate(getActivity(), items.size());
        if (items.size() > 0) {
          shouldReloadData = true;
        }
      }
      break;
    }

    // Items are added only while a load is in progress, and the whole adapter is sorted again
    // after each group.
    if (isLoadingData) {
      arrayAdapter.addAll(items);
      // Unread sorts before read, and within a group newer dates come first; the section row sorts
      // after any unread item and before any read one. For example, a mix ends up as unread rows
      // by date, then the section, then read rows by date.
      arrayAdapter.sort(new Comparator<NotificationItem>() {
        @Override
        public int compare(NotificationItem lhs, NotificationItem rhs) {
          if (lhs.getType() != null && rhs.getType() != null) {
            if (lhs.getType() == NotificationReadType.UNREAD && rhs.getType() == NotificationReadType.READ) {
              return -1;
            } else if (rhs.getType() == NotificationReadType.UNREAD && lhs.getType() == NotificationReadType.READ) {
              return 1;
            } else {
              return rhs.getNotification().getDate().compareTo(lhs.getNotification().getDate());
            }
          }

          if (lhs.isSection() && rhs.getType() != null) {
            return (rhs.getType() == NotificationReadType.UNREAD) ? 1 : -1;
          }
          if (rhs.isSection() && lhs.getType() != null) {
            return (lhs.getType() == NotificationReadType.UNREAD) ? -1 : 1;
          }

          return 0;
        }
      });
    }

    if (!isRefreshingOldObjects && !isRefreshingNewObjects) {
      Log.v(TAG, "Refreshing complete");
      list.onRefreshComplete();

      // Both flags are reset only here, so a failed step that never reaches this point leaves
      // isLoadingData true and blocks later refreshes.
      isLoadingData = false;
      isListCleared = false;
    }
  }

  /**
   * Either a section marker with section set and no notification or type, or a notification tagged
   * with the group it was loaded in.
   */
  static class NotificationItem {
    private Notification notification;
    private NotificationReadType type;
    private boolean section = false;

    public Notification getNotification() {
      return notification;
    }

    public boolean isSection() {
      return section;
    }

    public NotificationItem setSection(boolean section) {
      this.section = section;
      return this;
    }

    public NotificationItem setNotification(Notification notification) {
      this.notification = notification;
      return this;
    }

    public NotificationReadType getType() {
      return type;
    }

    public NotificationItem setType(NotificationReadType type) {
      this.type = type;
      return this;
    }
  }

  static class CellViewHolder {
    private View lotteryIndicator;
    private ImageView avatar;
    private TextView textLabel;
    private ImageView image;

    public CellViewHolder(View view) {
      lotteryIndicator = view.findViewById(R.id.lottery_indicator);

      avatar = (ImageView) view.findViewById(R.id.avatar);
      textLabel = (TextView) view.findViewById(R.id.text);
      image = (ImageView) view.findViewById(R.id.image);
    }
  }

  private class NotificationArrayAdapter extends ArrayAdapter<NotificationItem> {
    public NotificationArrayAdapter(Context context, int resource) {
      super(context, resource);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      CellViewHolder holder;

      // Section rows are inflated without a tag, so a recycled section view fails this check and a
      // new cell is inflated in its place.
      if (v == null || v.getTag() == null) {
        v = inflater.inflate(R.layout.notification_cell, parent, false);
        holder = new CellViewHolder(v);
        v.setTag(holder);
      } else {
        holder = (CellViewHolder) v.getTag();
      }
      // Clears the image, avatar, text and lottery marker left over from a recycled cell before
      // this item's values are applied.
      prepareForReuse(holder);

      final NotificationItem item = getItem(position);

      if (!item.isSection()) {
        final Notification notification = item.getNotification();

        holder.lotteryIndicator.setVisibility((notification.isLottery()) ? View.VISIBLE : View.GONE);

        ViewUtils.setAvatarForUser(holder.avatar, notification.getAuthor(), getResources());

        // The thumbnail view stays GONE from prepareForReuse unless the notification has an image.
        if (notification.getImage() != null) {
          holder.image.setVisibility(View.VISIBLE);
          ImageLoader.getInstance().displayImage(notification.getImage().getThumb(), holder.image);
        }

        holder.textLabel.setText(notification.getFormattedText(getResources()));

        holder.avatar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UserProfileFragment profileFragment = UserProfileFragment.Builder().setUser(notification.getAuthor());
            getMainActivity().pushFragment(profileFragment);
            getMainActivity().closeSlidingPanels();
          }
        });

      } else {
        // Section rows use a new inflated view each time and are never recycled as cells, because
        // this view gets no holder tag.
        v = inflater.inflate(R.layout.notification_section, null);
      }

      return v;
    }

    private void prepareForReuse(CellViewHolder holder) {
      holder.avatar.setImageDrawable(null);
      holder.image.setImageDrawable(null);
      holder.image.setVisibility(View.GONE);
      holder.textLabel.setText(null);
      holder.lotteryIndicator.setVisibility(View.GONE);
    }
  }
}
