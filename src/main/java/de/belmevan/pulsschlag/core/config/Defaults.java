/*
 * Shared compile-time constants: view sizes, a location update duration, string keys for bundles
 * and extras, an ad height and numeric API error codes, with no behaviour of their own.
 */
package de.belmevan.pulsschlag.core.config;

/**
 * Values are grouped by the comments below; keeping each group together makes duplicates easy to
 * spot.
 */
public class Defaults {
	//View Defaults
	public static final int NAVIGATION_BAR_HEIGHT = 44;
	public static final int ACTION_BUTTON_HEIGHT = 22;
	public static final int MENU_BUTTON_HEIGHT = 50;

	
	
	//Location Defaults
	public static final int MAXIMUM_LOCATION_UPDATE_DURATION = 5000; 
	
	//Bundle and Extras
	public static final String BUNDLE_DATA = "data";
	/**
	 * Bundle and extras keys are matched by string on both the writing and the reading side, so
	 * each must stay unique and unchanged.
	 */
	public static final String BUNDLE_CONTENT = "content";
	public static final String CACHE_KEY = "KEY_FOR_CACHED_VALUE";
	public static final String BUNDLE_IMAGE = "image";
	public static final String BUNDLE_LOTTERY = "lottery";
	public static final String BUNDLE_DOCUMENT = "document";
	public static final String BUNDLE_IMAGE_PICKER_LIMIT = "image_picker_limit";
	public static final String BUNDLE_SELECTED_MENU_ITEM = "selected_menu_item";
	public static final String EXTRAS_NOTIFICATION_KEY = "notification_key";
	public static final String EXTRAS_BACKGROUND_KEY = "background_key";
	public static final String BUNDLE_IS_NOTIFICATION = "is_notification";
	public static final String BUNDLE_BADGE = "bundle_badge";
	public static final String BUNDLE_TARGET_ID = "bundle_target_id";
	public static final String BUNDLE_TARGET_TYPE = "bundle_target_type";
	
	//Advantage Defaults
	public static final int ADVANTAGE_DEFAULT_AD_HEIGHT_IN_DP = 50;
	
	//API Errors
	public static final int API_FB_INVALID_ACCESSTOKEN = 1000;
	/**
	 * The error codes are not in numeric order here; all nine values are distinct, and adding a
	 * new code needs a value not already used.
	 */
	public static final int API_FB_INSUFFICIENT_DATA = 1005;
	public static final int API_FB_ACCOUNT_MISMATCH = 1001;
	public static final int API_FB_ACCOUNT_NOT_VERIFIED = 1002;
	public static final int API_FB_USER_NOT_FOUND = 1003;
	public static final int API_FB_USER_RECORD_FOUND = 1004;
	public static final int API_FB_USER_NOT_ACTIVE = 1101;
	public static final int API_FB_SESSION_NOT_OPEN = 999;
	/**
	 * Code for a refused terms decision, listed with the other API errors.
	 */
	public static final int API_TERMS_NOT_ACCEPTED = 1102;
}
