/*
 * Shows a TextFragment in a fullscreen frame, titled from BUNDLE_KEY_TITLE, and returns the
 * entered text as an activity result. The result intent carries every incoming extra plus the text
 * under BUNDLE_RESULT, so the caller gets its own extras back alongside the text. Cancelling
 * finishes without setting a result.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.fragments.input.TextFragment;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Displays a text input.
 */
public class TextActivity extends FragmentActivity {
    
    private static final String TAG = TextActivity.class.getSimpleName();
    
    public static final String BUNDLE_KEY_TITLE = "bundleKeyTitle";
    public static final String BUNDLE_RESULT = "bundleResult";
    
    /*----------------------------------------------------------------------
     * Activity
     *----------------------------------------------------------------------*/
    
    /**
     * Creates the frame layout with the text input.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras;
        // A saved state is preferred over the intent extras; on first start the extras must be
        // non-null because the title is read from them.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }
        
        ViewUtils.requestFullscreenFeature(this);
        
        setContentView(R.layout.fullscreen_frame);
        
        // Only on first creation, so a recreation does not add a second fragment over the restored
        // one.
        if(savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            
            final FragmentTransaction ft = fm.beginTransaction();
            final TextFragment startFragment = new TextFragment();
            startFragment.setTitle(extras.getString(BUNDLE_KEY_TITLE));
            // A final local lets the anonymous callback below capture the extras.
            final Bundle bundle = extras;
            startFragment
                .setCallback(new TextFragment.Callback() {
                    
                    @Override public void onInputComplete(String value) {
                        final Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.putExtra(BUNDLE_RESULT, value);
                        
                        // When the activity is embedded in a parent, the result is set on the
                        // parent, because Android delivers the parent's result to the caller.
                        if(getParent() == null) {
                            setResult(RESULT_OK, intent);
                        } else {
                            getParent().setResult(RESULT_OK, intent);
                        }
                        // Finishing right after setResult returns the intent to the caller with
                        // RESULT_OK.
                        finish();
                    }
                    
                    // No result is set, so the caller receives Android's default RESULT_CANCELED
                    // with no data.
                    @Override public void onCancel() {
                        finish();
                    }
                });
            
            ft.replace(R.id.fullscreen_frame, startFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
    
}
