/*
 * Login screen with two paths: a login and password form sent through the shared HttpClient, and,
 * when both social flags allow it, a Facebook session whose opening starts a server-side Facebook
 * login. On success either path finishes the hosting activity with RESULT_OK. An ApiException from
 * either path goes to handleApiException, which maps its code to a toast, a Facebook registration
 * fragment or the terms flow. loginType remembers the last path tried, so that accepting the terms
 * can replay it. The Facebook UiLifecycleHelper exists only if onCreateView created it, and each
 * lifecycle method forwards to it only then.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.addon.terms.Terms;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.exception.ApiException;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.util.FacebookUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;

/**
 * 
 * A fragment for login.
 * 
 */
public class LoginFragment extends Fragment implements Session.StatusCallback {

	private static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Which login path was tried last; the terms callback reads it to retry the same path.
	 */
	private enum LoginType {
		NORMAL, FACEBOOK;
	}

	private ImageButton facebookLogin;
	private TextView chooserLabel;
	private EditText loginField;
	private EditText passwordField;
	private Button submitButton;

	private LoginType loginType;
	/**
	 * Stays null when Facebook login is disabled, so every forwarding method checks it before use.
	 */
	private UiLifecycleHelper facebookUiHelper;

	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.login_frame, null);
		facebookLogin = (ImageButton) v.findViewById(R.id.facebook_login);
		chooserLabel = (TextView) v.findViewById(R.id.chooser);
		loginField = (EditText) v.findViewById(R.id.login);
		passwordField = (EditText) v.findViewById(R.id.password);
		submitButton = (Button) v.findViewById(R.id.submit);

		// Both flags must be true; otherwise no helper is made and the Facebook button and chooser
		// label are hidden, so the Facebook path can't be started from this screen.
		if (Definitions.social().isFacebookAvailable() && Definitions.social().isFacebookLoginAvailable()) {
			facebookUiHelper = new UiLifecycleHelper(getActivity(), this);
			facebookUiHelper.onCreate(savedInstanceState);
		} else {
			facebookLogin.setVisibility(View.GONE);
			chooserLabel.setVisibility(View.GONE);
		}

		facebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFacebook(v);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit(v);
			}
		});

		v.findViewById(R.id.registration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onRegistration(v);
			}
		});

		v.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onForgotPassword(v);
			}
		});

		v.requestFocus();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// UiLifecycleHelper needs each lifecycle event forwarded to keep the active Facebook
		// session and its callback in step with the fragment.
		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onResume();
		}

		Tracking.shared().gaTrackView(R.string.tracking_login);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onPause();
		}
	}

	@Override
	public void onDestroy() {
		// Forwarded before super.onDestroy, while the fragment is still attached.
		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {
		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onStop();
		}

		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands the result of the Facebook login activity to the helper so the session can finish
		// opening and report back through call().
		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the Facebook session state in the same bundle so it can be restored through
		// onCreate in onCreateView.
		if (Definitions.social().isFacebookAvailable() && facebookUiHelper != null) {
			facebookUiHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * Called, when the Facebook button is tapped.
	 * 
	 * @param v
	 *            the caller
	 */
	private void onFacebook(final View v) {
		// Set first so a later terms acceptance replays the Facebook path.
		loginType = LoginType.FACEBOOK;

		// A closed session can't be reopened, so a new one replaces it as the active session.
		Session session = Session.getActiveSession();

		if (session.isClosed()) {
			session = new Session(getActivity());
			Session.setActiveSession(session);
		}

		if (!session.isOpened()) {
			// Asks for read access with the email permission; SSO_WITH_FALLBACK tries the Facebook
			// app first and falls back to a web dialog. The outcome arrives in call() because this
			// fragment is the callback.
			session.openForRead(new Session.OpenRequest(this).setDefaultAudience(SessionDefaultAudience.EVERYONE)
					.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setPermissions("email")
					.setCallback(this));
		} else {
			// Already open: skips the dialog and goes straight to the server login by calling the
			// callback with no exception.
			call(session, session.getState(), null);
		}
	}

	/**
	 * Called, when the submit button is tapped.
	 * 
	 * @param v
	 *            the caller
	 */
	private void onSubmit(final View v) {
		loginType = LoginType.NORMAL;

		KeyboardUtils.hideKeyboard(getActivity());

		final String login = loginField.getText().toString();
		final String password = passwordField.getText().toString();

		// Empty fields only show a toast; no request is sent.
		if (!validateLoginData(login, password)) {
			Toast.makeText(getActivity(), R.string.toast_login_not_valid, Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog dialog = ProgressUtils.showDefaultDialog(getActivity());
			// Disabling the tapped button stops duplicate requests; only onFailure enables it
			// again, since success finishes the activity.
			v.setEnabled(false);

			HttpClient.shared().login(login, password, new ResponseHandler<Void>() {

				@Override
				public void onSuccess(final Void response) {
					ProgressUtils.hideDialog(dialog);

					// The response can arrive after the fragment is detached, when getActivity()
					// returns null.
					if (getActivity() != null) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}

				@Override
				public void onFailure(final Throwable throwable) {
					ProgressUtils.hideDialog(dialog);

					// Toasts need an attached fragment; the button is still enabled again below
					// whether or not it is attached.
					if (isAdded()) {
						if (throwable instanceof ApiException) {
							handleApiException((ApiException) throwable);
						} else {
							Toast.makeText(getActivity(), R.string.toast_login_failed, Toast.LENGTH_LONG).show();
						}
					}

					v.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Called, when the registration button is tapped.
	 * 
	 * @param v
	 *            the caller
	 */
	private void onRegistration(final View v) {
		// Open a WebView to display the registration page.
		final Intent intent = new Intent(getActivity(), WebViewActivity.class);
		// The registration link travels in the "URL" extra.
		intent.putExtra("URL", Definitions.config().getRegistrationLinkForNewUsers());
		getActivity().startActivity(intent);
	}

	/**
	 * Called, when the forgot password button is tapped.
	 * 
	 * @param v
	 *            the caller
	 */
	private void onForgotPassword(final View v) {
		// Open a WebView to display the forgot password page.
		final Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("URL", Definitions.config().getForgotPasswordLink());
		getActivity().startActivity(intent);
	}

	/**
	 * Checks, if the given login and password are valid.
	 * 
	 * @param user
	 *            the login of the user
	 * @param password
	 *            the password
	 * @return true if the data seems valid
	 */
	private boolean validateLoginData(final String user, final String password) {
		// Only checks for null or empty, so a login of a single space passes and is sent to the
		// server.
		return !Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password);
	}

	/**
	 * Facebook status callback, reached from the SDK while opening and directly from onFacebook.
	 * An exception goes to FacebookUtils, an opened session starts the server login, and any other
	 * state, such as still opening, is ignored. Each call with an opened session starts a new
	 * server login.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			FacebookUtils.handleException(exception, getActivity());
		} else if (session.isOpened()) {
			HttpClient.shared().loginWithFacebook(new ResponseHandler<Void>() {

				@Override
				public void onSuccess(final Void response) {
					if (getActivity() != null) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}

				@Override
				public void onFailure(final Throwable throwable) {

					if (isAdded()) {
						// Close the Facebook session and clear its token
						if (Session.getActiveSession() != null) {
							// After a failed server login the session is closed, so the next tap
							// on the Facebook button finds it closed and starts a fresh session
							// instead of reusing the rejected one.
							Session.getActiveSession().closeAndClearTokenInformation();
						}

						if (throwable instanceof ApiException) {
							handleApiException((ApiException) throwable);
						} else {
							Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();

							// Non-API failures are logged and also sent to Crashlytics, unlike the
							// normal-login path, which only shows a toast.
							Log.e(TAG, "Error on Facebook: " + throwable.getMessage(), throwable);
							Crashlytics.logException(throwable);
						}
					}
				}
			});
		}
	}

	/**
	 * Handles an exception returned by the api.
	 * 
	 * @param e
	 *            the exception
	 */
	private void handleApiException(final ApiException e) {
		switch (e.getCode()) {
		case Defaults.API_FB_SESSION_NOT_OPEN:
			Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
			break;
		case Defaults.API_FB_INVALID_ACCESSTOKEN:
			Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
			break;
		case Defaults.API_FB_ACCOUNT_MISMATCH:
			Toast.makeText(getActivity(), R.string.toast_facebook_account_mismatch, Toast.LENGTH_SHORT).show();
			break;
		case Defaults.API_FB_ACCOUNT_NOT_VERIFIED:
			Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
			break;
		case Defaults.API_FB_USER_NOT_FOUND:
			// Show the registration form
			Fragment fragment = null;

			// The app name chooses the registration fragment: "regionaut" and "woche" get the RMA
			// variant, every other name the default one.
			if ("regionaut".equals(Definitions.api().getAppName()) || "woche".equals(Definitions.api().getAppName())) {
				fragment = new RMAFacebookRegistrationFragment();
			} else {
				fragment = new FacebookRegistrationFragment();
			}

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Replaces the content of fullscreen_frame and is added to the back stack, so Back
			// returns to this login form.
			ft.replace(R.id.fullscreen_frame, fragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		case Defaults.API_FB_USER_NOT_ACTIVE:
			Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
			break;
		case Defaults.API_TERMS_NOT_ACCEPTED:
			// Terms not accepted: show them and retry the login once they are accepted
			Terms.getInstance(getActivity().getApplicationContext()).denyTerms();
			Terms.getInstance(getActivity().getApplicationContext()).showUpdatedTermsInFragment(this,
					new Terms.TermsCallback() {

						@Override
						public void onCompletion(boolean completed) {
							Log.i(TAG, "User did accept Terms? " + completed);

							if (completed) {
								// loginType is set here, because both login paths assign it before
								// sending any request. Replaying with the same buttons makes
								// onSubmit read the fields again and disable the submit button
								// again.
								switch (loginType) {
								case NORMAL:
									onSubmit(submitButton);
									break;
								case FACEBOOK:
									onFacebook(facebookLogin);
									break;
								default:
									break;
								}
							} else {
								// Declining the terms only shows a dialog; no login is retried.
								Terms.getInstance(getActivity().getApplicationContext()).showTermsNotAcceptedDialog(
										LoginFragment.this);
							}
						}
					});
			break;
		default:
			Toast.makeText(getActivity(), R.string.toast_login_failed, Toast.LENGTH_SHORT).show();
			break;
		}

		// Every API error is logged after handling, including the cases that only open a fragment
		// or the terms.
		Log.e(TAG, "ApiException: " + e.getCode(), e);
	}
}
