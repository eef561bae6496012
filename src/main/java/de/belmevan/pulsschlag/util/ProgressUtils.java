package de.belmevan.pulsschlag.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.belmevan.pulsschlag.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ProgressUtils {

    private static final String TAG = ProgressUtils.class.getSimpleName();
    private static List<WeakReference<ProgressDialog>> activeDialogs = new LinkedList<WeakReference<ProgressDialog>>();

    /**
     * A null context returns null without building a dialog.
     */
    public static ProgressDialog showDefaultDialog(Context context) {
        if (context != null) {
            return showLoader(R.string.progress_default, context);
        }

        return null;
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until hideDialog or dismiss is
     * called. A progressString of -1 selects the default text. On failure, such as a window that
     * can no longer take dialogs, the error is logged and the dialog is returned unshown. The
     * result is null if construction itself failed.
     */
    public static ProgressDialog showLoader(int progressString, Context context) {
        ProgressDialog progress = null;
        try {
            progress = new ProgressDialog(context);
            progress.setCancelable(false);
            progress.setIndeterminate(true);

            // if no progressString is set take the default one
            if (progressString == -1) {
                progressString = R.string.progress_default;
            }

            // set the progressString in the progressDialog
            String progressMessage = context.getResources().getString(progressString);
            progress.setMessage(progressMessage);
            progress.show();
            activeDialogs.add(new WeakReference<ProgressDialog>(progress));
        } catch (Exception e) {
            Log.e(TAG, "Cant add ProgressDialog to Window: " + e.getMessage(), e);
            Crashlytics.logException(e);
        }
        return progress;
    }

    /**
     * <p>
     * Use this method to update the message from an already visible ProgressDialog.<br>
     * If not a Valid progressString is given, nothing will happen
     * </p>
     * 
     * @param progressString
     *            - a string resource id from R.string, or -1 for none
     * @param context
     */
    public static void updateMessage(ProgressDialog progressDialog, int progressString, Context context) {
        // The context is read only when both the id and the dialog are valid. In that case it must
        // be non-null.
        if (progressString != -1) {
            if (progressDialog != null) {
                String progressMessage = context.getResources().getString(progressString);
                progressDialog.setMessage(progressMessage);
            }
        }
    }

    /**
     * Try to hide a Dialog with the given Reference
     * 
     * @param progressDialog
     */
    public static void hideDialog(ProgressDialog progressDialog) {
        // Dismiss errors are logged and swallowed, such as when the dialog's window is already
        // gone, so callers may hide a dialog that is no longer attached.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Caught Exception on closing Dialog: " + e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }
    }

    public static void hideWeakDialog(WeakReference<ProgressDialog> weakProgressDialog) {
        try {
            if (weakProgressDialog != null && weakProgressDialog.get() != null) {
                weakProgressDialog.get().dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Caught Exception on closing Dialog: " + e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public static void hideAllDialogs() {
        for (WeakReference<ProgressDialog> dialog : activeDialogs) {
            hideWeakDialog(dialog);
        }
        activeDialogs.clear();
    }
}
