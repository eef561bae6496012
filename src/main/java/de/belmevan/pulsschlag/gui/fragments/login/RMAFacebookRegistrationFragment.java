/*
 * Collects a gender, a place and consent to the disclaimer and privacy terms, then registers the
 * user with the app's server through a Facebook login. The choices live in fields that
 * onCreateView restores from the instance-state bundle and onSaveInstanceState writes back.
 * Picking a place opens SelectPlaceFragment, which hands the result back through onRealmSelected.
 * A submit that passes validate sets requestedRegistration and opens or reuses the active Facebook
 * session. FacebookStatusCallback then sends the registration once the session is open, and the
 * response either finishes the activity with RESULT_OK or shows a toast.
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

public class RMAFacebookRegistrationFragment extends Fragment implements SelectPlaceFragment.Callback {
    private static final String TAG = RMAFacebookRegistrationFragment.class.getSimpleName();
    /**
     * The lazy group makes two tagged passages in one text match separately, and group 1 keeps
     * only the inner text, so the tags are removed. A tag with nothing between it, or a passage
     * that spans a line break, does not match and stays as plain text.
     */
    private static Pattern disclaimerPattern = Pattern.compile("\\[DISCLAIMER\\](.+?)\\[/DISCLAIMER\\]");
    private static Pattern privacyPattern = Pattern.compile("\\[PRIVACY\\](.+?)\\[/PRIVACY\\]");
    private static Pattern informationsPattern = Pattern.compile("\\[INFO\\](.+?)\\[/INFO\\]");

    /**
     * -1 means nothing is chosen yet, and validate checks for it. Otherwise it is an index into
     * R.array.gender_array, and the status callback maps 0 to "male" and every other index to
     * "female".
     */
    private int selectedGender = -1;
    private Realm selectedRealm;

    private UiLifecycleHelper facebookUiHelper;
    /**
     * The same instance goes to UiLifecycleHelper and to the open request, so both routes reach
     * the same requestedRegistration check.
     */
    private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();
    /**
     * Set by a submit that passed validation. The status callback registers only then, once.
     */
    private boolean requestedRegistration = false;
    private TextView placeLabel, genderLabel, informationsTextView;
    private CheckBox disclaimerCheckBox, privacyCheckBox;
    /**
     * Shown by each submit that passes validation, and hidden by the exception path or by either
     * response handler.
     */
    private ProgressDialog progressDialog;

    public RMAFacebookRegistrationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rma_facebook_registration_frame, null);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        v.findViewById(R.id.submit).setOnClickListener(registerWithFacebook());

        // The helper is built here, so the lifecycle overrides below, which all dereference it,
        // rely on onCreateView having run first.
        facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
        facebookUiHelper.onCreate(savedInstanceState);

        disclaimerCheckBox = (CheckBox) v.findViewById(R.id.disclaimer);
        privacyCheckBox = (CheckBox) v.findViewById(R.id.privacy);
        placeLabel = (TextView) v.findViewById(R.id.place);
        genderLabel = (TextView) v.findViewById(R.id.gender);
        informationsTextView = (TextView) v.findViewById(R.id.informations);
        final TextView disclaimerView = (TextView) v.findViewById(R.id.disclaimer_text);
        final TextView privacyView = (TextView) v.findViewById(R.id.privacy_text);

        final String[] items = getResources().getStringArray(R.array.gender_array);

        // Restoring comes before the label blocks so those blocks display the restored choices.
        if (savedInstanceState != null) {
            selectedRealm = (Realm) savedInstanceState.getSerializable("realm");
            selectedGender = savedInstanceState.getInt("gender", -1);
            disclaimerCheckBox.setChecked(savedInstanceState.getBoolean("disclaimer", false));
            privacyCheckBox.setChecked(savedInstanceState.getBoolean("privacy", false));
        }

        // The field can also be set without a bundle: when this fragment returns from the back
        // stack, the instance and its fields survive but the view is rebuilt, and this block
        // repaints the new label.
        if (selectedRealm != null) {
            placeLabel.setTextColor(getResources().getColor(R.color.black));
            placeLabel.setText(selectedRealm.getName());
        }

        if (selectedGender != -1) {
            genderLabel.setTextColor(getResources().getColor(R.color.black));
            // The saved index must be within the bounds of the gender array, or this lookup
            // throws.
            genderLabel.setText(items[selectedGender]);
        }

        // The adapter is built from the same array as items, so the dialog position `which` equals
        // the index that is saved and restored.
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
                // This fragment is passed as the callback, and the reference lives only in the new
                // fragment's field.
                ft.replace(R.id.fullscreen_frame, new SelectPlaceFragment().setCallback(RMAFacebookRegistrationFragment.this));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // toString drops any spans the layout text carried, so only the links built below remain.
        SpannableStringBuilder ssb = new SpannableStringBuilder(informationsTextView.getText().toString());
        // The matcher reads the builder itself and starts over after each replacement, since a
        // replacement shortens the builder and moves the later passages.
        Matcher m = informationsPattern.matcher(ssb);

        // Example: "See [INFO]details[/INFO] here" matches from 4 to 24, and replacing that range
        // with the link text "details" leaves "See details here".
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();

            SpannableString found = new SpannableString(m.group(1));
            // Clicking the link shows the informations fragment in the fullscreen frame, and it is
            // added to the back stack so Back returns to this form.
            found.setSpan(new LinkSpan(getResources(), 0) {
                @Override
                public void onClick(View widget) {
                    FragmentManager fm = RMAFacebookRegistrationFragment.this.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.fullscreen_frame, new FullscreenInformationsFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }, 0, found.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.replace(start, end, found);
            m.reset();
        }

        informationsTextView.setText(ssb);
        // This runs after setText, so it acts on the text that carries the new spans.
        ViewUtils.activateClickableSpans(informationsTextView);

        SpannableStringBuilder ssbDisclaimer = new SpannableStringBuilder(disclaimerView.getText().toString());
        m = disclaimerPattern.matcher(ssbDisclaimer);

        // Same replacement loop as above, with a link to the disclaimer fragment.
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();

            SpannableString found = new SpannableString(m.group(1));
            found.setSpan(new LinkSpan(getResources(), 0) {
                @Override
                public void onClick(View widget) {
                    FragmentManager fm = RMAFacebookRegistrationFragment.this.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.fullscreen_frame, new FullscreenDisclaimerFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }, 0, found.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssbDisclaimer.replace(start, end, found);
            m.reset();
        }

        disclaimerView.setText(ssbDisclaimer);
        ViewUtils.activateClickableSpans(disclaimerView);

        SpannableStringBuilder ssbPrivacy = new SpannableStringBuilder(privacyView.getText().toString());
        m = privacyPattern.matcher(ssbPrivacy);

        // Same loop again. Here start and end are read straight from the matcher, which is safe
        // because reset only comes after the replace.
        while (m.find()) {
            SpannableString found = new SpannableString(m.group(1));
            found.setSpan(new LinkSpan(getResources(), 0) {
                @Override
                public void onClick(View widget) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.fullscreen_frame, new FullscreenPrivacyFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }, 0, found.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssbPrivacy.replace(m.start(), m.end(), found);
            m.reset();
        }

        privacyView.setText(ssbPrivacy);
        ViewUtils.activateClickableSpans(privacyView);

        return v;
    }

    /**
     * Also runs on each return from the place picker or the fullscreen texts, so each return is
     * tracked again.
     */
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
        // Forwarding lets the helper complete the Facebook login that openForRead started with
        // this fragment as its source.
        facebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones read in onCreateView.
        facebookUiHelper.onSaveInstanceState(outState);
        outState.putSerializable("realm", selectedRealm);
        outState.putInt("gender", selectedGender);
        outState.putBoolean("disclaimer", disclaimerCheckBox.isChecked());
        outState.putBoolean("privacy", privacyCheckBox.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRealmSelected(Realm realm) {
        selectedRealm = realm;
        placeLabel.setText(realm.getName());
    }

    private View.OnClickListener registerWithFacebook() {
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on an invalid form apart from the marks and the toast from
                // validate.
                if (validate()) {
                    progressDialog = ProgressUtils.showDefaultDialog(getActivity());
                    // The flag is set before the session is touched, because the direct call below
                    // runs the callback at once and must see it.
                    requestedRegistration = true;

                    Session session = Session.getActiveSession();

                    // A closed session is replaced by a new one that is made active, so the open
                    // below acts on a fresh session.
                    if (session.isClosed()) {
                        session = new Session(getActivity());
                        Session.setActiveSession(session);
                    }

                    // A session that is not yet open starts a login asking for the email
                    // permission, and the callback follows each state change. An already open
                    // session goes straight to the callback with its current state, so no new
                    // login is needed.
                    if (!session.isOpened()) {
                        session.openForRead(new Session.OpenRequest(RMAFacebookRegistrationFragment.this)
                                .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                                .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                                .setPermissions("email")
                                .setCallback(facebookStatusCallback));
                    } else {
                        facebookStatusCallback.call(session, session.getState(), null);
                    }
                }
            }
        };

        return ocl;
    }

    /**
     * Every check runs without stopping early, so both labels are marked or cleared on each
     * submit. The result is false if any of the four inputs is missing, and a single toast covers
     * either unchecked box.
     */
    private boolean validate() {
        boolean isValid = true;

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

        if (!disclaimerCheckBox.isChecked() || !privacyCheckBox.isChecked()) {
            Toast.makeText(getActivity(), R.string.toast_facebook_registration_disclaimer_privacy, Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    private <T extends View> T updateViewForValidation(T v, boolean error) {
        // Valid fields get white, which replaces whatever background the layout gave them.
        v.setBackgroundColor(error ? getResources().getColor(R.color.errorcolor) : Color.WHITE);

        return v;
    }

    /**
     * Registration is requested only when there is no exception and the session is open after a
     * submit. Other states do nothing.
     */
    class FacebookStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if (exception != null) {
                // requestedRegistration stays set on this path, so a later open state still
                // triggers the registration.
                ProgressUtils.hideDialog(progressDialog);
                FacebookUtils.handleException(exception, getActivity());
            } else if (session.isOpened() && requestedRegistration) {
                // The flag is cleared before the request, so further open-state callbacks, such as
                // token updates, do not send a second registration.
                requestedRegistration = false;
                // This relies on the order of R.array.gender_array: index 0 gives "male", and any
                // other index gives "female".
                String gender = (selectedGender == 0) ? "male" : "female";

                HttpClient.shared().registerWithFacebook(selectedRealm, gender, new ResponseHandler<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        // The dialog is hidden before the activity check, so it goes away even if
                        // the fragment is detached.
                        ProgressUtils.hideDialog(progressDialog);
                        // On success the hosting activity gets RESULT_OK and is closed, if it is still there.
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ProgressUtils.hideDialog(progressDialog);

                        // Once the dialog is gone, a detached fragment stops here because the
                        // toasts below need getActivity().
                        if (!isAdded()) {
                            return;
                        }

                        if (throwable instanceof ApiException) {
                            ApiException e = (ApiException) throwable;

                            // Every code except the account mismatch shows the generic
                            // login-failed toast.
                            switch (e.getCode()) {
                                case Defaults.API_FB_ACCOUNT_NOT_VERIFIED:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                                case Defaults.API_FB_USER_NOT_ACTIVE:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;

                                case Defaults.API_FB_ACCOUNT_MISMATCH:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_account_mismatch, Toast.LENGTH_SHORT).show();
                                    break;

                                case Defaults.API_FB_SESSION_NOT_OPEN: // the stored Facebook session is dropped as well
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();

                                    if (Session.getActiveSession() != null) {
                                        // Clearing the token closes the session, so the next
                                        // submit takes the closed branch of the click handler and
                                        // starts a fresh login.
                                        Session.getActiveSession().closeAndClearTokenInformation();
                                    }

                                    break;

                                case Defaults.API_FB_USER_NOT_FOUND:
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;

                                default: // everything else can be handled as login error
                                    Toast.makeText(getActivity(), R.string.toast_facebook_login_failed, Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            Log.e(TAG, "ApiException: " + e.getCode(), e);
                        } else {
                            // Errors that are not ApiException, such as network failures, get the
                            // generic error toast.
                            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error on Facebook: " + throwable.getMessage(), throwable);
                        }
                    }
                });
            }
        }
    }
}
