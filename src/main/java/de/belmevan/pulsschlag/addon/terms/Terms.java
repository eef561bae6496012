/*
 * Stores the user's terms decision and a status-update flag in a private preferences file, and
 * drives the dialogs that ask for or report on acceptance. A caller gets the shared instance, then
 * showUpdatedTermsInFragment adds a TermsUpdateDialogFragment whose button clicks go to an
 * internal callback built by createInternalCallback. That callback either stores acceptance and
 * reports the result to the caller's TermsCallback, reports a refusal, or swaps in a
 * FullscreenTermsFragment with the terms text and re-adds the same dialog once that text closes.
 * TermsNotAcceptedDialogFragment is a separate one-button notice with no callback.
 */
package de.belmevan.pulsschlag.addon.terms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.login.FullscreenDisplayTextFragment;
import de.belmevan.pulsschlag.util.AssetUtils;

public class Terms {

    private static final String TAG = Terms.class.getSimpleName();

    /**
     * Application context taken in the constructor, so the singleton does not keep an activity
     * alive; it is used only to open the preferences file.
     */
    private Context context;
    /**
     * Name of the private SharedPreferences file that holds both the "terms-accepted" and
     * "statusUpdate" flags; renaming it makes every stored decision read back as false.
     */
    private static final String PREFERENCES_NAME = "PulsschlagTermsUpdate";

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static Terms INSTANCE = null;

    /**
     * Outcome passed to outside callers: true after the yes button, with acceptance already
     * stored; false after the cancel button, the back key or a touch outside.
     */
    public interface TermsCallback {
        public void onCompletion(boolean accepted);
    }

    /**
     * Link from the update dialog back to this class; each method gets the dialog so the handler
     * can dismiss it or add it again.
     */
    private interface InternalTermsUpdateDialogCallback {
        void onShow(TermsUpdateDialogFragment dialogFragment);

        void onYes(TermsUpdateDialogFragment dialogFragment);

        void onCancel(TermsUpdateDialogFragment dialogFragment);
    }

    /**
     * Fired when the full-screen terms text closes, so the update dialog can be shown again.
     */
    private interface InternalShowTermsCallback {
        void onClose();
    }

    private Terms(Context context){
        this.context=context.getApplicationContext();
    }


    /**
     * Only the first context passed in is used; later calls ignore their argument and return the
     * same instance.
     */
    public static Terms getInstance(Context context){
        if(INSTANCE==null){
            INSTANCE=new Terms(context);
        }
        return INSTANCE;
    }

    /**
     * Does nothing, and never calls the callback, when the fragment is null or not added. The
     * dialog is added under the tag "terms-update" on the fragment's own FragmentManager; commit()
     * schedules the transaction rather than running it at once.
     */
    public void showUpdatedTermsInFragment(Fragment fragment, final TermsCallback callback) {
            if(fragment != null && fragment.isAdded()) {
                final TermsUpdateDialogFragment termsDialog = new TermsUpdateDialogFragment();
                termsDialog.setCallback(createInternalCallback(callback));
                FragmentManager fm = fragment.getFragmentManager();
                fm.beginTransaction().add(termsDialog, "terms-update").commit();
            }
    }

    /**
     * Uses the fragment's FragmentManager directly, so a null fragment throws NullPointerException
     * here; the notice is added under the tag "terms-not-accepted".
     */
    public void showTermsNotAcceptedDialog(Fragment fragment){
        FragmentManager fm = fragment.getFragmentManager();
        TermsNotAcceptedDialogFragment termsNotAcceptedDialogFragment = new TermsNotAcceptedDialogFragment();
        fm.beginTransaction().add(termsNotAcceptedDialogFragment, "terms-not-accepted").commit();

    }

    /**
     * Returns false until acceptTerms has run, because a missing key reads as false.
     */
    public boolean isTermsAccepted() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean("terms-accepted", false);

    }

    /**
     * commit() writes synchronously, so a following isTermsAccepted sees true; the boolean it
     * returns is not checked.
     */
    public void acceptTerms(){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean("terms-accepted", true).commit();
    }

    /**
     * Writes false instead of removing the key; both read back as false in isTermsAccepted.
     */
    public void denyTerms(){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean("terms-accepted", false).commit();
    }

    /**
     * False until statusUpdateRequested has run; nothing in this class sets it back.
     */
    public boolean isStatusUpdateRequested() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean("statusUpdate", false);
    }

    public void statusUpdateRequested() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean("statusUpdate", true).commit();
    }

    /**
     * The caller's callback may be null; choices are then still stored and the dialog still
     * closes, only the report is skipped.
     */
    private InternalTermsUpdateDialogCallback createInternalCallback(final TermsCallback callback){
        return new InternalTermsUpdateDialogCallback() {
            @Override
            public void onShow(final TermsUpdateDialogFragment dialogFragment) {
                // Captured here so the onClose closure can re-add the dialog through it after
                // dismiss has removed the dialog.
                final FragmentManager fm = dialogFragment.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                FullscreenTermsFragment fullscreenTermsFragment = new FullscreenTermsFragment();
                fullscreenTermsFragment.setCallback(new InternalShowTermsCallback() {
                    @Override
                    public void onClose() {
                        // The re-added instance still holds this internal callback, so yes and
                        // cancel still reach the caller's callback.
                        fm.beginTransaction().add(dialogFragment, "terms-update").commit();
                    }
                });
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Places the text in the activity's fullscreen_frame container, so the hosting
                // layout needs a view with that id.
                ft.replace(R.id.fullscreen_frame, fullscreenTermsFragment);
                // The back stack entry lets the back key pop the text fragment again.
                ft.addToBackStack(null);
                ft.commit();
                // Hides the dialog while the text is shown; it comes back only through onClose.
                dialogFragment.dismiss();
            }

            @Override
            public void onYes(TermsUpdateDialogFragment dialogFragment) {
                // Stored before the caller is told, so inside onCompletion(true) isTermsAccepted()
                // already returns true.
                acceptTerms();
                dialogFragment.dismiss();
                if (callback != null) {
                    callback.onCompletion(true);
                }
            }

            @Override
            public void onCancel(TermsUpdateDialogFragment dialogFragment) {
                // Leaves the stored flag as it is; denyTerms is not called.
                dialogFragment.dismiss();
                if (callback != null) {
                    callback.onCompletion(false);
                }
            }
        };
    }

    /**
     * Full-screen view of the terms text; the base class provides layout and close handling, this
     * class supplies the title, the text and the close hook.
     */
    public static class FullscreenTermsFragment extends FullscreenDisplayTextFragment {

        private static final String TAG = FullscreenTermsFragment.class.getSimpleName();

        /**
         * Set only through setCallback after construction, so an instance re-created by the system
         * has none and closing it does nothing.
         */
        private InternalShowTermsCallback callback;

        public FullscreenTermsFragment() {
            // Sets the inherited title field to a string resource id.
            title = R.string.termsUpdate_title;
        }

        @Override
        protected SpannableStringBuilder loadText() {
            // Needs an attached activity; the two asset texts are joined with one blank line,
            // disclaimer first, privacy second.
            String disclaimer = AssetUtils.loadTextContentFromAsset("static/disclaimer", getActivity().getApplicationContext());

            String privacy = AssetUtils.loadTextContentFromAsset("static/privacy", getActivity().getApplicationContext());
            return new SpannableStringBuilder(disclaimer).append("\n\n").append(privacy);
        }

        @Override
        protected void onClose() {
            if (callback != null){
                callback.onClose();
            }
        }

        public void setCallback(InternalShowTermsCallback callback){
            this.callback = callback;
        }
    }

    /**
     * Three-button update prompt with a custom layout; it makes no decisions itself and forwards
     * every click to the internal callback.
     */
    public static class TermsUpdateDialogFragment extends DialogFragment implements View.OnClickListener {

        private Button showButton;
        private Button yesButton;
        private Button cancelButton;

        private InternalTermsUpdateDialogCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created by the system (e.g. after a rotation) it has no callback to report to, so
            // it closes; the next login shows it again.
            if (callback == null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            AlertDialog dialog = builder.create();

            // Inflated without a parent because the AlertDialog supplies the container.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.alert_terms_update, null);

            // The buttons must be looked up before listeners are attached to them.
            setUp(v);
            registerListener();

            // custom view without spacing around it
            dialog.setView(v, 0, 0, 0, 0);
            return dialog;
        }

        private void setUp(View v) {
            showButton = (Button) v.findViewById(R.id.show);

            yesButton = (Button) v.findViewById(R.id.yes);
            cancelButton = (Button) v.findViewById(R.id.cancel);

        }

        private void registerListener() {

            showButton.setOnClickListener(this);

            yesButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ids come from the alert_terms_update layout; clicks on any other view are ignored.
            if (R.id.show == v.getId()){
                callback.onShow(this);
            } else if (R.id.yes == v.getId()) {
                callback.onYes(this);
            } else if (R.id.cancel == v.getId()) {
                callback.onCancel(this);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The back key or a touch outside counts as the cancel button.
            callback.onCancel(this);
        }

        public void setCallback(InternalTermsUpdateDialogCallback callback){
            this.callback = callback;
        }
    }

    /**
     * Notice shown after a refusal; it stores nothing and reports nothing back.
     */
    public static class TermsNotAcceptedDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alert_terms_notAccepted_title)
                    .setMessage(R.string.alert_terms_notAccepted_message)
                    .setNeutralButton(R.string.alert_terms_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses through the fragment so it is also removed from its
                            // FragmentManager.
                            TermsNotAcceptedDialogFragment.this.dismiss();
                        }
                    });
            return builder.create();
        }

    }

}
