/*
 * Shows a paged feed of lottery documents for one realm, with a header that names the realm and a
 * button that opens a realm picker. The realm comes from one of three sources. A realm picked by
 * hand wins. Otherwise a location fix resolved by the server is used, and failing that, the realm
 * read from Preferences when the fragment was constructed. loadData either fetches the feed at
 * once or first asks the main activity for a location update; onLocationChanged or a 5-second
 * timeout then calls loadFeedForRealm. The listener, the timeout and onDestroy share
 * requestedLocationUpdates to decide whether location updates are still registered.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.DataUtils;

import java.util.List;

public class LotteryFeedFragment extends FeedFragment implements LocationListener {

  private static final String TAG = LotteryFeedFragment.class.getSimpleName();

  private static class ViewHolder {

    private View localizeMe;
    private TextView localizationLabel;

    public ViewHolder(View v) {
      localizeMe = v.findViewById(R.id.localize_me);
      localizationLabel = (TextView) v.findViewById(R.id.localization);
    }
  }

  private ViewHolder holder;

  private Handler mHandler;
  private Runnable mRunnable;
  /**
   * Realm chosen in GetLocationForFeedFragment; null means the feed follows the device location or
   * currentRealm.
   */
  private Realm providedRealm;
  /**
   * Set with each location request; the realm-lookup success path reloads the feed only while it
   * is set, and clears it.
   */
  private boolean reloadListOnLocationChange = false;

  /**
   * True from a successful requestLocationUpdate until onLocationChanged handles a fix; checked by
   * the timeout and onDestroy before touching location updates.
   */
  private boolean requestedLocationUpdates = false;
  /**
   * Fallback realm, seeded from Preferences and replaced when a location fix resolves to a
   * non-null realm.
   */
  private Realm currentRealm;

  public LotteryFeedFragment() {
    navigationTitle = R.string.feed_lottery_title;
    hideParticipateButton = true;
    currentRealm = Preferences.me().getRealm();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    headerView = inflater.inflate(R.layout.location_header, null);

    holder = new ViewHolder(headerView);

    // The label shows the picked realm if there is one, else the fallback realm.
    holder.localizationLabel.setText(providedRealm != null ? providedRealm.getName() : currentRealm.getName());

    holder.localizeMe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Picking a realm stores and shows it before refreshing. "Use my location" clears the
        // pick, so the next load goes down the location branch again.
        GetLocationForFeedFragment fragment = GetLocationForFeedFragment.Builder().setCallback(new GetLocationForFeedFragment.Callback() {
          @Override
          public void onRealmSelected(Realm realm) {
            providedRealm = realm;
            holder.localizationLabel.setText(realm.getName());
            refreshData();
          }

          @Override
          public void onUseMyLocation() {
            providedRealm = null;
            refreshData();
          }
        });
        getMainActivity().pushFragment(fragment);
      }
    });
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    Tracking.shared().trackingWithCp("UnterhaltungGames/Games/Gewinnspiele");
    Tracking.shared().gaTrackView(R.string.tracking_feed_lottery);
    super.onResume();
  }

  @Override
  public void onDestroy() {
    if (requestedLocationUpdates) {
      // Unregisters only while a request is still marked open.
      getMainActivity().removeLocationUpdates(this);
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels a pending location timeout so it cannot load the feed while the fragment is paused.
    if (mHandler != null && mRunnable != null) {
      mHandler.removeCallbacks(mRunnable);
    }
  }

  @Override
  protected void loadData() {
    super.prepareLoadData();
    if (Definitions.advertisment().isUsingAdvantage()) {
      // This local shadows the field and only selects the realm used to target ads. Because of the
      // null checks, ads are built once and are not retargeted when the realm later changes.
      Realm providedRealm;
      if (this.providedRealm != null) {
        providedRealm = this.providedRealm;
      } else {
        providedRealm = currentRealm;
      }
      if (firstAd == null) firstAd = AdvantageUtils.getFirstAdForLotteryFeed(providedRealm, getActivity());
      if (secondAd == null) secondAd = AdvantageUtils.getSecondAdForLotteryFeed(providedRealm, getActivity());
    }
    super.loadData();

    // With no activity attached, nothing is loaded.
    if (getActivity() != null) {
      // Cases: realm picked, or location unavailable, goes to the last branch. Location available
      // but the request refused loads currentRealm. Otherwise the fix or the timeout triggers the
      // load.
      if (getMainActivity().isLocationAvailable() && providedRealm == null) {
        if (getMainActivity().requestLocationUpdate(this)) {
          reloadListOnLocationChange = true;
          requestedLocationUpdates = true;
          // Timeout for the location request: if no fix has arrived within 5000 ms (5 s), stop
          // listening and load the feed for the realm already known, so the list is not left
          // waiting for a fix. An earlier load's timeout is dropped, so only the newest one can fire.
          if (mHandler != null && mRunnable != null) mHandler.removeCallbacks(mRunnable);
          mRunnable = new Runnable() {
            @Override
            public void run() {
              // Acts only if the request is still marked open.
              if (LotteryFeedFragment.this.requestedLocationUpdates) {
                LotteryFeedFragment.this.getMainActivity().removeLocationUpdates(LotteryFeedFragment.this);
                loadFeedForRealm(currentRealm);
              }
            }
          };
          // A new Handler is bound to the looper of the thread running loadData.
          mHandler = new Handler();
          mHandler.postDelayed(mRunnable, 5000);
        } else {
          loadFeedForRealm(currentRealm);
        }
      } else {
        loadFeedForRealm(providedRealm != null ? providedRealm : currentRealm);
      }
    }
  }

  private void loadFeedForRealm(Realm realm) {
    // offset and limit from FeedFragment page the request. Both outcomes reach finishedLoading, so
    // loading always ends, with an empty list on failure.
    HttpClient.shared().getLotteryFeed(offset, limit, realm, new ResponseHandler<List<Document>>() {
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

  @Override
  public void onLocationChanged(Location location) {
    // Handles only the first fix per request: the timeout is cancelled, updates are removed and
    // the flag is cleared, so later fixes are ignored.
    if (requestedLocationUpdates) {
      if (mHandler != null && mRunnable != null) {
        mHandler.removeCallbacks(mRunnable);
      }
      getMainActivity().removeLocationUpdates(this);
      requestedLocationUpdates = false;
      // A realm picked by hand meanwhile takes precedence over the fix.
      if (providedRealm != null) return;
      if (location != null) {
        // A null realm keeps the previous currentRealm and label. On failure, the feed loads for
        // currentRealm without a lookup result.
        HttpClient.shared().getRealmForLocation(location.getLatitude(), location.getLongitude(), new ResponseHandler<Realm>() {
          @Override
          public void onSuccess(Realm realm) {
            if (realm != null) {
              LotteryFeedFragment.this.holder.localizationLabel.setText(realm.getName());
              currentRealm = realm;
            }
            if (reloadListOnLocationChange) {
              reloadListOnLocationChange = false;
              loadFeedForRealm(currentRealm);
            }
          }

          @Override
          public void onFailure(Throwable throwable) {
            loadFeedForRealm(currentRealm);
          }
        });
      } else {
        // A null fix falls back to the realm already known.
        loadFeedForRealm(currentRealm);
      }
    }
  }
}
