/*
 * Loads the document feed for one realm: the realm the user picked through
 * GetLocationForFeedFragment, else one resolved from the device location, else the realm stored in
 * preferences. loadData asks the main activity for a location update and arms a 5-second timeout.
 * Whichever comes first, onLocationChanged or the timeout, loads the feed and cancels the other. A
 * dropdown added to the navigation bar toggles a filter panel whose three options set the sort
 * type and reload. When Advantage ads are enabled, a sticky ad is attached to the container and,
 * while it shows, takes the place of the participate button.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.ENUM;
import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.gui.components.NavigationBar;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

/**
 * This Feed Fragment is responsible for loading the feed of your current region.
 */
public class LocationFeedFragment extends FeedFragment implements LocationListener {

    private static final String TAG = LocationFeedFragment.class.getSimpleName();

    /**
     * Starts as DATE, matching the title the constructor sets; the filter options change it and
     * refreshData reloads with it.
     */
    private SortType sortType = SortType.DATE;

    private LocationFeedFragment.ViewHolder holder;
    /**
     * Set with requestedLocationUpdates when a load waits for a location; the realm lookup in
     * onLocationChanged clears it once it has reloaded the feed.
     */
    private boolean reloadListOnLocationChange = false;
    /**
     * True while this fragment waits for a location update; onLocationChanged clears it, so only
     * the first update after a request is handled, and the timeout and onDestroy check it.
     */
    private boolean requestedLocationUpdates = false;
    /**
     * Handler and runnable of the pending location timeout, kept so a location arrival, a later
     * load or onDestroy can remove it.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private ImageView dropdownView;
    private View filterView;
    /**
     * Fallback realm, first read from preferences and replaced by the realm resolved from a
     * received location.
     */
    private Realm currentRealm;
    /**
     * Realm the user picked; null means the feed follows the device location or currentRealm.
     */
    private Realm providedRealm;

    /**
     * Created by configureAdvantage when null, then closed and cleared in onPause, so the next
     * load after a resume builds a new one.
     */
    private AdvantageUtils.AdvancedAdvantage stickyAd;

    public LocationFeedFragment() {
        super.navigationTitle = R.string.feed_nearme_date;
        // onCreateView calls getName on this realm when none was picked, so the stored realm is
        // expected to be non-null.
        currentRealm = Preferences.me().getRealm();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is built and assigned to the inherited headerView field before
        // super.onCreateView runs below.
        headerView = inflater.inflate(R.layout.location_header, null);
        holder = new LocationFeedFragment.ViewHolder(headerView);
        holder.localizationLabel.setText(providedRealm != null ? providedRealm.getName() : currentRealm.getName());

        holder.localizeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picking a realm stores it and reloads with it; choosing "my location" clears it,
                // so the next loadData takes the location path again.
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

        // The returned root is cast to ViewGroup below when the filter panel is added to it.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        final NavigationBar bar = getMainActivity().getNavigationBar();

        dropdownView = new ImageView(getActivity());
        dropdownView.setImageResource(R.drawable.feed_icon_dropdown);
        dropdownView.setAdjustViewBounds(true);
        dropdownView.setClickable(true);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, 0, 0, ViewUtils.dpInPx(5, getResources()));

        dropdownView.setLayoutParams(lp);

        // Posted so the enlarged touch area is computed once the view is laid out; each dp amount
        // is converted to pixels for the screen density.
        dropdownView.post(ViewUtils.getTouchDelegateAction(dropdownView, ViewUtils.dpInPx(30, getResources()), ViewUtils.dpInPx(5, getResources()), ViewUtils.dpInPx(100, getResources()), ViewUtils.dpInPx(100, getResources())));

        dropdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterView.getVisibility() == View.VISIBLE) {
                    filterView.setVisibility(View.GONE);
                } else {
                    filterView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The dropdown lives in the shared navigation bar, so onResume shows it and onPause hides
        // it, keeping it off other screens.
        bar.addView(dropdownView);

        // Add filter header view
        filterView = inflater.inflate(R.layout.filter_frame, null);
        RelativeLayout.LayoutParams filterLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((ViewGroup) v).addView(filterView, filterLp);

        // Each option sets the sort type, highlights itself, reloads, updates both the bar title
        // and navigationTitle so the title stays after navigation, then hides the panel.
        final FilterViewHolder holder = new FilterViewHolder(filterView);
        holder.dateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = SortType.DATE;
                holder.displayActivatedFilter(holder.dateLabel, holder.dateIndicator, holder.dateView, getResources());
                refreshData();
                bar.setBarTitle(R.string.feed_nearme_date);
                navigationTitle = R.string.feed_nearme_date;
                filterView.setVisibility(View.GONE);

            }
        });

        holder.popularLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = SortType.POPULAR;
                holder.displayActivatedFilter(holder.popularLabel, holder.popularIndicator, holder.popularView, getResources());
                refreshData();
                bar.setBarTitle(R.string.feed_nearme_popular);
                navigationTitle = R.string.feed_nearme_popular;
                filterView.setVisibility(View.GONE);
            }
        });

        holder.commentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = SortType.COMMENTS;
                holder.displayActivatedFilter(holder.commentLabel, holder.commentIndicator, holder.commentView, getResources());
                refreshData();
                bar.setBarTitle(R.string.feed_nearme_comments);
                navigationTitle = R.string.feed_nearme_comments;
                filterView.setVisibility(View.GONE);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        dropdownView.setVisibility(View.VISIBLE);
        Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
        Tracking.shared().gaTrackView(R.string.tracking_feed_nearme);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (dropdownView != null)
            dropdownView.setVisibility(View.GONE);

        // Location updates are removed on every pause, whether or not a request is pending.
        getMainActivity().removeLocationUpdates(this);

        if (stickyAd != null) {
            // Closing and clearing the sticky ad lets configureAdvantage attach a fresh one on the
            // next load.
            AdvantageUtils.tryToCloseAndHideAd(stickyAd);
            stickyAd = null;
        }

    }

    @Override
    public void onDestroy() {
        // Remove a pending timeout so it cannot run and load after the fragment is destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        if (requestedLocationUpdates) {
            getMainActivity().removeLocationUpdates(this);
        }

        super.onDestroy();
    }

    @Override
    protected void loadData() {
        super.prepareLoadData();

        // configureAdvantage looks up the container through getView, so loadData must run after
        // the view exists.
        configureAdvantage();

        super.loadData();

        if (getActivity() == null)
            return;

        // With location available and no picked realm, request one update; if the request is
        // refused, load currentRealm at once. A picked realm always wins over both location and
        // currentRealm.
        if (getMainActivity().isLocationAvailable() && providedRealm == null) {
            if (getMainActivity().requestLocationUpdate(this)) {
                reloadListOnLocationChange = true;
                requestedLocationUpdates = true;
                // An earlier load's timeout is dropped, so only the newest one can fire.
                if (mHandler != null && mRunnable != null) mHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Fires only if no location arrived in time: stops listening and loads
                        // with currentRealm, the stored or last resolved realm.
                        if (requestedLocationUpdates)  {
                            getMainActivity().removeLocationUpdates(LocationFeedFragment.this);
                            loadFeedForRealm(currentRealm);
                        }
                    }
                };
                mHandler = new Handler();
                // 5000 ms: the feed waits at most 5 seconds for a location before falling back.
                mHandler.postDelayed(mRunnable, 5000);

            } else loadFeedForRealm(currentRealm);
        } else loadFeedForRealm(providedRealm != null ? providedRealm : currentRealm);
    }

    /**
     * Runs only when Advantage ads are enabled and no sticky ad exists. The realm used for
     * targeting is the picked one, else currentRealm. The inherited first and second ads are
     * created only once, while the sticky ad is rebuilt after each pause.
     */
    private void configureAdvantage() {
        if (Definitions.advertisment().isUsingAdvantage()) {
            if (stickyAd == null) {
                Realm rlm;
                if (providedRealm != null) {
                    rlm = providedRealm;
                } else {
                    rlm = currentRealm;
                }

                if (firstAd == null) {
                    firstAd = AdvantageUtils.getFirstAdForLocationFeed(rlm, getActivity());
                }

                if (secondAd == null) {
                    secondAd = AdvantageUtils.getSecondAdForLocationFeed(rlm, getActivity());
                }

                if (stickyAd == null) {
                    stickyAd = AdvantageUtils.getStickyAdForLocationFeed(rlm, getActivity());
                    // Hidden until adLoaded reports a load without error, then made visible.
                    stickyAd.setVisibility(View.GONE);
                    stickyAd.setEventHandler(new EventHandler() {

                        @Override
                        public void adLoaded(ENUM.LOADING_STATUS loadingStatus) {
                            if (loadingStatus == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
                                stickyAd.setVisibility(View.VISIBLE);
                                // The participate button is managed only when
                                // hideParticipateButton is false: hidden while the ad shows, shown
                                // again on error or close.
                                if (!hideParticipateButton)
                                    participateButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void adError(String s) {
                            Log.e(TAG, "An Error occured while loading StickyAd in LocationFeed: " + s);
                            stickyAd.closeCurrentAd();
                            if (!hideParticipateButton)
                                participateButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void adClosed() {
                            if (!hideParticipateButton)
                                participateButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void adResized() {

                        }

                        @Override
                        public void adNotify(Object o) {

                        }

                        @Override
                        public void adExpanded() {

                        }

                    });
                    // The view is expected to contain a RelativeLayout with id container to hold
                    // the ad.
                    RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.container);
                    container.addView(stickyAd);
                    AdvantageUtils.tryToShowAd(stickyAd);
                }
            }
        }
    }

    /**
     * Load data for the specific realm
     */
    private void loadFeedForRealm(Realm realm) {
        // offset and limit come from the base feed fragment; a failure is turned into an empty
        // document list, so finishedLoading runs on both outcomes.
        HttpClient.shared().getLocationFeed(offset, limit, realm, sortType, new ResponseHandler<List<Document>>() {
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
        Log.v(TAG, "Location has changed");
        // Cancels the timeout, unregisters and clears the flag first, so later updates and the
        // timeout do nothing further.
        if (requestedLocationUpdates && getMainActivity() != null) {
            if (mHandler != null && mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            getMainActivity().removeLocationUpdates(this);
            requestedLocationUpdates = false;
            if (location != null) {
                // Load updated location
                HttpClient.shared().getRealmForLocation(location.getLatitude(), location.getLongitude(), new ResponseHandler<Realm>() {

                    @Override
                    public void onSuccess(Realm response) {
                        // If the response was not null then update the UI
                        if (response != null) {
                            holder.localizationLabel.setText(response.getName());
                            currentRealm = response;
                        }

                        // If the reload flag was set, reload the feed and clear the reload flag
                        if (reloadListOnLocationChange) {
                            reloadListOnLocationChange = false;
                            loadFeedForRealm(currentRealm);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Load the feed for the current realm
                        loadFeedForRealm(currentRealm);
                    }
                });
            } else {
                // A null location falls back to the last known realm.
                loadFeedForRealm(currentRealm);
            }
        }
    }

    /**
     * Header views: the button that opens the realm picker and the label showing the active
     * realm's name.
     */
    private static class ViewHolder {
        private View localizeMe;
        private TextView localizationLabel;

        public ViewHolder(View v) {
            this.localizeMe = v.findViewById(R.id.localize_me);
            this.localizationLabel = (TextView) v.findViewById(R.id.localization);
        }
    }

    /**
     * Views of the three sort options, each with a label, an indicator and a check image.
     */
    private static class FilterViewHolder {
        private TextView dateLabel;
        private TextView popularLabel;
        private TextView commentLabel;

        private View dateIndicator;
        private View popularIndicator;
        private View commentIndicator;

        private ImageView dateView;
        private ImageView popularView;
        private ImageView commentView;


        public FilterViewHolder(View v) {
            this.dateLabel = (TextView) v.findViewById(R.id.date);
            this.popularLabel = (TextView) v.findViewById(R.id.popular);
            this.commentLabel = (TextView) v.findViewById(R.id.comment);
            this.dateIndicator = v.findViewById(R.id.date_indicator);
            this.popularIndicator = v.findViewById(R.id.popular_indicator);
            this.commentIndicator = v.findViewById(R.id.comment_indicator);
            this.dateView = (ImageView) v.findViewById(R.id.date_check);
            this.popularView = (ImageView) v.findViewById(R.id.popular_check);
            this.commentView = (ImageView) v.findViewById(R.id.comment_check);
        }

        /**
         * Resets all three options to white backgrounds with hidden indicators and checks, then
         * marks only the passed trio. For example, a DATE tap greys dateLabel and shows
         * dateIndicator and dateView. Callers must pass the label, indicator and check of the same
         * option.
         */
        public void displayActivatedFilter(View filter, View indicator, View checkView, Resources resources) {
            this.dateLabel.setBackgroundColor(Color.WHITE);
            this.popularLabel.setBackgroundColor(Color.WHITE);
            this.commentLabel.setBackgroundColor(Color.WHITE);
            filter.setBackgroundColor(resources.getColor(R.color.background_lightgrey));
            this.dateIndicator.setVisibility(View.GONE);
            this.popularIndicator.setVisibility(View.GONE);
            this.commentIndicator.setVisibility(View.GONE);
            indicator.setVisibility(View.VISIBLE);
            this.dateView.setVisibility(View.GONE);
            this.popularView.setVisibility(View.GONE);
            this.commentView.setVisibility(View.GONE);
            checkView.setVisibility(View.VISIBLE);
        }
    }

}
