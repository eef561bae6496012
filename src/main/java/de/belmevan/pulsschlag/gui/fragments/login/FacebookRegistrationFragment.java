/*
 * Runs a Facebook registration that first asks for gender, place and consent to the disclaimer and
 * privacy terms. onCreateView wires the gender dialog and the SelectPlaceFragment picker, whose
 * answer arrives in onRealmSelected, and turns marked passages of the legal texts into links. On
 * submit, validate must pass; then a Facebook session is opened for read with the email
 * permission, or used directly if already open. FacebookStatusCallback sends the registration once
 * that session is open. A UiLifecycleHelper gets each lifecycle call, and the form survives
 * recreation through the saved-state bundle.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.exception.ApiException;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.util.FacebookUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookRegistrationFragment extends Fragment implements SelectPlaceFragment.Callback {

    private static final String TAG = FacebookRegistrationFragment.class.getSimpleName();
    /**
     * Non-greedy, so each marked passage matches on its own; for "Read
     * [DISCLAIMER]terms[/DISCLAIMER] now" group 1 is terms, and onCreateView drops the markers.
     */
    private static Pattern disclaimerPattern = Pattern.compile("\\[DISCLAIMER\\](.+?)\\[/DISCLAIMER\\]");
    private static Pattern privacyPattern = Pattern.compile("\\[PRIVACY\\](.+?)\\[/PRIVACY\\]");

    private CheckBox disclaimerCheckBox;
    private CheckBox privacyCheckBox;
    private TextView placeLabel;
    private TextView genderLabel;

    private ProgressDialog progressDialog;

    /**
     * Set by onRealmSelected or by restored state; null means no place yet and fails validate.
     */
    private Realm selectedRealm;
    /**
     * Index into gender_array, or -1 while nothing is chosen; validate rejects -1.
     */
    private int selectedGender = -1;

    // facebook
    private UiLifecycleHelper facebookUiHelper;
    /**
     * The same instance is handed to the UiLifecycleHelper and to the session open request, so
     * both paths end in one call method that checks requestedRegistration.
     */
    private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();
    /**
     * Set by a submit that passed validation. The status callback registers only then, once.
     */
    private boolean requestedRegistration = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.facebook_registration_frame, null);
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        v.findViewById(R.id.submit).setOnClickListener( registerWithFacebook() );

        // The helper is created before anything else is restored and receives savedInstanceState
        // so it can restore its own session state; the lifecycle methods below forward to it.
        facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
        facebookUiHelper.onCreate(savedInstanceState);

        // define some interagable references
        disclaimerCheckBox = (CheckBox) v.findViewById(R.id.disclaimer);
        privacyCheckBox = (CheckBox) v.findViewById(R.id.privacy);
        placeLabel = (TextView) v.findViewById(R.id.place);
        genderLabel = (TextView) v.findViewById(R.id.gender);

        final TextView disclaimerView = (TextView) v.findViewById(R.id.disclaimer_text);
        final TextView privacyView = (TextView) v.findViewById(R.id.privacy_text);

        final String[] items = getResources().getStringArray(R.array.gender_array);

        // Keys match those written in onSaveInstanceState; a fresh start leaves the defaults of
        // null and -1.
        if (savedInstanceState != null) {
            selectedRealm = (Realm) savedInstanceState.getSerializable("realm");
            selectedGender = savedInstanceState.getInt("gender", -1);
            disclaimerCheckBox.setChecked(savedInstanceState.getBoolean("disclaimer", false));
            privacyCheckBox.setChecked(savedInstanceState.getBoolean("privacy", false));
        }

        // When the place picker or a legal text, opened with replace, is popped from the back
        // stack, onCreateView runs again, and these retained fields repaint the labels in black.
        if (selectedRealm != null) {
            placeLabel.setTextColor(getResources().getColor(R.color.black));
            placeLabel.setText(selectedRealm.getName());
        }
        if (selectedGender != -1) {
            genderLabel.setTextColor(getResources().getColor(R.color.black));
            genderLabel.setText(items[selectedGender]);
        }

        // Built over the same array as the labels, so the dialog's which index is the value stored
        // in selectedGender.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);

        genderLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.shared().gaTrackView(R.string.tracking_login_selectgender);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.gender_prompt)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // set value
                                selectedGender = which;
                                String chose = adapter.getItem(which);
                                genderLabel.setText(chose);
                                genderLabel.setTextColor(getResources().getColor(R.color.black));
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
        placeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // replace swaps this fragment's view out; the picker reports back through
                // onRealmSelected.
                ft.replace(R.id.fullscreen_frame, new SelectPlaceFragment().setCallback(FacebookRegistrationFragment.this));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // disclaimer
        SpannableStringBuilder disclaimerBuilder = new SpannableStringBuilder(disclaimerView.getText().toString());
        // The matcher reads the builder itself and starts over after each replacement, since a
        // replacement shortens the builder and moves the later passages.
        Matcher matcher = disclaimerPattern.matcher(disclaimerBuilder);
        while (matcher.find()) {
            // Positions are read before the builder is edited, since the replacement below shifts
            // them.
            int start = matcher.start();
            int end = matcher.end();
            String txt = matcher.group(1);
            SpannableString found = new SpannableString(txt);
            // The span covers the whole inner text, so the entire passage reacts to a tap and
            // opens FullscreenDisclaimerFragment.
            found.setSpan(new LinkSpan(getResources(), Color.TRANSPARENT) {
                @Override
                public void onClick(View widget) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    ft.replace(R.id.fullscreen_frame, new FullscreenDisclaimerFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }, 0, found.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Replaces the match, both markers included, with the spanned inner text; the 30
            // characters of [DISCLAIMER]terms[/DISCLAIMER] become the 5 of terms.
            disclaimerBuilder.replace(start, end, found);
            matcher.reset();
        }
        // The builder keeps the link spans, but they react to taps only after
        // activateClickableSpans.
        disclaimerView.setText(disclaimerBuilder);
        ViewUtils.activateClickableSpans(disclaimerView);

        // privacy
        SpannableStringBuilder privacyBuilder = new SpannableStringBuilder(privacyView.getText().toString());
        // Same rewrite for the privacy markers, linking to FullscreenPrivacyFragment; a text
        // without markers stays unchanged.
        matcher = privacyPattern.matcher(privacyBuilder);
        while (matcher.find()) {
            String txt = matcher.group(1);
            SpannableString found = new SpannableString(txt);
            found.setSpan(new LinkSpan(getResources(), Color.TRANSPARENT) {
                @Override
                public void onClick(View widget) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    ft.replace(R.id.fullscreen_frame, new FullscreenPrivacyFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }, 0, found.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Both arguments are evaluated before replace runs, so they still refer to the match
            // just found.
            privacyBuilder.replace(matcher.start(), matcher.end(), found);
            matcher.reset();
        }
        privacyView.setText(privacyBuilder);
        ViewUtils.activateClickableSpans(privacyView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookUiHelper.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_login_additional);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        facebookUiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        facebookUiHelper.onStop();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook
        facebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper writes its session state into the same bundle before the form fields are
        // added.
        facebookUiHelper.onSaveInstanceState(outState);

        outState.putSerializable("realm", selectedRealm);
        outState.putInt("gender", selectedGender);
        outState.putBoolean("disclaimer", disclaimerCheckBox.isChecked());
        outState.putBoolean("privacy", privacyCheckBox.isChecked());

        super.onSaveInstanceState(outState);
    }

    /**
     * Callback from SelectPlaceFragment
     */
    @Override
    public void onRealmSelected(Realm realm) {
        // Only the text is set here; the black text color comes from onCreateView when
        // selectedRealm is non-null.
        selectedRealm = realm;
        placeLabel.setText(realm.getName());
    }

    /**
     * Builds the submit listener. It shows the progress dialog and sets requestedRegistration
     * before touching the session, since an already open session makes the callback run at once.
     */
    private View.OnClickListener registerWithFacebook() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validate()) {
                    progressDialog = ProgressUtils.showDefaultDialog(getActivity());
                    requestedRegistration = true;

                    Session session = Session.getActiveSession();
                    // A closed session is replaced by a new active one so it can be opened again;
                    // this is also the path after a session is closed for API_FB_SESSION_NOT_OPEN.
                    if (session.isClosed()) {
                        session = new Session(getActivity());
                        Session.setActiveSession(session);
                    }

                    // A session not yet open is opened for read with this fragment as requester,
                    // so the login result comes back through onActivityResult to the helper.
                    if (!session.isOpened()) {
                        session.openForRead(new Session.OpenRequest(FacebookRegistrationFragment.this)
                                .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                                .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                                .setPermissions("email")
                                .setCallback(facebookStatusCallback));
                    } else {
                        // An open session skips login: the callback is called directly with the
                        // current state and no exception, which starts the registration right
                        // away.
                        facebookStatusCallback.call(session, session.getState(), null);
                    }
                }
            }
        };
        return clickListener;
    }

    /**
     * Every check runs without stopping at the first failure, so the gender and place labels are
     * both marked or cleared on each submit. The checkboxes get no marking; one toast covers
     * either being unchecked. Gender chosen, no place and privacy unchecked give a white gender
     * label, an error-colored place label, one toast and false.
     */
    private boolean validate() {
        boolean isValid = true;

        // gender
        if (selectedGender == -1) {
            isValid = false;
            updateViewForValidation(genderLabel, true);
        } else {
            updateViewForValidation(genderLabel, false);
        }

        if (selectedRealm == null) {
            isValid = false;
            updateViewForValidation(placeLabel, true);
        } else {
            updateViewForValidation(placeLabel, false);
        }

        if (!disclaimerCheckBox.isChecked()) {
            isValid = false;
        }
        if (!privacyCheckBox.isChecked()) {
            isValid = false;
        }
        if( (! disclaimerCheckBox.isChecked()) || (! privacyCheckBox.isChecked()) ) {
            Toast.makeText(getActivity(), R.string.toast_facebook_registration_disclaimer_privacy, Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    /**
     * Generic so the view comes back with its own type; error paints errorcolor, otherwise the
     * background is reset to white.
     */
    private <T extends View> T updateViewForValidation(T v, boolean error) {
        v.setBackgroundColor( error ? getResources().getColor(R.color.errorcolor) : Color.WHITE);
        return v;
    }

    // inner classes

    class FacebookStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // A Facebook error ends the attempt: the dialog from submit is hidden and the
            // exception is handed to FacebookUtils.
            if (exception != null) {
                ProgressUtils.hideDialog(progressDialog);
                FacebookUtils.handleException(exception, getActivity());

            } else {
                // The callback fires on every session state change. Registration is sent only once
                // the session is open after a submit.
                if (session.isOpened() && requestedRegistration) {
                    // Cleared before the request, so further state changes of the same session do
                    // not send a second registration.
                    requestedRegistration = false;
                    // Index 0 gives male and any other index gives female; validate has already
                    // ruled out -1.
                    String genderValue = selectedGender == 0 ? "male" : "female";
                    HttpClient.shared().registerWithFacebook(selectedRealm, genderValue, new ResponseHandler<Void>() {
                                @Override
                                public void onSuccess(Void response) {
                                    ProgressUtils.hideDialog(progressDialog);
                                    // Reports success to the calling activity before closing it, if it is still there.
                                    if (getActivity() != null) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    // The dialog is hidden before the attachment check so it
                                    // closes even when the fragment is gone.
                                    ProgressUtils.hideDialog(progressDialog);
                                    // Without an attached activity there is no context for a
                                    // toast, so nothing more is shown or logged.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (throwable instanceof ApiException) {
                                        ApiException e = (ApiException) throwable;
                                        // Every code, the default included, gets a toast; only
                                        // session-not-open also closes the active session and
                                        // clears its token, so the next submit creates a new
                                        // session.
                                        switch (e.getCode()) {
                                            case Defaults.API_FB_SESSION_NOT_OPEN:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                // close session
                                                if (Session.getActiveSession() != null)
                                                    Session.getActiveSession().closeAndClearTokenInformation();
                                                break;

                                            case Defaults.API_FB_INVALID_ACCESSTOKEN:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                break;

                                            // Account mismatch is the one code with its own
                                            // message; the other codes share the login-failed
                                            // text.
                                            case Defaults.API_FB_ACCOUNT_MISMATCH:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_account_mismatch, Toast.LENGTH_SHORT).show();
                                                break;

                                            case Defaults.API_FB_ACCOUNT_NOT_VERIFIED:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                break;

                                            case Defaults.API_FB_USER_NOT_FOUND:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                break;

                                            case Defaults.API_FB_USER_NOT_ACTIVE:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                break;


                                            default:
                                                Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                                break;
                                        }

                                        // Logged after the toast for every API code, with the
                                        // exception attached.
                                        Log.e(TAG, "ApiException: " + e.getCode(), e);
                                    } else {
                                        // Errors other than ApiException get the generic message.
                                        Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
                                        Log.e(TAG, "Error on Facebook: " + throwable.getMessage(), throwable);
                                    }
                                }
                            }
                    );
                }
            }
        }
    }


}
