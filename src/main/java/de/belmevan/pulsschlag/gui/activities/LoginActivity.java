package de.belmevan.pulsschlag.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.gui.fragments.dialog.EndOfLifeDialog;
import de.belmevan.pulsschlag.gui.fragments.login.LoginFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;

/**
 * Displays the login fragment using a fullscreen fragment layout.
 */
public class LoginActivity extends FragmentActivity {
    
    private static final String TAG = LoginActivity.class.getSimpleName();
    
    public static final String BUNDLE_KEY_TITLE = "bundleKeyTitle";
    public static final String BUNDLE_RESULT = "bundleResult";
    
    /*----------------------------------------------------------------------
     * Activity
     *----------------------------------------------------------------------*/
    
    /**
     * Creates the frame layout with the login fragment and shows a toast for
     * a passed error code.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_frame);
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        
        // Only on first creation. The restored fragment manager already holds the login fragment
        // and the back stack.
        if(savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            
            final FragmentTransaction ft = fm.beginTransaction();
            final LoginFragment startFragment = new LoginFragment();
            ft.replace(R.id.fullscreen_frame, startFragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        Log.v(TAG, "Intent: " + getIntent());
        // Runs on every creation, including recreation with the same intent, so the toast shows
        // again after rotation. A missing code reads as -1, and only 1102 shows a toast.
        if(getIntent() != null) {
            // Create the toast with the error code.
            final int code = getIntent().getIntExtra("code", -1);
            Log.v(TAG, "Code: " + code);
            switch (code) {
            case Defaults.API_TERMS_NOT_ACCEPTED:
                final Toast termsNotAccepted = Toast.makeText(
                        getApplicationContext(), 
                        R.string.alert_terms_notAccepted_login_message, 
                        Toast.LENGTH_LONG);
                termsNotAccepted.show();
                break;
            default:
                // Nothing to do.
            }
        }
    }
    
    /**
     * Creates and shows the end of life dialog.
     * 
     * @see android.app.Activity#onResume()
     */
    @Override protected void onResume() {
        super.onResume();
        // Checked on every resume, so a new dialog is shown each time the activity comes back
        // while end of life holds.
        if (Definitions.config().isEndOfLife()) {
            final EndOfLifeDialog dialog = new EndOfLifeDialog();
            dialog.show(getSupportFragmentManager(), null);
        }
    }
    
    /*----------------------------------------------------------------------
     * LoginFragment
     *----------------------------------------------------------------------*/
    
    /**
     * Get the listener for the backstack change. This is used to hide the
     * keyboard and to resume the current fragment.
     * @return the listener
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        final FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Hide the keyboard.
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                
                // Get the fragment manager.
                final FragmentManager manager = getSupportFragmentManager();
                
                if(manager != null) {
                    final int backStackEntryCount = manager.getBackStackEntryCount();
                    if(backStackEntryCount == 0) {
                        // The caller sees RESULT_CANCELED when the user backs out of the first
                        // fragment.
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        // Find the fragment with update
                        final Fragment currentFragment = manager.findFragmentById(R.id.fullscreen_frame);
                        currentFragment.onResume();
                    } 
                }
            }
        };
        return result;
    }
    
}
