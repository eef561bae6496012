/*
 * Side menu that switches the main screen between the personal feed, the location feed, the
 * lottery feed and the own user profile, and also opens content creation or a modal intro tour.
 * mSelected holds the chosen entry as 0 (profile), 1 (my site), 2 (location) or 3 (lottery). The
 * click handlers update it together with the highlight through setButtonBackground. It is saved in
 * the instance state and read back in onCreateView before the highlight is first drawn. A receiver
 * registered in onCreateView and removed in onDestroy marks the location entry when the broadcast
 * for displaying the location feed arrives.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.IntroActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.MenuButton;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.LotteryFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.MySiteFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

public class MenuFragment extends PulsschlagFragment {
    private static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Index of the location feed entry in mSelected; the other entries use the bare literals 0, 1
     * and 3.
     */
    public static final int LOCATION_BUTTON = 2;


    private ImageView mAvatar;
    private TextView mUserLabel;
    private MenuButton mMySiteButton;
    private MenuButton mNearMeButton;
    private MenuButton mLotteryButton;
    private MenuButton mCreateContentButton;
    private MenuButton tourButton;

    /**
     * Kept so onDestroy can unregister it; while it is non-null, onCreateView does not register a
     * second one.
     */
    private BroadcastReceiver displayLocationFeedReceiver;

    // Menupunkt, der direkt nach dem start der Anwendung gewählt wird.
    private int mSelected = 1;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved selection overrides whatever setSelected set before the view was created; with
        // no saved key the current value stays.
        if(savedInstanceState != null && savedInstanceState.containsKey(Defaults.BUNDLE_SELECTED_MENU_ITEM)) {
            mSelected = savedInstanceState.getInt(Defaults.BUNDLE_SELECTED_MENU_ITEM, 1);
        }

        View view = inflater.inflate(R.layout.menu_frame, null);

        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mUserLabel = (TextView) view.findViewById(R.id.user);
        mMySiteButton = (MenuButton) view.findViewById(R.id.menu_button_mysite);
        mNearMeButton = (MenuButton) view.findViewById(R.id.menu_button_nearme);
        mLotteryButton = (MenuButton) view.findViewById(R.id.menu_button_lottery);
        mCreateContentButton = (MenuButton) view.findViewById(R.id.menu_button_createcontent);
        tourButton = (MenuButton) view.findViewById(R.id.menu_button_tour);

        // Neue Tour verfügbar? Dann macht es Sinn den Button anzuzeigen.
        if(Definitions.config().isIntroAvailable()) {
            tourButton.setVisibility(View.VISIBLE);
        }

        // Values outside 0 to 3 match no case, so no background is reset and nothing is
        // highlighted; 0 clears every highlight because the profile has no menu button.
        switch (mSelected) {
            case 0: setButtonBackground(null); break;
            case 1: setButtonBackground(mMySiteButton); break;
            case LOCATION_BUTTON: setButtonBackground(mNearMeButton); break;
            case 3: setButtonBackground(mLotteryButton); break;
        }

        mMySiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMySiteButton(view);
            }
        });
        mNearMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNearMeButton(view);
            }
        });
        mLotteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLotteryButton(view);
            }
        });
        mCreateContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateContentButton(view);
            }
        });

        // Tour neu ( modal starten )
        tourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), IntroActivity.class);
                intent.putExtra("modal", true);
                getActivity().startActivity(intent);
            }
        });

        // The navigation bar acts as button in this very fragment to display the users profile.
        view.findViewById(R.id.menu_navigationbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigationBar(view);
            }
        });

        ViewUtils.setAvatarForUser(mAvatar, Preferences.me(), getResources());
        mUserLabel.setText(Preferences.me().getName());

        if(displayLocationFeedReceiver == null) {
            displayLocationFeedReceiver = BroadcastUtils.registerForDisplayingLocationFeed(getActivity(), new BroadcastUtils.DisplayLocationFeedHandler() {
                @Override
                public void run() {
                    // The broadcast can arrive after the fragment is detached; isAdded keeps
                    // setButtonBackground from calling getResources then, which needs an attached
                    // activity.
                    if(isAdded()) {
                        // Only the highlight and index change here; this handler does not swap the
                        // shown feed.
                        mSelected = LOCATION_BUTTON;
                        setButtonBackground(mNearMeButton);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the one registration made in onCreateView, so the receiver does not outlive
        // the fragment.
        BroadcastUtils.unregisterReceiver(getActivity(), displayLocationFeedReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Read back in onCreateView under the same key, so the highlighted entry survives
        // recreation.
        outBundle.putInt(Defaults.BUNDLE_SELECTED_MENU_ITEM, mSelected);

        super.onSaveInstanceState(outBundle);
    }

    /**
     * Makes two tracking calls, one with a fixed path string and one with the menu tracking string
     * resource; nothing in this class calls it, so the caller decides when the menu counts as
     * displayed.
     */
    public void onDisplay() {
        Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
        Tracking.shared().gaTrackView(R.string.tracking_menu);
    }

    private void onMySiteButton(View view) {
        setButtonBackground(view);
        mSelected = 1;

        // Each tap builds a new feed fragment, makes it the root, then closes the sliding panels
        // through the chained return value.
        getMainActivity().setNewRootFragment(new MySiteFeedFragment()).closeSlidingPanels();
    }

    private void onNearMeButton(View view) {
        setButtonBackground(view);
        mSelected = LOCATION_BUTTON;

        getMainActivity().setNewRootFragment(new LocationFeedFragment()).closeSlidingPanels();
    }

    private void onLotteryButton(View view) {
        setButtonBackground(view);
        mSelected = 3;

        getMainActivity().setNewRootFragment(new LotteryFeedFragment()).closeSlidingPanels();
    }

    private void onCreateContentButton(View view) {
        Intent intent = new Intent(getActivity(), ContentActivity.class);
        // Started from the activity rather than the fragment, so the result reaches the activity's
        // onActivityResult under REQUEST_CODE_CONTENT; mSelected and the highlight stay unchanged.
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_CONTENT);
        getMainActivity().closeSlidingPanels();
    }

    private void onNavigationBar(View view) {
        mSelected = 0;
        setButtonBackground(null);

        User user = Preferences.me();
        UserProfileFragment profileFragment = new UserProfileFragment();
        // addObjectToCache stores the current user under its id and returns the Bundle used as the
        // profile fragment's arguments.
        profileFragment.setArguments(CacheUtils.addObjectToCache(user.getId(), user));

        getMainActivity().setNewRootFragment(profileFragment, true).closeSlidingPanels();
    }


    /**
     * Resets all four buttons to white, including create content, which is never highlighted, then
     * colors v with menu_highlighted; with null every button stays white.
     */
    private void setButtonBackground(View v) {
        mMySiteButton.setBackgroundColor(Color.WHITE);
        mNearMeButton.setBackgroundColor(Color.WHITE);
        mLotteryButton.setBackgroundColor(Color.WHITE);
        mCreateContentButton.setBackgroundColor(Color.WHITE);

        if(v != null) {
            v.setBackgroundColor(getResources().getColor(R.color.menu_highlighted));
        }
    }

    /**
     * Chainable setter for the first highlighted entry; it only takes effect when onCreateView
     * later reads mSelected, since it does not redraw the highlight itself.
     */
    public MenuFragment setSelected(int selected) {
        mSelected = selected;
        return this;
    }

}
