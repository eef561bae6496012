package de.belmevan.pulsschlag.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.ImagePickerFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ServiceUtils;

/**
 * The ContentActivity is a fullscreen activity which starts with the image
 * picker for new content.<br/><br/>
 * 
 * The activity has the following features included:
 * <ul>
 *   <li>
 *     facebook session results are forwarded
 *   </li>
 *   <li>
 *     location updates through the {@code LocationClient}
 *   </li>
 *   <li>
 *     pending service messages are checked
 *   </li>
 * </ul>
 * 
 */
public class ContentActivity extends FragmentActivity 
implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {
    
    /** The tag constant for printing information. */
    private static final String TAG = ContentActivity.class.getName();
    private Lottery lottery;
    private LocationClient locationClient;
    
    /*======================================================================
     * Activity-Lifecycle
     *======================================================================*/
    
    /**
     * Sets the content view to the fullscreen frame and adds the image
     * picker fragment.
     * 
     * @param savedInstance the bundle data after a configuration change like
     *     orientation
     */
    @Override public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        // Get the bundles from the state or intent.
        Bundle bundle;
        // Saved state wins over the intent. After recreation the extras are not read, so the
        // lottery must come back through onSaveInstanceState.
        if (savedInstance != null) {
            bundle = savedInstance;
        } else {
            bundle = getIntent().getExtras();
        }
        
        // Get the lottery for other activities.
        if (bundle != null && bundle.containsKey("lottery")) {
            // The lottery stays null when the key is absent, and is handed to the picker as is.
            lottery = (Lottery) bundle.getSerializable("lottery");
        }
        
        setContentView(R.layout.fullscreen_frame);
        
        // Create the location client.
        if (locationClient == null) {
            // The activity serves as both connection and failure callback. The null check keeps
            // one client per instance.
            locationClient = new LocationClient(this, this, this);
        }
        
        this.getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        
        // Add the image picker fragment if there is no fragment set.
        if (savedInstance == null) {
            // Runs only on first creation. After recreation the fragment manager restores the
            // fragment and the back stack itself, so adding it again would stack a second picker.
            FragmentManager fm = this.getSupportFragmentManager();
            
            final FragmentTransaction ft = fm.beginTransaction();
            final ImagePickerFragment startFragment =
                (ImagePickerFragment) ImagePickerFragment.Builder().addData(Content.Builder(this.getResources()), lottery);
            ft.replace(R.id.fullscreen_frame, startFragment);
            // With the start fragment on the back stack, popping it brings the count to 0. The
            // listener then finishes the activity instead of leaving an empty frame.
            ft.addToBackStack(null);
            ft.commit();
        }
    }
    
    /**
     * Connects the location client.
     * 
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override public void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop, so the client is connected only while the activity
        // is started.
        if (!locationClient.isConnected()) {
            locationClient.connect();
        }
    }
    
    /**
     * Forwards the result to the facebook session and reconnects the
     * location client after a resolved play services error.
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every result goes to the Facebook session first, whatever its request code.
        if (Definitions.social().isFacebookAvailable() 
                && Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        
        switch (requestCode) {
        // Only request code 1005 with RESULT_OK triggers a new connect. All other codes and
        // results are ignored here.
        case ServiceUtils.REQUEST_CODE_GOOGLE_PLAY_ERROR:
            switch (resultCode) {
            case RESULT_OK:
                // Try the request again
                if (!locationClient.isConnected()) {
                    locationClient.connect();
                }
                break;
            default:
                break;
            }
        } 
    }
    
    /*
     * Disconnect on stop for PlayServices
     */
    @Override public void onStop() {
        super.onStop();
        if (locationClient.isConnected()) {
            locationClient.disconnect();
        }
    }
    
    /**
     * Show the message which are stay in queue to be displayed.
     * 
     * @see android.app.Activity#onPostResume()
     */
    @Override public void onPostResume() {
        super.onPostResume();
        
        // Check old service messages
        final ServiceUtils service = ServiceUtils.shared(getApplicationContext());
        // Runs on every resume, after the fragments have resumed, so queued messages show each
        // time the activity returns.
        service.checkForService(this);
    }
    
    /*======================================================================
     * GooglePlayServicesClient-Lifecycle
     *======================================================================*/
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    
    @Override
    public void onConnected(Bundle bundle) {
    }
    
    @Override
    public void onDisconnected() {
    }
    
    /*======================================================================
     * Activity-LocationClient
     *======================================================================*/
    
    /**
     * Requests the location update for the passed {@code LocationListener}.
     * 
     * @param listener the listener
     * @return {@code true} if the request was successful
     */
    public boolean requestLocationUpdate(LocationListener listener) {
        // Returns false without requesting anything while the client is not connected, for example
        // right after onStart before the connection completes.
        boolean result = true;
        if (locationClient.isConnected()) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Times are in milliseconds: 5 ms interval and 1 ms fastest. After 5000 ms, 5 s after
            // the request, updates stop.
            locationRequest.setInterval(5);
            locationRequest.setFastestInterval(1);
            locationRequest.setExpirationDuration(Defaults.MAXIMUM_LOCATION_UPDATE_DURATION);
            locationClient.requestLocationUpdates(locationRequest, listener);
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Remove the updates of this listener.
     * 
     * @param listener the listener
     * @return the activity
     */
    public ContentActivity removeLocationUpdates(LocationListener listener) {
        // Returns this so calls can be chained. Callers remove their listener when done.
        this.locationClient.removeLocationUpdates(listener);
        return this;
    }
    
    /*======================================================================
     * Activity-Save
     *======================================================================*/    
    
    /**
     * Saves the lottery with the bundle state, so that it can be used during
     * reload.
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override public void onSaveInstanceState(Bundle outBundle) {
        // Only a non-null lottery is saved. On restore, the containsKey check leaves the field
        // null when the key is missing.
        if(lottery != null) {
            outBundle.putSerializable("lottery", lottery);
        }
        super.onSaveInstanceState(outBundle);
    }
    
    /**
     * Gets the listener for the back stack changed. This is used to hide
     * the keyboard and to finish the activity on an empty back stack.
     * 
     * @return the listener
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        // Hides the keyboard on every back stack change. Finishes the activity once the stack is
        // empty, i.e. after back pops the picker.
        final FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Hide the keyboard.
                KeyboardUtils.hideKeyboard(ContentActivity.this);
                
                // Get the fragment manager.
                final FragmentManager manager = getSupportFragmentManager();
                
                if(manager != null) {
                    final int backStackEntryCount = manager.getBackStackEntryCount();
                    if(backStackEntryCount == 0) {
                        finish();
                    }
                }
            }
        };
        return result;
    }
    
}
