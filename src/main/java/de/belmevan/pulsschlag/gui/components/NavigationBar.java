package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Top bar whose left slot holds the menu or back button and whose right slot holds the
 * notification button with its badge, or the settings button. Clicks reach NavigationBarListener
 * by view tag.
 */
public class NavigationBar extends RelativeLayout implements View.OnClickListener {

    // DEFINITIONS
    private static final String TAG = NavigationBar.class.getSimpleName();

    // PRIVATE PROPERTIES
    private NavigationBarListener mListener;
    private Context context;
    private TextView badgeView;

    // BUTTONS
    private EnlargedBackImageButton mBackButton;
    private EnlargedImageButton mMenuButton;
    private EnlargedImageButton notificationButton;
    private EnlargedImageButton settingsButton;

    // BUTTON TYPES
    private static final int NAVIGATION_BUTTON_MENU = 0;
    private static final int NAVIGATION_BUTTON_BACK = 1;
    private static final int NAVIGATION_BUTTON_NOTIFICATION = 2;
    private static final int NAVIGATION_BUTTON_SETTINGS = 3;
    private static final int NAVIGATION_BUTTON_BADGE = 4;

    /**
     * Constructor if NavigationBar is inflated from XML
     */
    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init(context);
    }

    /**
     * Constructor if NavigationBar is inflated from XML
     */
    public NavigationBar(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
    }

    /**
     * Simple initialization.
     */
    public NavigationBar(Context context) {
	super(context);
	init(context);
    }

    private void init(Context context) {
	// Every bar instance gets the same fixed id 42.
	setId(42);
	this.context = context;

	// Default configuration
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.barHeightInPx(getResources()));
	setLayoutParams(lp);
	// Color.parseColor throws IllegalArgumentException if the configured color code cannot be
	// parsed.
	setBackgroundColor(Color.parseColor(Definitions.style().getFlashColorCode()));

	// Add menu button on the left side
	int buttonWidthAndHeight = ViewUtils.dpInPx(42, getResources());
	int buttonMargin = ViewUtils.dpInPx(5, getResources());

	// MENU (only visible when back button is not visible)
	mMenuButton = new EnlargedImageButton(context);
	// This id equals the button size in pixels, so its value changes with screen density.
	mMenuButton.setId(buttonWidthAndHeight);
	mMenuButton.setImageResource(R.drawable.feed_icon_menu);
	// Integer tags identify buttons both in onClick and in the findViewWithTag checks, so each tag
	// must stay distinct.
	mMenuButton.setTag(NAVIGATION_BUTTON_MENU);
	mMenuButton.setBackgroundColor(Color.TRANSPARENT);

	RelativeLayout.LayoutParams menuLp = new RelativeLayout.LayoutParams(buttonWidthAndHeight, buttonWidthAndHeight);
	menuLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	menuLp.setMargins(buttonMargin, buttonMargin, 0, 0);
	mMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	mMenuButton.setLayoutParams(menuLp);
	mMenuButton.setOnClickListener(this);
	addView(mMenuButton);

	// NOTIFICATION (only visible when settings button is not visible)
	notificationButton = new EnlargedImageButton(context);
	// The badge's LEFT_OF rule refers to this id.
	notificationButton.setId(NAVIGATION_BUTTON_NOTIFICATION);
	notificationButton.setImageResource(R.drawable.feed_icon_bell);
	notificationButton.setTag(NAVIGATION_BUTTON_NOTIFICATION);
	notificationButton.setBackgroundColor(Color.TRANSPARENT);

	RelativeLayout.LayoutParams notLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	notLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	notLp.setMargins(0, buttonMargin, buttonMargin, 0);
	notificationButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	notificationButton.setLayoutParams(notLp);
	notificationButton.setOnClickListener(this);
	addView(notificationButton);

	// NOTIFICATION BADGE (only visible when settings button is not visible)
	badgeView = new TextView(context);
	badgeView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_badge));
	badgeView.setTextColor(Color.WHITE);
	badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
	badgeView.setTag(NAVIGATION_BUTTON_BADGE);
	badgeView.setClickable(true);
	badgeView.setOnClickListener(this);
	// The badge starts hidden. showBadge makes it visible when the count is not zero.
	badgeView.setVisibility(GONE);
	badgeView.setPadding(ViewUtils.dpInPx(8, getResources()), ViewUtils.dpInPx(2, getResources()), ViewUtils.dpInPx(8, getResources()), ViewUtils.dpInPx(2, getResources()));

	RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	badgeLp.addRule(RelativeLayout.LEFT_OF, notificationButton.getId());
	badgeLp.addRule(RelativeLayout.CENTER_VERTICAL);
	// The negative 18dp right margin pulls the badge over the left edge of the notification
	// button.
	badgeLp.setMargins(0, 0, ViewUtils.dpInPx(-18, getResources()), 0);
	badgeView.setLayoutParams(badgeLp);
	addView(badgeView);

	// Keep notification button above the overlapping badge
	notificationButton.bringToFront();

	// Initialize but not show per default (only after specially needed)
	mBackButton = new EnlargedBackImageButton(context);
	mBackButton.setImageResource(R.drawable.feed_icon_back_white);
	mBackButton.setTag(NAVIGATION_BUTTON_BACK);
	mBackButton.setBackgroundColor(Color.TRANSPARENT);

	RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(buttonWidthAndHeight, buttonWidthAndHeight);
	backLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	backLp.setMargins(0, buttonMargin, buttonMargin, 0);
	mBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	mBackButton.setLayoutParams(backLp);
	mBackButton.setOnClickListener(this);

	// Initialize but not show per default (only after specially needed)
	settingsButton = new EnlargedImageButton(context);
	settingsButton.setImageResource(R.drawable.settings_white);
	settingsButton.setTag(NAVIGATION_BUTTON_SETTINGS);
	settingsButton.setBackgroundColor(Color.TRANSPARENT);

	RelativeLayout.LayoutParams settingsLp = new RelativeLayout.LayoutParams(buttonWidthAndHeight, buttonWidthAndHeight);
	settingsLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	settingsLp.setMargins(0, buttonMargin, 0, 0);
	settingsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	settingsButton.setLayoutParams(settingsLp);

    }

    /**
     * Hides notification badge
     */
    public void hideBadge() {
	badgeView.setVisibility(GONE);
    }

    /**
     * Shows notification badge
     * 
     * @param totalUnreadItems number shown in the badge, 0 hides it
     */
    public void showBadge(int totalUnreadItems) {
	// Zero hides the badge. Any other value, including a negative one, is shown as text.
	if (totalUnreadItems == 0) {
	    hideBadge();
	} else {
	    badgeView.setText(Integer.valueOf(totalUnreadItems).toString());
	    badgeView.setVisibility(VISIBLE);
	    // Keeps the button drawn above the badge it overlaps.
	    notificationButton.bringToFront();
	}
    }

    /**
     * Shows back button
     */
    public void showBackButton() {
	// Remove menu button if it is visible
	if (findViewWithTag(NAVIGATION_BUTTON_MENU) != null) {
	    // Every show or hide method checks presence by tag first. Calling addView on a view that
	    // already has a parent throws IllegalStateException.
	    removeView(mMenuButton);
	}

	// If back button is not added yet do this so
	if (findViewWithTag(NAVIGATION_BUTTON_BACK) == null) {
	    // back button should be visible
	    addView(mBackButton);
	}
    }

    /**
     * Shows menu button
     */
    public void showMenuButton() {
	// Remove back button if it is visible
	if (findViewWithTag(NAVIGATION_BUTTON_BACK) != null) {
	    removeView(mBackButton);
	}

	// If menu button is not added yet do this so
	if (findViewWithTag(NAVIGATION_BUTTON_MENU) == null) {
	    // menu button should be visible
	    addView(mMenuButton);
	}
    }

    /**
     * Shows settings button
     */
    public void showSettingsButtonWithCallback(OnClickListener listener) {
	// Remove notification button if it is visible
	if (findViewWithTag(NAVIGATION_BUTTON_NOTIFICATION) != null) {
	    // The settings button takes the caller's listener instead of NavigationBarListener. The
	    // badge is removed together with the notification button.
	    removeView(notificationButton);
	}

	// Remove badge as well
	if (findViewWithTag(NAVIGATION_BUTTON_BADGE) != null) {
	    removeView(badgeView);
	}

	// If settings button is not added yet do this so
	if (findViewWithTag(NAVIGATION_BUTTON_SETTINGS) == null) {
	    // settings button should be visible
	    addView(settingsButton);
	}
	// add click listener
	settingsButton.setOnClickListener(listener);
    }

    /**
     * Shows notification button and removes settings button
     */
    public void hideSettingsButtonAndShowNotificationButton() {
	// Remove settings button if it is visible
	if (findViewWithTag(NAVIGATION_BUTTON_SETTINGS) != null) {
	    removeView(settingsButton);
	    // Clearing the listener releases the caller's callback while the button is off screen.
	    settingsButton.setOnClickListener(null);
	}

	// If notification button is not added yet do this so
	if (findViewWithTag(NAVIGATION_BUTTON_NOTIFICATION) == null) {
	    // notification button should be visible
	    addView(notificationButton);
	}

	// If notification badge is not added yet do this so
	if (findViewWithTag(NAVIGATION_BUTTON_BADGE) == null) {
	    // notification badge should be visible
	    addView(badgeView);
	}

	// Re-adding the badge puts it last in drawing order, above the button. This call restores the
	// button on top.
	notificationButton.bringToFront();
    }

    /**
     * This will set the title TextView inside navigation bar in the center with color FFFFFF(white), fontSize 14 and fontStyle Bold.
     * PARAMETER MUST ALREADY BE FORMATTED ACCORDINGLY TO THIS REQUIREMENTS TO BENEFIT FROM THIS SHORT FUNCTION!!!
     * Furthermore this will make sure that an old instance will be destroyed.
     * SHOULD ONLY BE USED FOR REALLY SHORT TEXTS !!!
     * 
     * @param formattedTitle title text
     */
    public void setFormattedBarTitle(String formattedTitle) {
	// Make sure to delete old item with tag title if it exists
	TextView oldTitle = (TextView) findViewWithTag("title");
	// Only one view carrying the "title" tag exists at a time. The cast assumes that view is a
	// TextView.
	if (oldTitle != null) {
	    removeView(oldTitle);
	}

	TextView newTitle = new TextView(context);
	newTitle.setTag("title");

	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lp.addRule(CENTER_IN_PARENT);
	// The 40dp side margins limit the width, and longer text is cut with an ellipsis at the end.
	lp.setMargins(ViewUtils.dpInPx(40, getResources()), 0, ViewUtils.dpInPx(40, getResources()), 0);
	newTitle.setLayoutParams(lp);
	newTitle.setSingleLine(true);
	newTitle.setEllipsize(TextUtils.TruncateAt.END);
	newTitle.setLines(1);
	newTitle.setText(formattedTitle);
	// The single-argument setTextSize is in sp.
	newTitle.setTextSize(14);
	newTitle.setTypeface(null, Typeface.BOLD);
	newTitle.setTextColor(Color.WHITE);

	addView(newTitle);
    }

    /**
     * This will set the title TextView inside navigation bar in the center with color FFFFFF(white), fontSize 14 and fontStyle Bold.
     * PARAMETER MUST ALREADY BE FORMATTED ACCORDINGLY TO THIS REQUIREMENTS TO BENEFIT FROM THIS SHORT FUNCTION!!!
     * Furthermore this will make sure that an old instance will be destroyed.
     * SHOULD ONLY BE USED FOR REALLY SHORT TEXTS !!!
     * 
     * @param formattedTitle string resource id of the title
     */
    public void setBarTitle(int formattedTitle) {
	// Make sure to delete old item with tag title if it exists
	TextView oldTitle = (TextView) findViewWithTag("title");
	if (oldTitle != null) {
	    removeView(oldTitle);
	}

	TextView newTitle = new TextView(context);
	newTitle.setTag("title");
	newTitle.setSingleLine(true);
	newTitle.setEllipsize(TextUtils.TruncateAt.END);
	newTitle.setLines(1);

	// This title has no side margins, so it may use the full bar width before it ellipsizes.
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	newTitle.setLayoutParams(lp);
	newTitle.setText(formattedTitle);
	newTitle.setTextSize(14);
	newTitle.setTypeface(null, Typeface.BOLD);
	newTitle.setTextColor(Color.WHITE);

	addView(newTitle);
    }

    /**
     * Sets the listener for navigation button clicks
     * 
     * @param listener
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
	mListener = listener;
    }

    @Override
    public void onClick(View v) {
	if (mListener != null) {
	    // Every view using this listener must carry an Integer tag. A null tag throws
	    // NullPointerException when the switch unboxes it.
	    Integer tag = (Integer) v.getTag();
	    switch (tag) {
	    case NAVIGATION_BUTTON_MENU:
		mListener.onMenuButton(NavigationBar.this);
		break;
	    case NAVIGATION_BUTTON_BACK:
		mListener.onBackButton(NavigationBar.this);
		break;
	    case NAVIGATION_BUTTON_NOTIFICATION:
		mListener.onNotificationButton(NavigationBar.this);
		break;
	    // A tap on the badge behaves like a tap on the notification button.
	    case NAVIGATION_BUTTON_BADGE:
		mListener.onNotificationButton(NavigationBar.this);
		break;
	    }
	}
    }

    /**
     * Callbacks for listeners that implement the NavigationBarListener interface
     */
    public interface NavigationBarListener {
	void onBackButton(NavigationBar bar);

	void onMenuButton(NavigationBar bar);

	void onNotificationButton(NavigationBar bar);
    }
}
