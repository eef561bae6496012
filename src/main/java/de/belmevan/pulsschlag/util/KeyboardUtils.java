/*
 * Static helpers around InputMethodManager. hideKeyboard and showKeyboard act on the activity's
 * focused view. registerKeyboardListener installs ViewUtils.AndroidBug5497Workaround once per
 * activity and remembers each activity in a weak map, so repeated calls from several fragments
 * register only once.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * Activities whose content already follows the keyboard; weak, so finished ones can go.
     */
    private static final Map<Activity, Boolean> registered = new WeakHashMap<Activity, Boolean>();

    /**
     * Closes the keyboard. A null activity or one without a window does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // Without a focused view, the decor view's window token is used, so the keyboard can still
        // be hidden after focus has been cleared.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the keyboard for the view that has just taken the focus.
     */
    public static void showKeyboard(Activity activity) {
        // With no focused view there is nothing to type into, so nothing is shown.
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request, which the system may decline.
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Keeps the activity's content above the keyboard in fullscreen activities, where adjustResize
     * does not work. Registers once per activity; the view of the calling fragment is not needed.
     */
    public static void registerKeyboardListener(View root, Activity activity) {
        // Checking containsKey before put means repeated calls do nothing, and a null activity is
        // neither stored nor assisted.
        if (activity != null && !registered.containsKey(activity)) {
            registered.put(activity, Boolean.TRUE);
            ViewUtils.AndroidBug5497Workaround.assistActivity(activity);
        }
    }
}
