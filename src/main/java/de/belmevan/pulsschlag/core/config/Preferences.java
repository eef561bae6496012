/*
 * Keeps the app's settings and the logged-in user in one private SharedPreferences file, reached
 * through a single static instance. initialize must run first. It stores the Context that every
 * read and write goes through, builds the General holder, which at once reads tokens, credentials
 * and login flags from the file, and then restores the saved user from JSON. Setting a non-null
 * user through setMe saves it, loads the per-user notification and Facebook settings into General
 * and tags crash reports with that user. Each General setter updates its field and writes or
 * removes its key right away, and logout clears this state while leaving the device token in
 * place.
 */
package de.belmevan.pulsschlag.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.JsonUtils;

/**
 * Helper class for setting and getting the app preferences
 */
public class Preferences {

	/**
	 * Name of the shared preferences file
	 */
	private static final String PREFERENCES_NAME = "PULSSCHLAG_PREFERENCES";

	/**
	 * Internal key for saving the "me" User object 
	 */
	private static final String PREF_ME = "ME";

	/**
	 * Singleton instance of this class
	 */
	private static Preferences INSTANCE = new Preferences();

	/**
	 * Holds the context of this class
	 */
	private Context context;

	/**
	 * The general preferences of this app
	 * General preferences contains all preferences that are not specifically related to the
	 * functionality of a single controller. One good example is the user's login state.
	 * The login state has to be saved during the whole run time of the app and should be
	 * accessable in any controller.
	 */
	private General general;

	/**
	 * The loaded representation of the logged in user
	 * This is only available if a user is logged in
	 */
	private User me;

	/**
	 * General preferences
	 * General preferences contains all the settings that are not specifically for controllers,
	 * but for the whole applicaton, like login state and tokens, and notification settings
	 */
	public class General {

		/*
		 * Preference keys
		 */
		private static final String FACEBOOK_CONNECT_KEY = "CONNECTED_FB";
		/**
		 * Each key string is the name the value is stored under in the file, so changing one means
		 * values saved under the old name are no longer read.
		 */
		private static final String USER_TOKEN_KEY = "USER_DEVICE_TOKEN";
		private static final String EMAIL_KEY = "EMAIL";
		private static final String FACEBOOK_POST_LIKES_KEY = "FB_PUBLISH_LIKES";
		private static final String FACEBOOK_PUBLISH_TIMELINE_KEY = "FB_PUBLISH_TL";
		private static final String INTRO_AVAILABLE_KEY = "INTRO_VISIBLE";
		private static final String LOGGED_IN_KEY = "LOGGED_IN";
		private static final String FACEBOOK_LOGGED_IN_KEY = "LOGGED_IN_WITH_FACEBOOK";
		private static final String NOTIFICATIONS_COMMENTS_KEY = "NOTIF_COMMENTS";
		private static final String NOTIFICATIONS_FOLLOWER_KEY = "NOTIF_FOLLOWER";
		private static final String NOTIFICATIONS_LIKES_IMAGE_KEY = "NOTIF_LIKES_IMAGES";
		private static final String NOTIFICATIONS_LIKES_POST_KEY = "NOTIF_LIKES_POSTS";
		private static final String NOTIFICATIONS_LOTTERY_KEY = "NOTIF_LOTTERY";
		private static final String PASSWORD_KEY = "PASSWORD";
		private static final String TOKEN_KEY = "TOKEN";
		private static final String UPLOAD_TOKEN_KEY = "UPLOAD_TOKEN";

		/**
		 * Token of the current user
		 */
		private String token;

		/**
		 * Required parameter in order to upload an image
		 */
		private String uploadToken;

		/**
		 * Current setting for the device token
		 */
		private String deviceToken;

		/**
		 * The email address of the current user if this is not logged in with his facebook account.
		 * This email address is used for logging in
		 */
		private String email;

		/**
		 * The password of the currently logged in user.
		 */
		private String password;

		/**
		 * True if the user is logged in, otherwise false.
		 */
		private boolean loggedIn = false;

		/**
		 * A value indicating that the user has logged in with facebook
		 */
		private boolean loggedInWithFacebook = false;

		/**
		 * The current notification setting to get notified about new comments under a post
		 */
		private boolean notificationsForComments = true;

		/**
		 * The current notification setting to get informed about new followers
		 */
		private boolean notificationsForFollower = true;

		/**
		 * The current notification setting to get informed if any user likes the post of to the logged in user
		 */
		private boolean notificationsForLikesOnPosts = true;

		/**
		 * The current notification setting to get informed if any user likes an image of the logged in user
		 */
		private boolean notificationsForLikesOnImages = true;

		/**
		 * The current notification settings to get informed about updates regarding the
		 * lottery events (upcoming events, winner, ...)
		 */
		private boolean notificationsForLottery = true;

		/**
		 * Whether the intro is available or not
		 */
		private boolean introAvailable = true;

		/**
		 * Boolean value indicating that the current user has connected his facebook account
		 * with this application, other than logging in with facebook
		 */
		private boolean connectedWithFacebook = false;

		/**
		 * Setting whether or not all posts of the logged in user should be published on
		 * his facebook timeline or not. The default is false
		 */
		private boolean publishOnFacebookTimeline = false;

		/**
		 * Setting whether or not all liked posts should be liked on the user's facebook timeline
		 * The default value is false
		 */
		private boolean postLikesOnFacebook = false;

		/**
		 * Initializes the general preferences class by loading the preferences made by the user
		 */
		public General() {
			// Reads go through Preferences.INSTANCE, so its context must already be set, and
			// absent string keys come back as null. Notification and Facebook flags are not read
			// here; they keep their field defaults until setMe is given a non-null user and calls
			// the two load methods.
			this.uploadToken = Preferences.INSTANCE.getPreferenceAsString(UPLOAD_TOKEN_KEY);
			this.deviceToken = Preferences.INSTANCE.getPreferenceAsString(USER_TOKEN_KEY);
			this.token = Preferences.INSTANCE.getPreferenceAsString(TOKEN_KEY);
			this.email = Preferences.INSTANCE.getPreferenceAsString(EMAIL_KEY);
			this.password = Preferences.INSTANCE.getPreferenceAsString(PASSWORD_KEY);
			// A missing login flag reads as false and a missing intro flag as true, matching the
			// field defaults.
			this.loggedIn = Preferences.INSTANCE.getPreferenceAsBool(LOGGED_IN_KEY, false);
			this.loggedInWithFacebook = Preferences.INSTANCE.getPreferenceAsBool(FACEBOOK_LOGGED_IN_KEY, false);
			this.introAvailable = Preferences.INSTANCE.getPreferenceAsBool(INTRO_AVAILABLE_KEY, true);
		}

		/**
		 * Logout the user
		 */
		public void logout() {

			// UnRegister the token if available
			if ( !Strings.isNullOrEmpty(this.deviceToken) ) {
				// The local reset waits for the delete request's answer and runs on success and on
				// failure alike, so a failed request still ends in a full logout.
				HttpClient.shared().deleteDeviceToken(new ResponseHandler<Void>() {

					@Override
					public void onSuccess(Void response) {
						internalLogout();
					}

					@Override
					public void onFailure(Throwable throwable) {
						internalLogout();
					}

				});
			}
			else {
				// With no device token there is nothing to unregister, so the reset runs at once.
				this.internalLogout();
			}

		}

		/**
		 * Logs in with the given users username and password
		 *
		 * @param email The users username
		 * @param password The users password
		 * @param token The token which is required for logging in
		 */
		public void loginWithEmailAndPassword(String email, String password, String token) {
			// The logged-in flag is set first because updateDeviceToken at the end only registers
			// while loggedIn is true.
			this.setLoggedIn(true);
			this.setEmail(email);
			this.setPassword(password);

			// A null or empty token leaves whatever token is already stored instead of clearing
			// it.
			if ( !Strings.isNullOrEmpty(token) ) {
				this.setToken(token);
			}

			this.updateDeviceToken();
		}

		/**
		 * Logs in with the given user token after being logged in with Facebook
		 *
		 * @param token The user token which is required for logging in
		 */
		public void loginWithFacebook(String token) {
			// Setting both Facebook flags makes a later logout take the Facebook branch, which
			// clears both and closes the active session.
			this.setLoggedIn(true);
			this.setLoggedInWithFacebook(true);
			this.setConnectedWithFacebook(true);

			// Unlike the email login, the token is written unconditionally, so a null or empty
			// token here removes the stored token entry.
			this.setToken(token);
			this.updateDeviceToken();
		}

		/*
		 * GETTER AND SETTER
		 */

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;

			// Null and empty strings remove the key instead of being stored, while the field keeps
			// the given value. For example, setEmail("") leaves the field as "", but a General
			// built after a restart reads null.
			if ( !Strings.isNullOrEmpty(email) ) {
				Preferences.INSTANCE.savePreference(EMAIL_KEY, email);
			}
			else {
				Preferences.INSTANCE.clearPreferences(EMAIL_KEY);
			}
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;

			if ( !Strings.isNullOrEmpty(password) ) {
				Preferences.INSTANCE.savePreference(PASSWORD_KEY, password);
			}
			else {
				Preferences.INSTANCE.clearPreferences(PASSWORD_KEY);
			}
		}

		public String getUploadToken() {
			return uploadToken;
		}

		public void setUploadToken(String uploadToken) {
			this.uploadToken = uploadToken;

			if ( !Strings.isNullOrEmpty(uploadToken) ) {
				Preferences.INSTANCE.savePreference(UPLOAD_TOKEN_KEY, uploadToken);
			}
			else {
				Preferences.INSTANCE.clearPreferences(UPLOAD_TOKEN_KEY);
			}
		}

		public boolean isLoggedIn() {
			return loggedIn;
		}

		/**
		 * The flag is written as a boolean, so false is stored explicitly; a missing key and a
		 * stored false both read as false in the constructor.
		 */
		public void setLoggedIn(boolean loggedIn) {
			this.loggedIn = loggedIn;
			Preferences.INSTANCE.savePreference(LOGGED_IN_KEY, loggedIn);
		}

		public boolean isIntroAvailable() {
			return introAvailable;
		}

		public void setIntroAvailable(boolean introAvailable) {
			this.introAvailable = introAvailable;
			Preferences.INSTANCE.savePreference(INTRO_AVAILABLE_KEY, introAvailable);
		}

		public boolean isLoggedInWithFacebook() {
			return loggedInWithFacebook;
		}

		public void setLoggedInWithFacebook(boolean loggedInWithFacebook) {
			this.loggedInWithFacebook = loggedInWithFacebook;
			Preferences.INSTANCE.savePreference(FACEBOOK_LOGGED_IN_KEY, loggedInWithFacebook);
		}

		public boolean isNotificationsForComments() {
			return notificationsForComments;
		}

		/**
		 * Each notification setter ends by calling updateDeviceToken. That repeats the server
		 * registration after the change, but only when a device token exists and the user is
		 * logged in.
		 */
		public void setNotificationsForComments(boolean notificationsForComments) {
			this.notificationsForComments = notificationsForComments;
			Preferences.INSTANCE.savePreference(NOTIFICATIONS_COMMENTS_KEY, notificationsForComments);
			this.updateDeviceToken();
		}

		public boolean isNotificationsForFollower() {
			return notificationsForFollower;
		}

		public void setNotificationsForFollower(boolean notificationsForFollower) {
			this.notificationsForFollower = notificationsForFollower;
			Preferences.INSTANCE.savePreference(NOTIFICATIONS_FOLLOWER_KEY, notificationsForFollower);
			this.updateDeviceToken();
		}

		public boolean isNotificationsForLikesOnPosts() {
			return notificationsForLikesOnPosts;
		}

		public void setNotificationsForLikesOnPosts(boolean notificationsForLikesOnPosts) {
			this.notificationsForLikesOnPosts = notificationsForLikesOnPosts;
			Preferences.INSTANCE.savePreference(NOTIFICATIONS_LIKES_POST_KEY, notificationsForLikesOnPosts);
			this.updateDeviceToken();
		}

		public boolean isNotificationsForLikesOnImages() {
			return notificationsForLikesOnImages;
		}

		public void setNotificationsForLikesOnImages(
				boolean notificationsForLikesOnImages)
		{
			this.notificationsForLikesOnImages = notificationsForLikesOnImages;
			Preferences.INSTANCE.savePreference(NOTIFICATIONS_LIKES_IMAGE_KEY, notificationsForLikesOnImages);
			this.updateDeviceToken();
		}

		public boolean isNotificationsForLottery() {
			return notificationsForLottery;
		}

		public void setNotificationsForLottery(boolean notificationsForLottery) {
			this.notificationsForLottery = notificationsForLottery;
			Preferences.INSTANCE.savePreference(NOTIFICATIONS_LOTTERY_KEY, notificationsForLottery);
			this.updateDeviceToken();
		}

		public boolean isConnectedWithFacebook() {
			return connectedWithFacebook;
		}

		/**
		 * The Facebook setters only persist their flag; unlike the notification setters they send
		 * no request.
		 */
		public void setConnectedWithFacebook(boolean connectedWithFacebook) {
			this.connectedWithFacebook = connectedWithFacebook;
			Preferences.INSTANCE.savePreference(FACEBOOK_CONNECT_KEY, connectedWithFacebook);
		}

		public boolean isPublishOnFacebookTimeline() {
			return publishOnFacebookTimeline;
		}

		public void setPublishOnFacebookTimeline(boolean publishOnFacebookTimeline) {
			this.publishOnFacebookTimeline = publishOnFacebookTimeline;
			Preferences.INSTANCE.savePreference(FACEBOOK_PUBLISH_TIMELINE_KEY, publishOnFacebookTimeline);
		}

		public boolean isPostLikesOnFacebook() {
			return postLikesOnFacebook;
		}

		public void setPostLikesOnFacebook(boolean postLikesOnFacebook) {
			this.postLikesOnFacebook = postLikesOnFacebook;
			Preferences.INSTANCE.savePreference(FACEBOOK_POST_LIKES_KEY, postLikesOnFacebook);
		}

		public String getToken() {
			return token;
		}

		/**
		 * A null or empty token removes the key and any other value is stored; in both cases the
		 * field takes the given value.
		 */
		public void setToken(String token) {
			this.token = token;

			if ( Strings.isNullOrEmpty(token) ) {
				Preferences.INSTANCE.clearPreferences(TOKEN_KEY);
			}
			else {
				Preferences.INSTANCE.savePreference(TOKEN_KEY, token);
			}
		}

		public String getDeviceToken() {
			return deviceToken;
		}

		public void setDeviceToken(String deviceToken) {
			// A non-empty token is stored and then registered if the user is logged in. For
			// example, a token that arrives while logged out is only saved, and the
			// updateDeviceToken call at the end of a later login registers it.
			if ( !Strings.isNullOrEmpty(deviceToken) ) {
				this.deviceToken = deviceToken;
				Preferences.INSTANCE.savePreference(USER_TOKEN_KEY, deviceToken);
				this.updateDeviceToken();
			}
			else {
				// An empty or null token removes the stored key and sends a delete request without
				// a response handler.
				Preferences.INSTANCE.clearPreferences(USER_TOKEN_KEY);
				// The delete request names the old token, so the field is cleared only after it.
				HttpClient.shared().deleteDeviceToken(null);
				this.deviceToken = deviceToken;
			}
		}

		/**
		 * Loads the preferences for notifications
		 */
		private void loadNotificationSettings() {
			// Missing notification keys read as true, so a user with no saved choice gets every
			// notification type.
			this.notificationsForComments = Preferences.INSTANCE.getPreferenceAsBool(NOTIFICATIONS_COMMENTS_KEY, true);
			this.notificationsForFollower = Preferences.INSTANCE.getPreferenceAsBool(NOTIFICATIONS_FOLLOWER_KEY, true);
			this.notificationsForLikesOnPosts = Preferences.INSTANCE.getPreferenceAsBool(NOTIFICATIONS_LIKES_POST_KEY, true);
			this.notificationsForLikesOnImages = Preferences.INSTANCE.getPreferenceAsBool(NOTIFICATIONS_LIKES_IMAGE_KEY, true);
			this.notificationsForLottery = Preferences.INSTANCE.getPreferenceAsBool(NOTIFICATIONS_LOTTERY_KEY, true);
		}

		/**
		 * Loads the preferences for facebook
		 */
		private void loadFacebookSettings() {
			// Missing Facebook keys read as false, so nothing is shared on Facebook until the user
			// turns it on.
			this.connectedWithFacebook = Preferences.INSTANCE.getPreferenceAsBool(FACEBOOK_CONNECT_KEY, false);
			this.publishOnFacebookTimeline = Preferences.INSTANCE.getPreferenceAsBool(FACEBOOK_PUBLISH_TIMELINE_KEY, false);
			this.postLikesOnFacebook = Preferences.INSTANCE.getPreferenceAsBool(FACEBOOK_POST_LIKES_KEY, false);
		}

		/**
		 * Updates the device token on the server
		 */
		private void updateDeviceToken() {
			// A registration needs both a non-empty device token and the logged-in flag. Calls
			// made during logout, after loggedIn has been set to false, therefore send nothing.
			if (!Strings.isNullOrEmpty(this.deviceToken) && this.loggedIn) {
				HttpClient.shared().registerDeviceToken();
			}
		}

		/**
		 * Executes the logout of the user
		 * This method does not remove the device token.
		 */
		private void internalLogout() {
			// Cancel all requests
			HttpClient.shared().cancelAllRequests();

			// Reset users data
			this.setEmail(null);
			// Every reset goes through the setters, so each change is also persisted: the null
			// strings remove their keys from the file.
			this.setPassword(null);
			this.setToken(null);
			this.setUploadToken(null);
			// loggedIn is turned off before the notification resets below, so their
			// updateDeviceToken calls find it false and send no registration request.
			this.setLoggedIn(false);
			// Passing null through setMe also removes the saved user JSON and skips the per-user
			// loading and crash-report tagging.
			Preferences.setMe(null);

			// Reset notification settings
			this.setNotificationsForComments(true);
			// The notification flags go back to true and are stored, which matches the default
			// read for missing keys.
			this.setNotificationsForFollower(true);
			this.setNotificationsForLikesOnImages(true);
			this.setNotificationsForLikesOnPosts(true);
			this.setNotificationsForLottery(true);

			// The Facebook flags are checked after the resets above, which never touch them, so
			// they still describe the session being ended. A Facebook login clears both flags, a
			// mere connection clears only its own, and the timeline and like-sharing flags are
			// left as they are.
			if ( this.loggedInWithFacebook ) {
				this.setConnectedWithFacebook(false);
				this.setLoggedInWithFacebook(false);

				// getActiveSession can return null, so it is checked before the session is closed
				// and its token information cleared.
				if (Session.getActiveSession() != null) {
					Log.v("Preferences", "Closing Facebook Session");
					Session.getActiveSession().closeAndClearTokenInformation();
				}
			}
			else if ( this.connectedWithFacebook ) {
				this.setConnectedWithFacebook(false);

				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
			}
		}
	}

	/**
	 * Private constructor to ensure a single instance of preferences
	 */
	private Preferences() {}

	/**
	 * Initializes the Preferences object
	 * @param context The current context of the app
	 */
	public static void initialize(Context context) {
		// The context must be set before General is built, because the General constructor reads
		// the file through this same instance.
		Preferences.getInstance().context = context;

		// Initialize the general preferences
		Preferences.getInstance().general = Preferences.getInstance().new General();

		// Load the "me" object if available
		String meJson = Preferences.getInstance().getPreferenceAsString(PREF_ME);

		// A missing or empty entry leaves me null. Otherwise the parsed user goes through setMe,
		// which writes it back and loads per-user settings into General, so General must already
		// exist at this point.
		if ( !Strings.isNullOrEmpty(meJson) ) {
			Preferences.setMe(JsonUtils.parse(meJson, User.class));
		}
	}

	/**
	 * Saves the "me" object, or removes it if no user is set
	 */
	public static void save() {
		// Save the "me" object
		if ( Preferences.getInstance().me != null ) {
			// The user is stored as a JSON string under PREF_ME, the same form initialize parses
			// on the next start.
			String serializedMe = JsonUtils.serializeObject(Preferences.getInstance().me);
			Preferences.getInstance().savePreference(PREF_ME, serializedMe);
		}
		else {
			// A null user removes the entry, so the next initialize does not restore anyone.
			Preferences.getInstance().clearPreferences(PREF_ME);
		}
	}
	
	/**
	 * Returns a shared instance of this class
	 * @return The shared instance of this class to keep preferences in one object
	 */
	private static Preferences getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the general preference of this app
	 */
	public static General general() {
		// Returns null until initialize has run.
		return Preferences.getInstance().general;
	}

	/**
	 * Returns the currently logged in user
	 */
	public static User me() {
		// Returns null when nobody is logged in, or before initialize has restored a saved user.
		return Preferences.getInstance().me;
	}

	/**
	 * Sets the currently logged in user
	 */
	public static void setMe(User me) {
		Preferences.getInstance().me = me;
		// Saving comes first, so the stored JSON always matches the field, including its removal
		// when me is null.
		Preferences.save();

		if ( me != null ) {
			// Load user's preferences for notifications and so
			Preferences.getInstance().general.loadNotificationSettings();
			Preferences.getInstance().general.loadFacebookSettings();

			// Set user on crashlytics
			Crashlytics.setUserIdentifier(me.getId().toString());
			// The email is taken from General's field, which loginWithFacebook never sets.
			Crashlytics.setUserEmail(Preferences.getInstance().general.email);
			Crashlytics.setUserName(me.getName());
		}
	}

	/**
	 * Clears all preferences for a given key
	 * @param preferenceKey The key to remove the preference for
	 */
	public void clearPreferences(String preferenceKey) {
		// Each call opens its own editor and commits it synchronously, so the removal is written
		// before the method returns.
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove(preferenceKey);
		editor.commit();
	}

	/**
	 * Commits all saved preferences
	 */
	public void commitPreferences() {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		// Every save and clear method commits its own editor, so the editor opened here holds no
		// changes when it is committed.
		editor.commit();
	}

	/**
	 * Returns the boolean value defined by the preference key. If the key doesn't exist, it returns false
	 * @param preferenceKey The key to search the boolean for
	 * @return The boolean associated with the given key
	 */
	public Boolean getPreferenceAsBool(String preferenceKey) {
		// Delegates with false as the value returned for a missing key.
		return getPreferenceAsBool(preferenceKey, false);
	}

	/**
	 * Returns the boolean value defined by the preference key. If the key doesn't exist, it returns the given defaultValue
	 * @param preferenceKey The key to search the boolean for
	 * @param defaultValue The default value to return if the key is not existing
	 * @return The boolean associated with the given key
	 */
	public Boolean getPreferenceAsBool(String preferenceKey, boolean defaultValue) {
		SharedPreferences prefs = getSharedPreferences();

		// The result is a boxed Boolean; the General fields unbox it when they assign it.
		return prefs.getBoolean(preferenceKey, defaultValue);
	}

	/**
	 * Returns the float value defined by the preference key. If the key doesn't exist, it returns -1
	 * @param preferenceKey The key to search the float for
	 * @return The float associated with the given key
	 */
	public float getPreferenceAsFloat(String preferenceKey) {
		SharedPreferences prefs = getSharedPreferences();

		return prefs.getFloat(preferenceKey, -1);
	}

	/**
	 * Returns the int value defined by the preference key. If the key doesn't exist, it returns 0
	 * @param preferenceKey The key to search the integer for
	 * @return The integer associated with the given key
	 */
	public int getPreferenceAsInt(String preferenceKey) {
		SharedPreferences prefs = getSharedPreferences();

		return prefs.getInt(preferenceKey, 0);
	}

	/**
	 * Returns the long value defined by the preference key. If the key doesn't exist, it returns -1
	 * @param preferenceKey The key to search the long for
	 * @return The long associated with the given key
	 */
	public Long getPreferenceAsLong(String preferenceKey) {
		SharedPreferences prefs = getSharedPreferences();

		return prefs.getLong(preferenceKey, -1);
	}

	/**
	 * Returns the string value defined by the preference key. If the key doesn't exist, it returns null
	 * @param preferenceKey The key to search the string for
	 * @return The string associated with the given key
	 */
	public String getPreferenceAsString(String preferenceKey) {
		SharedPreferences prefs = getSharedPreferences();

		return prefs.getString(preferenceKey, null);
	}

	/**
	 * Saves a boolean for a given key
	 * @param preferenceKey The key to save the boolean for
	 * @param boolValue The boolean to save for the given key
	 */
	public void savePreference(String preferenceKey, boolean boolValue) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(preferenceKey, boolValue);
		editor.commit();
	}

	/**
	 * Saves a float for a given key
	 * @param preferenceKey The key to save the float for
	 * @param floatValue The float to save for the given key
	 */
	public void savePreference(String preferenceKey, float floatValue) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(preferenceKey, floatValue);
		editor.commit();
	}

	/**
	 * Saves an integer for a given key
	 * @param preferenceKey The key to save the integer for
	 * @param intValue The integer to save for the given key
	 */
	public void savePreference(String preferenceKey, int intValue) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(preferenceKey, intValue);
		editor.commit();
	}

	/**
	 * Saves a long for a given key
	 * @param preferenceKey The key to save the long for
	 * @param longValue The long to save for the given key
	 */
	public void savePreference(String preferenceKey, Long longValue) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		// putLong takes a primitive, so a null longValue is unboxed and throws
		// NullPointerException before anything is written.
		editor.putLong(preferenceKey, longValue);
		editor.commit();
	}

	/**
	 * Saves a String for a given key
	 * @param preferenceKey The key to save the string for
	 * @param stringValue The string to save for the given key
	 */
	public void savePreference(String preferenceKey, String stringValue) {
		// General never passes null or empty strings here; for those it calls clearPreferences
		// instead.
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(preferenceKey, stringValue);
		editor.commit();
	}

	/**
	 * Returns the shared preferences of this app
	 * @return The preferences to use
	 */
	private SharedPreferences getSharedPreferences() {
		// The file is fetched on every read and write through the stored context, which initialize
		// must have set. MODE_PRIVATE keeps the file to this app.
		return this.context.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE
        );
	}

}
