package de.belmevan.pulsschlag.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.DataFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.QuestionFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.SelectImageFragment;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.TermsFragment;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * The LotteryActivity is a fullscreen activity which starts the steps of a
 * lottery. The first fragment depends on the type of the lottery.
 */
public class LotteryActivity extends FragmentActivity {
    
    /** The tag constant for printing information. */
    private static final String TAG = LotteryActivity.class.getName();
    
    /** The currently lottery for this activity. */
    private Lottery lottery;
    
    /** The document under the lottery. */
    private Document document;
    
    /*======================================================================
     * Activity-Lifecycle
     *======================================================================*/
    
    /**
     * Sets the content view to the fullscreen frame and adds the start
     * fragment for the lottery.
     * 
     * @param savedInstance the bundle data after a configuration change like
     *     orientation
     */
    @Override public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        // Get the persistance bundle of the last instance. 
        Bundle bundle;
        if (savedInstance != null) {
            bundle = savedInstance;
        } else {
            bundle = getIntent().getExtras();
        }
        // Callers must pass "lottery" and "document". The lottery is dereferenced by the type
        // switch below.
        lottery = (Lottery) bundle.getSerializable("lottery");
        document = (Document) bundle.getSerializable("document");
        
        // Requested before setContentView, since window features must precede the content.
        ViewUtils.requestFullscreenFeature(this);
        
        setContentView(R.layout.fullscreen_frame);
        
        this.getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        
        // Add the start-fragment depending on the lottery type.
        if (savedInstance == null) {
            final FragmentManager fm = this.getSupportFragmentManager();
            
            final FragmentTransaction ft = fm.beginTransaction();
            
            switch (lottery.getType()) {
            // CLICK and TAG share one path. The data fragment comes first if an address or birth
            // date is needed, otherwise terms if required. If neither is required, no fragment is
            // set, yet the transaction below still adds a back stack entry.
            case CLICK: // Continue
            case TAG: // Continue
                // Check for address.
                if (lottery.isRequiresAddress() || lottery.isRequiresBirthDate()) {
                    // Create data fragment with address fields.
                    ft.replace(R.id.fullscreen_frame,
                            DataFragment.Builder().addData(document, lottery, null));
                } else if (lottery.isRequiresTerms()) {
                    // Enter terms
                    ft.replace(R.id.fullscreen_frame,
                            TermsFragment.Builder().addData(document, lottery, null));
                }
                break;
            // MEDIA starts with image selection and carries the document along separately.
            case MEDIA:
                // Show image picker.
                final Fragment media = SelectImageFragment.Builder()
                    .addData(Content.Builder(getResources()), lottery)
                    .addDocument(document);
                ft.replace(R.id.fullscreen_frame, media);
                break;
            case QUESTION:
                // Show the question fragment.
                ft.replace(R.id.fullscreen_frame,
                        QuestionFragment.Builder().addData(document, lottery, null));
                break;
            default:
                // Nothing to do
            }
            // Putting the first step on the back stack lets the listener finish the activity when
            // back pops it.
            ft.addToBackStack(null);
            ft.commit();
        }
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
        // Both are saved so onCreate can read them from the saved bundle after recreation.
        outBundle.putSerializable("document", document);
        outBundle.putSerializable("lottery", lottery);
        super.onSaveInstanceState(outBundle);
    }
    
    /**
     * Gets the listener for the back stack changed. This is used to update
     * components like the keyboard or the fragment.
     * 
     * @return the listener
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        final FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Hide the keyboard.
                KeyboardUtils.hideKeyboard(LotteryActivity.this);
                
                // Get the fragment manager.
                final FragmentManager manager = getSupportFragmentManager();
                
                if(manager != null) {
                    final int backStackEntryCount = manager.getBackStackEntryCount();
                    // An empty stack means the first step was popped, so the whole lottery flow
                    // closes.
                    if(backStackEntryCount == 0) {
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
