/*
 * Wraps the Facebook SDK's active Session to give callers an access token that has the read
 * ("email") or publish permissions they need. A session counts as logged in only in three states.
 * A token merely loaded from cache is first reopened with the requested permissions, and missing
 * permissions trigger a new-permission request. Only after that does the token reach a callback.
 * login, like and getAccessToken all route through this flow, and handleException turns SDK errors
 * into a log entry or a toast.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;

import de.belmevan.pulsschlag.R;

import java.util.List;

public class FacebookUtils {
	private static final String TAG = FacebookUtils.class.getSimpleName();

	/**
	 * A user cancelling the login is only logged verbosely; every other exception also shows a
	 * short error toast.
	 */
	public static void handleException(Exception exception, Context context) {
		if (exception instanceof FacebookOperationCanceledException)
			Log.v(TAG, "User cancelled Login");
		else {
			Toast.makeText(context, R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Facebook Exception: " + exception.getMessage(), exception);
		}
	}

	/**
	 * The null test on session comes first, so isSessionStateValid is only reached with the state
	 * of an existing session.
	 */
	private static boolean isLoggedIn() {
		// GET SESSION
		Session session = Session.getActiveSession();

		// TAKE SESSION STATE
		SessionState state = session != null ? session.getState() : null;

		// CHECK SESSION
		return session != null && isSessionStateValid(state);
	}

	private static boolean isSessionStateValid(SessionState state) {
		boolean resultState;

		// OPENED, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED count as valid; every other state
		// makes the session count as logged out.
		switch (state) {
		case OPENED:
			resultState = true;
			break;
		case CREATED_TOKEN_LOADED:
			resultState = true;
			break;
		case OPENED_TOKEN_UPDATED:
			resultState = true;
			break;
		default:
			resultState = false;
			break;
		}

		return resultState;
	}

	private static void refreshCreatedToken(final Activity activity, final Callback callback, FacebookPermissions permission) {
		Session session = Session.getActiveSession();

		// Does nothing unless the token was only loaded from cache; in any other state neither
		// callback method is invoked.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			switch (permission) {
			case READ: {
				// OPEN SESSION FOR READ (EMAIL) IF ITS NEEDED
				Session.OpenRequest request = new Session.OpenRequest(activity).setPermissions("email");
				// The SDK calls this back after the open attempt: an opened session passes its
				// token on, anything else passes the SDK's exception, which may be null.
				request.setCallback(new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened())
							callback.onSuccess(session.getAccessToken());
						else
							callback.onFailure(exception);
					}
				});
				Session.getActiveSession().openForRead(request);
				break;
			}
			case PUBLISH: {
				// OPEN SESSION FOR PUBLISH IF ITS NEEDED
				Session.OpenRequest request = new Session.OpenRequest(activity).setPermissions("publish_actions",
						"publish_stream");
				request.setCallback(new Session.StatusCallback() {
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened())
							callback.onSuccess(session.getAccessToken());
						else
							callback.onFailure(exception);
					}
				});
				Session.getActiveSession().openForPublish(request);
				break;
			}
			}
		}
	}

	/**
	 * Runs the READ flow. If it fails, the active session is opened with the login UI allowed, but
	 * its status callback is empty, so the handler is not called from that path.
	 */
	public static void login(Activity activity, final FacebookHandler handler) {
		FacebookUtils.executeFacebookAction(activity, new Callback() {

			@Override
			public void onSuccess(String accessToken) {
				handler.onAction(accessToken);
			}

			@Override
			public void onFailure(Throwable exception) {
				Session.openActiveSession(activity, true, new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {
					}
				});
			}
		}, FacebookPermissions.READ);
	}

	public static void logout() {
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	public static void like(final Activity activity, String url) {
		// Runs the PUBLISH permission flow with empty callbacks, so its outcome is not reported to
		// the caller.
		FacebookUtils.executeFacebookAction(activity, new Callback() {
			@Override
			public void onSuccess(String accessToken) {
			}

			@Override
			public void onFailure(Throwable exception) {
			}
		}, FacebookPermissions.PUBLISH);
	}

	public static void getAccessToken(Activity activity, final FacebookHandler handler) {
		// There are three outcomes: a cached token is reopened for READ and its token is passed
		// on, an already opened session hands over its token directly, and a logged-out state
		// reports failure.
		if (isLoggedIn()) {
			// REFRESH TOKEN IF IS CREATED_TOKEN_LOADED
			Session session = Session.getActiveSession();
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				refreshCreatedToken(activity, new Callback() {

					@Override
					public void onSuccess(String accessToken) {
						handler.onAction(accessToken);
					}

					@Override
					public void onFailure(Throwable exception) {
						// Any refresh failure is replaced by a FacebookException with code 0; the
						// original exception is not passed on.
						handler.onFailure(new FacebookException("Cant get AccessToken", 0));
					}
				}, FacebookPermissions.READ);
			} else { // JUST EXECUTE THE ACTION
				handler.onAction(Session.getActiveSession().getAccessToken());
			}

		} else { // CALL ONFAILURE
			handler.onFailure(new FacebookException("not logged in", 0));
		}
	}

	public static void executeFacebookAction(final Activity activity, final Callback callback,
			FacebookPermissions requestedPermission) {

		if (isLoggedIn()) {
			// REFRESH TOKEN IF IS CREATED_TOKEN_LOADED
			Session session = Session.getActiveSession();
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				refreshCreatedToken(activity, new Callback() {

					@Override
					public void onSuccess(String accessToken) {
						// After a successful reopen, the whole check runs again with the now
						// opened session, including the permission test below.
						executeFacebookAction(activity, callback, requestedPermission);
					}

					@Override
					public void onFailure(Throwable exception) {
						callback.onFailure(exception);
					}
				}, requestedPermission);
			}

			// CHECK PERMISSIONS
			List<String> grantedPermissions = session.getPermissions();

			// When a permission is missing, a new-permission request is started and the method
			// returns without invoking either callback method. For example, READ without "email"
			// leads to a request for "email".
			switch (requestedPermission) {
			case READ: {
				if (!grantedPermissions.contains("email")) {
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, "email")
							.setDefaultAudience(SessionDefaultAudience.EVERYONE);
					Session.getActiveSession().requestNewReadPermissions(request);
					return;
				}
				break;
			}
			case PUBLISH: {
				boolean allGranted = grantedPermissions.contains("publish_actions")
						&& grantedPermissions.contains("publish_stream");
				if (!allGranted) {
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity,
							"publish_stream", "publish_actions");
					Session.getActiveSession().requestNewPublishPermissions(request);
					return;
				}
				break;
			}
			}

			callback.onSuccess(Session.getActiveSession().getAccessToken());
		} else { // CALL ONFAILURE
			// A logged-out session reports failure with a null throwable, so onFailure
			// implementations must accept null.
			callback.onFailure(null);
		}
	}

	private enum FacebookPermissions {
		READ, PUBLISH;
	}

	public static interface Callback {
		public void onSuccess(String result);

		public void onFailure(Throwable exception);
	}

	/**
	 * Carries a numeric code next to the message; every construction in this class passes 0.
	 */
	public static class FacebookException extends Exception {
		public FacebookException(String detailMessage, int code) {
			super(detailMessage);
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		private static final long serialVersionUID = 1L;

		private int mCode;
	}

	public static interface FacebookHandler {
		public void onAction(String accessToken);

		public void onFailure(FacebookException e);
	}
}
