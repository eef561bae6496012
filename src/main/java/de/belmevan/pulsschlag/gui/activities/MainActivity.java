package de.belmevan.pulsschlag.gui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.ENUM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.common.base.Strings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.NavigationBar;
import de.belmevan.pulsschlag.gui.fragments.MenuFragment;
import de.belmevan.pulsschlag.gui.fragments.NotificationFragment;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.dialog.EndOfLifeDialog;
import de.belmevan.pulsschlag.gui.fragments.feed.LocationFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.MySiteFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ServiceUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
                                                                    GooglePlayServicesClient.OnConnectionFailedListener,
                                                                    LocationListener
{
	public static final String BUNDLE_PRELOAD ="preload";
	public static final int REQUEST_CODE_CONTENT = 1003;
	private static final String TAG = MainActivity.class.getSimpleName();

	private boolean comebackWithResultType = false;
	private ResultType resultType = ResultType.NONE;
	private Intent resultIntent = null;

	private AdvantageUtils.AdvancedAdvantage advantageInterstitial;
	private AdvantageUtils.AdvancedAdvantage advantagePreloadAd;

	private LocationClient locationClient;
	private SlidingMenu sm;

	private MenuFragment menuFragment;
	private NotificationFragment notificationFragment;

	private RelativeLayout containerLayout;
	private View overlayView;
	private int shortAnimationDuration;

	private boolean mIsSettingNewRootFragment = false;
	private boolean mIsPushingFragment = false;

	private NavigationBar navigationBar;

	private boolean firstStart = true;

	private BadgeUpdateHandler updateBadgeHandler;

	private BroadcastReceiver handlingNotificationsReceiver;
	private BroadcastReceiver displayDocumentReceiver;
	private BroadcastReceiver displayLocationFeedReceiver;
	private BroadcastReceiver displayUserProfileReceiver;
	private BroadcastReceiver logoutUserReceiver;
	private BroadcastReceiver badgeUpdateReceiver;

	private int countForDisplayingInterstitial = 0;

	private boolean mIsRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBehindContentView(R.layout.slidingmenu_menu_frame);

		// Fresh start: the menu fragments are created here. After a restore, the fragment manager
		// has already recreated them and they are looked up by container id.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();

			menuFragment = new MenuFragment();
			notificationFragment = new NotificationFragment();

			t.replace(R.id.slidingmenu_menu_frame, menuFragment);
			t.replace(R.id.slidingmenu_notification_frame, notificationFragment);
			t.commit();
		} else {
			menuFragment = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_menu_frame);
			notificationFragment = (NotificationFragment) this.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_notification_frame);
		}
		this.getSupportFragmentManager().addOnBackStackChangedListener(getListener());

		if (sm == null) {
			sm = getSlidingMenu();

			// Config Main SlidingMenu
			sm.setMode(SlidingMenu.LEFT_RIGHT);
			sm.setFadeEnabled(false);
			sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
			// With TOUCHMODE_NONE above, the content cannot be swiped. The menus open only through
			// the navigation bar buttons.
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

			// Config Secondary SlidingMenu
			sm.setSecondaryMenu(R.layout.slidingmenu_notification_frame);
			// The behind offset equals the bar height, so a strip that wide of the content stays
			// visible while a menu is open.
			sm.setBehindOffset(ViewUtils.barHeightInPx(this.getResources()));

			// Config Listeners
			sm.setOnCloseListener(getSmClosedListener());
			sm.setOnOpenListener(getSmOpenedListener(false));
			sm.setSecondaryOnOpenListner(getSmOpenedListener(true));
		}

		// view used to create overlay effect when menu is displayed
		if (overlayView == null) {
			overlayView = new View(this);
			overlayView.setBackgroundColor(this.getResources().getColor(R.color.transparent_white));
			RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			                                                                        RelativeLayout.LayoutParams.MATCH_PARENT);
			overlayView.setLayoutParams(overlayLp);
			// The overlay starts fully transparent. It is added to the container only while a menu
			// is open.
			overlayView.setAlpha(0);
		}

		if (containerLayout == null) {
			containerLayout = new RelativeLayout(this);
			containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		if (navigationBar == null) {
			navigationBar = new NavigationBar(this);
			NavigationBar.NavigationBarListener nbl = new NavigationBar.NavigationBarListener() {

				/**
				 * Opens the menu
				 */
				@Override
				public void onMenuButton(NavigationBar navigationBar) {
					KeyboardUtils.hideKeyboard(MainActivity.this);
					MainActivity.this.getSlidingMenu().showMenu();
				}

				/**
				 * Pops the current fragment
				 */
				@Override
				public void onBackButton(NavigationBar navigationBar) {
					KeyboardUtils.hideKeyboard(MainActivity.this);
					MainActivity.this.popFragment();
				}

				/**
				 * Opens the notifications menu
				 */
				@Override
				public void onNotificationButton(NavigationBar navigationBar) {
					KeyboardUtils.hideKeyboard(MainActivity.this);
					MainActivity.this.getSlidingMenu().showSecondaryMenu();
				}
			};

			navigationBar.setNavigationBarListener(nbl);
			((RelativeLayout.LayoutParams) navigationBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);

			containerLayout.addView(navigationBar);

			RelativeLayout contentFrame = (RelativeLayout) getLayoutInflater().inflate(R.layout.slidingmenu_content_frame, null);

			RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			                                                                        RelativeLayout.LayoutParams.MATCH_PARENT);
			// The content frame sits below the navigation bar and fills the rest of the container.
			contentLp.addRule(RelativeLayout.BELOW, navigationBar.getId());
			contentLp.addRule(RelativeLayout.ALIGN_BOTTOM, containerLayout.getId());
			contentFrame.setLayoutParams(contentLp);
			containerLayout.addView(contentFrame);

		}
		setContentView(containerLayout);

		shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		/*
		 * LocationClient gets initialized here and connected in the onStart() method of MainActivity
		 */
		if (locationClient == null) {
			locationClient = new LocationClient(this, this, this);
		}
		/*
		 * We register for Broadcasts to handle events thrown by other activities.
		 * This receivers are unregistered through onDestroy().
		 */
		registerBroadcastReceivers();
		// On a fresh start the root feed depends on the follow count. With 0 follows the location
		// feed is shown, otherwise the user's site feed.
		if (savedInstanceState == null) {
			if (Preferences.me().getFollows() == 0) {
				menuFragment.setSelected(MenuFragment.LOCATION_BUTTON);
				setNewRootFragment(new LocationFeedFragment());
			} else {
				setNewRootFragment(new MySiteFeedFragment());
			}
		} else {
			// After a restore, the navigation bar and fragment visibility are rebuilt from the
			// restored back stack.
			checkBackStackCount();
			updateVisibilityOfFragments();
			updateNavigationTitle(getActiveFragment());
		}

		// show badge and update it if we went through a notification (which was handled inside this activity)
		if (getIntent() != null && getIntent().getBooleanExtra(Defaults.BUNDLE_IS_NOTIFICATION, false)) {
			int badge = getIntent().getIntExtra(Defaults.BUNDLE_BADGE, 0);
			navigationBar.showBadge(badge);
			// After a rotation the fragment manager already shows what the notification opened.
			if (savedInstanceState == null) handleNotification(getIntent().getExtras());
		}


		// The preload ad is shown only when Advantage is in use and the starting intent carries
		// BUNDLE_PRELOAD set to true.
		if (Definitions.advertisment().isUsingAdvantage() && getIntent() != null && getIntent().getBooleanExtra(MainActivity.BUNDLE_PRELOAD, false)) {

			if (advantagePreloadAd == null) {
				advantagePreloadAd = AdvantageUtils.getPreloadAd(this);
			}

			// A view can only be added once it has no parent. Adding a view that already has a
			// parent throws.
			if (advantagePreloadAd.getParent() == null) {
				containerLayout.addView(advantagePreloadAd);
			}

			AdvantageUtils.resetAd(advantagePreloadAd);

			// The event handler is attached only once per ad instance. A reused instance keeps its
			// first handler.
			if (advantagePreloadAd.getEventHandler() == null) {
				advantagePreloadAd.setEventHandler(new EventHandler() {
					@Override
					public void adResized() { }

					@Override
					public void adNotify(Object arg0) { }

					@Override
					public void adLoaded(ENUM.LOADING_STATUS ls) {
						if (ls == ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR) {
							AdvantageUtils.displayInterstitial(advantagePreloadAd);
						} else {
							AdvantageUtils.tryToCloseAndHideInterstitial(advantagePreloadAd);
						}
					}

					@Override
					public void adExpanded() { }

					@Override
					public void adError(String error) {
						Log.e(TAG, "An Error occured while loading PreloadAd: " + error);
						advantagePreloadAd.closeCurrentAd();
					}

					@Override
					public void adClosed() { }
				});
			}
			AdvantageUtils.tryToShowInterstitial(advantagePreloadAd);

		}
		
		// surveys & feedback
		Tracking.shared().createSpringSurvey(this);
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;
		Log.i(TAG, "MainActivity onPause called");

		// Both ads are closed and their references dropped on pause. The next use builds them
		// again through AdvantageUtils.
		if (advantagePreloadAd != null) {
			AdvantageUtils.tryToCloseAndHideInterstitial(advantagePreloadAd);
			advantagePreloadAd = null;
		}

		if (advantageInterstitial != null) {
			AdvantageUtils.tryToCloseAndHideInterstitial(advantageInterstitial);
			advantageInterstitial = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mIsRunning = true;
		// The end-of-life dialog is shown again on every resume while the flag is set.
		if (Definitions.config().isEndOfLife()) {
			EndOfLifeDialog dialog = new EndOfLifeDialog();
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Connecting here pairs with the disconnect in onStop. onConnected then requests updates
		// with this activity as the listener.
		if (!locationClient.isConnected()) {
			locationClient.connect();
		}

		startUpdatingBadge();
	}

	@Override
	public void onStop() {
		// Disconnecting the client invalidates it.
		if (locationClient.isConnected()) {
			locationClient.disconnect();
		}

		stopUpdatingBadge();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		unregisterBroadcastReceivers();
		removeLocationUpdates(this);

		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CONTENT:
			/*
			 * All transactions that update the root fragment of the activity are not loaded
			 * immediately but till onPostResume
			 */
			switch (resultCode) {
			case RESULT_OK:
				comebackWithResultType = true;
				resultType = ResultType.CONTENT;
				break;
			default:
				break;
			}
			break;

		// A RESULT_OK for request code 1005 only reconnects the location client if it is not
		// connected.
		case ServiceUtils.REQUEST_CODE_GOOGLE_PLAY_ERROR:
			switch (resultCode) {
			case RESULT_OK:
				if (!locationClient.isConnected()) {
					locationClient.connect();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		ServiceUtils.shared(getApplicationContext()).checkForService(this);

		Log.v(TAG, "PostResumed: ->" + comebackWithResultType);
		// Results from onActivityResult and from the broadcast receivers are only recorded there
		// and applied here. A fragment commit made before the activity resumes can fail once state
		// has been saved, and pushFragment does nothing until onResume sets mIsRunning. All three
		// fields are reset afterwards, so each recorded result runs once.
		if (comebackWithResultType) {
			switch (resultType) {
			case PROFILE:
				if (getSlidingMenu().isMenuShowing() || getSlidingMenu().isSecondaryMenuShowing()) {
					getSlidingMenu().showContent(true);
				}
				UserProfileFragment fragment = new UserProfileFragment();
				fragment.setArguments(resultIntent.getExtras());
				pushFragment(fragment);
				break;
			case CONTENT:
				setNewRootFragment(new MySiteFeedFragment(), true);
				break;
			case LOCATION_FEED:
				setNewRootFragment(new LocationFeedFragment());
				break;
			case NOTIFICATION:
				handleNotification(resultIntent.getExtras());
				break;
			case DOCUMENT:
				handleDocumentLoad(resultIntent);
				break;
			default:
				break;
			}
            // reset results
            resultType = ResultType.NONE;
            resultIntent = null;
            comebackWithResultType = false;
		}
	}

	private void handleDocumentLoad(Intent intent) {
		final Document document = (Document) intent.getSerializableExtra("document");
		final ProgressDialog dialog = ProgressUtils.showDefaultDialog(this);
		HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {

			@Override
			public void onSuccess(Void response) {
				// Likes are loaded only when the count is between 1 and 4. For example, 3 likes
				// fetch users from offset 0 with count 3. With 0 or 5 and more likes, the details
				// are pushed without them.
				if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
					HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {

						@Override
						public void onSuccess(List<User> response) {
							ProgressUtils.hideDialog(dialog);
							document.addAndInitializeLikes(response, getResources());
							pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
						}

						@Override
						public void onFailure(Throwable throwable) {
							ProgressUtils.hideDialog(dialog);
							Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					ProgressUtils.hideDialog(dialog);
					pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				ProgressUtils.hideDialog(dialog);
				Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
			}
		});
	}

	public MainActivity pushFragment(PulsschlagFragment fragment) {
		if (!isFinishing()) {
			// When not resumed, the push is only logged and skipped. The method still returns
			// this, so a chained closeSlidingPanels still runs.
			if (!mIsRunning) {
				Crashlytics.log(Log.WARN, TAG, "Try to push fragment but Activity hasnt called onResume()");
			} else {

				/*
				 * Hide Keyboard
				 */
				KeyboardUtils.hideKeyboard(this);

				mIsPushingFragment = true;
				// The interstitial is tried on every fifth push. Pushes 1 to 4 raise the counter,
				// and the 5th makes it 5 (> 4), resets it to 0 and shows the ad. The counter only
				// counts while Advantage is not in use.
				countForDisplayingInterstitial++;
				if (Definitions.advertisment().isUsingAdvantage() && countForDisplayingInterstitial > 4) {
					Log.i(TAG, "Try to show Interstitial");
					countForDisplayingInterstitial = 0;

					if (advantageInterstitial == null) {
						advantageInterstitial = AdvantageUtils.getInterstitial(this);
					}

					if (advantageInterstitial.getParent() == null) {
						containerLayout.addView(advantageInterstitial);
					}

					AdvantageUtils.resetAd(advantageInterstitial);

					if (advantageInterstitial.getEventHandler() == null) {
						advantageInterstitial.setEventHandler(new EventHandler() {
							@Override
							public void adResized() { }

							@Override
							public void adNotify(Object arg0) { }

							@Override
							public void adLoaded(ENUM.LOADING_STATUS ls) {
								if (ENUM.LOADING_STATUS.LOAD_WITHOUT_ERROR == ls) {
									AdvantageUtils.displayInterstitial(advantageInterstitial);
								} else {
									AdvantageUtils.tryToCloseAndHideInterstitial(advantageInterstitial);
								}
							}

							@Override
							public void adExpanded() { }

							@Override
							public void adError(String error) {
								Log.e(TAG, "An Error occured while loading Interstitial: " + error);
								advantageInterstitial.closeCurrentAd();
							}

							@Override
							public void adClosed() { }
						});
					}

					AdvantageUtils.tryToShowInterstitial(advantageInterstitial);
				}

				FragmentManager fm = getSupportFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// The fragment tag and the back stack entry name must be the same string.
				// getActiveFragment, getPreviousFragment and updateVisibilityOfFragments find
				// fragments by the entry name.
				ft.replace(R.id.slidingmenu_content_frame, fragment, fragment.getFragmentTag());
				ft.addToBackStack(fragment.getFragmentTag());
				ft.commit();
				// This runs the commit now, so the back stack count read by checkBackStackCount
				// already includes the new entry.
				fm.executePendingTransactions();

				updateNavigationTitle(fragment);
				checkBackStackCount();

				mIsPushingFragment = false;
			}
		}
		return this;
	}

	public MainActivity popFragment() {
		KeyboardUtils.hideKeyboard(this);
		// This must be read before popBackStackImmediate, while the fragment is still second from
		// the top.
		PulsschlagFragment previousFragment = getPreviousFragment();

		FragmentManager fm = this.getSupportFragmentManager();
		fm.popBackStackImmediate();

		updateNavigationTitle(previousFragment);
		checkBackStackCount();
		return this;
	}

	public MainActivity setNewRootFragment(PulsschlagFragment fragment) {
		return this.setNewRootFragment(fragment, false);
	}

	public MainActivity setNewRootFragment(PulsschlagFragment fragment, boolean override) {
		// This flag must be set before the pop below, or the empty back stack would finish the
		// activity.
		mIsSettingNewRootFragment = true;
		Log.v(TAG, "Class of Fragment:" + fragment.getClass().getSimpleName());
		PulsschlagFragment activeFragment = getActiveFragment();
		// If a fragment of the same class is already active and override is false, no transaction
		// is made. The active fragment only gets onResume again.
		if (activeFragment != null && activeFragment.getClass() == fragment.getClass() && !override) {
			activeFragment.onResume();
			mIsSettingNewRootFragment = false;
		} else {
			FragmentManager fm = this.getSupportFragmentManager();

			// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack.
			// The listener then sees a count of 0. Because mIsSettingNewRootFragment was set at
			// the top of this method, the listener does not finish the activity.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.slidingmenu_content_frame, fragment, fragment.getFragmentTag());
			// The root fragment is itself a back stack entry. A count of 1 therefore means only
			// the root is shown, and popping it makes the count 0, which finishes the activity.
			ft.addToBackStack(fragment.getFragmentTag());
			ft.commit();

			fm.executePendingTransactions();

			updateNavigationTitle(fragment);
			checkBackStackCount();

			mIsSettingNewRootFragment = false;
		}
		return this;
	}

	private MainActivity updateVisibilityOfFragments() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		int backStackCount = fm.getBackStackEntryCount();

		// This runs after a restore and hides every entry except the topmost. The top is the only
		// fragment meant to be visible.
		for (int i = 0; i < backStackCount; ++i) {
			String fragmentTag = fm.getBackStackEntryAt(i).getName();
			PulsschlagFragment fragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);
			if (i != backStackCount - 1) {
				ft.hide(fragment);
			}
		}

		ft.commit();

		return this;
	}

	private MainActivity updateNavigationTitle(PulsschlagFragment fragment) {
		if (fragment != null) {
			// The formatted title wins when it is non-empty. Otherwise the plain title is used.
			if (!Strings.isNullOrEmpty(fragment.getFormattedNavigationTitle())) {
				navigationBar.setFormattedBarTitle(fragment.getFormattedNavigationTitle());
			} else {
				navigationBar.setBarTitle(fragment.getNavigationTitle());
			}
		}
		return this;
	}

	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	public MainActivity closeSlidingPanels() {
		getSlidingMenu().showContent();
		return this;
	}

	/**
	 * Shows the back button if more than one fragment is on the back stack, otherwise the menu button.
	 */
	private void checkBackStackCount() {
		// The root is one entry, so more than one entry means something can be popped.
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
			navigationBar.showBackButton();
		} else {
			navigationBar.showMenuButton();
		}
	}

	/**
	 * Returns the active fragment which is currently visible in the main content section of the app
	 * 
	 * @return Active fragment or null if no fragment is active
	 */
	private PulsschlagFragment getActiveFragment() {
		FragmentManager fm = this.getSupportFragmentManager();

		int backStackCount = fm.getBackStackEntryCount();

		if (backStackCount == 0) {
			return null;
		}

		// The top entry is the last index, so a count of 3 reads index 2.
		String fragmentTag = fm.getBackStackEntryAt(backStackCount - 1).getName();
		PulsschlagFragment fragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);
		return fragment;
	}

	/**
	 * Returns the fragment below the active one on the back stack.
	 * 
	 * @return previous fragment or null if there is none
	 */
	private PulsschlagFragment getPreviousFragment() {
		FragmentManager fm = this.getSupportFragmentManager();

		int backStackCount = fm.getBackStackEntryCount();
		PulsschlagFragment previousFragment = null;
		// At least two entries are needed. With a count of 3, index 1 is returned.
		if (backStackCount >= 2) {
			String fragmentTag = fm.getBackStackEntryAt(backStackCount - 2).getName();
			previousFragment = (PulsschlagFragment) fm.findFragmentByTag(fragmentTag);
		}
		return previousFragment;
	}


	private SlidingMenu.OnCloseListener getSmClosedListener() {
		SlidingMenu.OnCloseListener listener = new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				notificationFragment.onClose();
				Fragment activeFragment = getActiveFragment();
				// Closing a menu calls onResume on the active fragment directly, without a
				// lifecycle change.
				if (activeFragment != null) activeFragment.onResume();

				// The overlay fades out and is removed from the container only when the animation
				// ends.
				overlayView.animate()
				.alpha(0)
				.setDuration(shortAnimationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						containerLayout.removeView(overlayView);
					}
				});
			}
		};

		return listener;
	}

	private SlidingMenu.OnOpenListener getSmOpenedListener(final boolean isSecondary) {
		SlidingMenu.OnOpenListener listener = new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// The overlay is added only if it has no parent, then faded in from 0 to 1 over
				// the short animation time.
				if (overlayView.getParent() == null) {
					containerLayout.addView(overlayView);
				}
				overlayView.setAlpha(0.0f);
				overlayView.animate().alpha(1.0f)
				.setDuration(shortAnimationDuration)
				.setListener(null);

				if (isSecondary) {
					notificationFragment.onDisplay();
				} else {
					menuFragment.onDisplay();
				}
			}
		};
		return listener;
	}

	/**
	 * Use this method to check if a location can be requested from the locationClient.
	 * 
	 * @return Boolean indicating if location is enabled and ready to use
	 */
	public boolean isLocationAvailable() {
		return locationClient.isConnected();
	}

	/**
	 * Returns the last location from the locationClient and null if service not connected. Call isLocationAvailable() before
	 * requesting a location object.
	 * 
	 * @return last received location or null
	 */
	public Location getLastLocation() {
		// Returns null while the client is not connected, also between onStop and the next
		// onStart.
		return locationClient.isConnected() ? locationClient.getLastLocation() : null;
	}

	/**
	 * Returns false and requests nothing when the client is not connected.
	 */
	public boolean requestLocationUpdate(LocationListener listener) {
		boolean requested = false;
		if (locationClient.isConnected()) {
			LocationRequest locationRequest = LocationRequest.create();
			// Use high accuracy
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Set the update interval to 5 milliseconds
			locationRequest.setInterval(5);
			// Set the fastest update interval to 1 millisecond
			locationRequest.setFastestInterval(1);
			// Set expiration time to 5 seconds
			locationRequest.setExpirationDuration(Defaults.MAXIMUM_LOCATION_UPDATE_DURATION);

			locationClient.requestLocationUpdates(locationRequest, listener);
			requested = true;
		}
		return requested;
	}

	public MainActivity removeLocationUpdates(LocationListener listener) {
		if (locationClient.isConnected()) {
			this.locationClient.removeLocationUpdates(listener);
		}
		return this;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { }

	/*
	 * Called by Location Services when the request to connect the client finishes successfully. At this point, you can request
	 * the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (locationClient.isConnected()) {
			requestLocationUpdate(this);
		}
	}

	@Override
	public void onDisconnected() {
	}

	private void handleNotification(Bundle extras) {
		String targetType = extras.getString(Defaults.BUNDLE_TARGET_TYPE);
		// Bundle.getLong returns 0 when the key is absent. A target type other than document, user
		// or image only closes the dialog.
		Long targetId = extras.getLong(Defaults.BUNDLE_TARGET_ID);
		final ProgressDialog dialog = ProgressUtils.showDefaultDialog(this);

		Log.v(TAG, "TargetType: " + targetType + " TargetId: " + targetId);
		if ("document".equals(targetType)) {
			final Document document = Document.Builder().setId(targetId);
			HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {

				@Override
				public void onSuccess(Void response) {
					if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
						HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {

							@Override
							public void onSuccess(List<User> response) {
								ProgressUtils.hideDialog(dialog);
								document.addAndInitializeLikes(response, getResources());
								pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
							}

							@Override
							public void onFailure(Throwable throwable) {
								ProgressUtils.hideDialog(dialog);
								Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						ProgressUtils.hideDialog(dialog);
						pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					ProgressUtils.hideDialog(dialog);
					Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
				}
			});
		} else if ("user".equals(targetType)) {
			final User user = User.Builder().setId(targetId);
			HttpClient.shared().getDetailsForUser(user, new ResponseHandler<Void>() {
				@Override
				public void onSuccess(Void response) {
					ProgressUtils.hideDialog(dialog);
					final UserProfileFragment fragment = UserProfileFragment.Builder().setUser(user);
					pushFragment(fragment).closeSlidingPanels();
				}

				@Override
				public void onFailure(Throwable throwable) {
					ProgressUtils.hideDialog(dialog);
					Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
				}
			});
		} else if ("image".equals(targetType)) {
			final Image image = Image.Builder().setId(targetId);
			HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
				@Override
				public void onSuccess(Void response) {
					ProgressUtils.hideDialog(dialog);
					// The image is wrapped in a new document with Long.MAX_VALUE as its id. The
					// gallery opens at position 0.
					Document imageDocument = Document.Builder().addImage(image).setId(Long.MAX_VALUE);
					Intent intent = new Intent(MainActivity.this, ImageGalleryActivity.class);
					intent.putExtra("document", imageDocument);
					intent.putExtra("POSITION", 0);
					startActivity(intent);
				}

				@Override
				public void onFailure(Throwable throwable) {
					ProgressUtils.hideDialog(dialog);
					Toast.makeText(MainActivity.this, R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			ProgressUtils.hideDialog(dialog);
		}
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {

				/*
				 * Hide Keyboard
				 */
				KeyboardUtils.hideKeyboard(MainActivity.this);

				FragmentManager manager = getSupportFragmentManager();
				if (manager != null) {
					int backStackEntryCount = manager.getBackStackEntryCount();
					// An empty back stack that was not caused by setNewRootFragment means the root
					// was popped. The activity then finishes with RESULT_CANCELED.
					if (backStackEntryCount == 0 && !mIsSettingNewRootFragment) {
						setResult(RESULT_CANCELED);
						finish();
					} else if (!mIsSettingNewRootFragment) {
					}
					checkBackStackCount();
				}
			}
		};
		return result;
	}


	private void updateBadge() {
		HttpClient.shared().getUnreadNotificationCount(new ResponseHandler<Integer>() {

			@Override
			public void onSuccess(Integer response) {
				BroadcastUtils.badgeUpdate(getApplicationContext(), response);
			}

			@Override
			public void onFailure(Throwable throwable) { }
		});
	}

	private void startUpdatingBadge() {
		// A new handler is created on every onStart, and onStop stops it. It binds to the looper
		// of the thread calling onStart, so the callbacks run on the main thread.
		updateBadgeHandler = new BadgeUpdateHandler().start(getApplicationContext());
	}

	private void stopUpdatingBadge() {
		if (updateBadgeHandler != null)
			updateBadgeHandler.stop();
	}

	/**
	 * Returns true only on the first call for this activity instance, false on every later call.
	 */
	public boolean firstStart() {
		boolean first = false;
		if (firstStart) {
			firstStart = false;
			first = true;
		}

		return first;
	}

	private void registerBroadcastReceivers() {
		if (displayDocumentReceiver == null) {
			displayDocumentReceiver = BroadcastUtils.registerForDisplayingDocument(getApplicationContext(), new BroadcastUtils.DisplayDocumentHandler() {

				// Each handler only stores the intent and its type. onPostResume acts on it.
				@Override
				public void run(Intent intent) {
					comebackWithResultType = true;
					resultType = ResultType.DOCUMENT;
					resultIntent = intent;
				}
			});
		}

		if (displayLocationFeedReceiver == null) {
			displayLocationFeedReceiver = BroadcastUtils.registerForDisplayingLocationFeed(this, new BroadcastUtils.DisplayLocationFeedHandler() {
				@Override
				public void run() {
					// While another activity covers this one, onPostResume sets the new root.
					if (mIsRunning) {
						setNewRootFragment(new LocationFeedFragment());
					} else {
						comebackWithResultType = true;
						resultType = ResultType.LOCATION_FEED;
					}
				}
			});
		}

		if (displayUserProfileReceiver == null) {
			displayUserProfileReceiver = BroadcastUtils.registerForDisplayingUserProfile(this, new BroadcastUtils.DisplayUserProfileHandler() {

				@Override
				public void run(Intent intent) {
					comebackWithResultType = true;
					resultType = ResultType.PROFILE;
					resultIntent = intent;
				}
			});
		}

		if (badgeUpdateReceiver == null) {
			badgeUpdateReceiver = BroadcastUtils.registerForBadgeUpdate(this, new BroadcastUtils.UpdateBadgeHandler() {
				@Override
				public void run(Intent intent) {
					Log.v(TAG, "Handle Badge Update");
					int badge = intent.getIntExtra("badge", 0);
					navigationBar.showBadge(badge);
				}
			});
		}

		if (handlingNotificationsReceiver == null) {
			handlingNotificationsReceiver = BroadcastUtils.registerForHandlingNotifications(this, new BroadcastUtils.HandleNotificationHandler() {

				@Override
				public void run(Intent intent) {
					Log.v(TAG, "Handle Notification");
					Bundle extras = intent.getExtras();
					String targetType = extras.getString("target_type");
					String targetId = extras.getString("target_id");
					Log.v(TAG, "Handle Notification with TargetType: " + targetType + " and TargetId: " + targetId);
					comebackWithResultType = true;
					resultType = ResultType.NOTIFICATION;
					resultIntent = intent;
					Log.v(TAG, "Try to comeback with ResultType: " + comebackWithResultType);
				}
			});
		}

		if (logoutUserReceiver == null) {
			logoutUserReceiver = BroadcastUtils.registerForLogoutUser(getApplicationContext(), new BroadcastUtils.LogoutUserHandler() {
				@Override
				public void run(Intent intent) {
					// Logging out clears preferences, then finishes with RESULT_OK and passes the
					// broadcast intent back to the caller.
					Preferences.general().logout();
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	private void unregisterBroadcastReceivers() {
		BroadcastUtils.unregisterReceiver(getApplicationContext(), displayDocumentReceiver);
		BroadcastUtils.unregisterReceiver(getApplicationContext(), displayLocationFeedReceiver);
		BroadcastUtils.unregisterReceiver(getApplicationContext(), displayUserProfileReceiver);
		BroadcastUtils.unregisterReceiver(getApplicationContext(), badgeUpdateReceiver);
		BroadcastUtils.unregisterReceiver(getApplicationContext(), handlingNotificationsReceiver);
		BroadcastUtils.unregisterReceiver(getApplicationContext(), logoutUserReceiver);
	}

	static class BadgeUpdateHandler extends Handler {
		private Runnable r;
		/**
		 * The first request runs 1 ms after start, then every 60000 ms (60 s). The next run is
		 * posted only after a response or failure arrives, so two runs of r are never queued from
		 * one response.
		 */
		private int delay = 1;
		private int period = 60000;

		public BadgeUpdateHandler() { }

		public BadgeUpdateHandler start(final Context context) {
			r = new Runnable() {
				public void run() {
					HttpClient.shared().getUnreadNotificationCount(new ResponseHandler<Integer>() {

						@Override
						public void onSuccess(Integer response) {
							BroadcastUtils.badgeUpdate(context, response);
							postDelayed(r, period);
						}

						@Override
						public void onFailure(Throwable throwable) {
							postDelayed(r, period);
						}
					});
				}
			};

			postDelayed(r, delay);

			return this;
		}

		/**
		 * This only removes a pending run of r.
		 */
		public void stop() {
			removeCallbacks(r);
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		// Updates are removed after the first fix, so the activity takes one location per
		// connection. The request also expires after 5000 ms.
		removeLocationUpdates(this);
	}

	private enum ResultType {
		NONE, PROFILE, CONTENT, NOTIFICATION, LOCATION_FEED, DOCUMENT
	}
}
