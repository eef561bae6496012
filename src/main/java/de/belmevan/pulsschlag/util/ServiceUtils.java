/*
 * Checks whether Google Play services are usable and helps resolve connection failures. A single
 * lazily created instance is shared, and the first non-null Context passed to shared is kept for
 * all later availability checks. checkForService may show the platform error dialog under
 * REQUEST_CODE_GOOGLE_PLAY_ERROR. The host activity must pass its activity result to
 * handleActivityResult so googlePlayAvailable is updated. handleConnectionFailure works without
 * the instance and either starts the platform's resolution or shows a toast.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.belmevan.pulsschlag.R;

public class ServiceUtils {

    /**
     * Request codes that the host activity matches in its activity result to tell which flow
     * finished.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY_ERROR = 1005;
    public static final int REQUEST_CODE_CONNECTION_FAILURE = 2001;
    // Logging
    private static final String TAG = ServiceUtils.class.getSimpleName();
    
    /**
     * Set once; contexts passed to later shared calls are ignored.
     */
    private static Context context;
    private static ServiceUtils INSTANCE;
    
    private boolean googlePlayAvailable = false;
    
    private ServiceUtils() {
    }
    
    public static ServiceUtils shared(Context context) {
        if (ServiceUtils.context == null) {
            ServiceUtils.context = context;
        }
        if (INSTANCE == null) {
            INSTANCE = new ServiceUtils();
        }
        return INSTANCE;
    }
    
    /**
     * The check uses the stored context, while the activity only hosts the dialog. Any result
     * other than SUCCESS returns false at once, even if the dialog later fixes the problem.
     * getErrorDialog gives null for errors it cannot resolve, and then nothing is shown.
     */
    public boolean checkForService(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        
        if (result == ConnectionResult.SUCCESS) {
            Log.v(TAG, "Google Play Services available");
            return true;
        } else {
            Log.v(TAG, "Google Play Services not available -> Try to resolve Error");
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, activity, REQUEST_CODE_GOOGLE_PLAY_ERROR);
            if (errorDialog != null) {
                errorDialog.show();
            }
            return false;
        }
    }
    
    /**
     * Results with any other request code leave the flag unchanged.
     */
    public void handleActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                googlePlayAvailable = true;
            } else {
                googlePlayAvailable = false;
            }
        }
    }
    
    /**
     * A resolvable failure starts the platform's resolution activity, whose outcome arrives as an
     * activity result with REQUEST_CODE_CONNECTION_FAILURE.
     */
    public static void handleConnectionFailure(Activity act, ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(act, REQUEST_CODE_CONNECTION_FAILURE);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.e(TAG, "Exception resolving Connection Failure: " + e.getMessage(), e);
            }
        } else {
            // If no resolution is available, show a toast to the user
            Toast.makeText(act, R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
        }
    }
}
