/*
 * Hosts a GalleryFragment in a fullscreen frame and hands it the same bundle the activity reads
 * its document and image from. That bundle is the saved state after a recreation, or the intent
 * extras on first start. The document and image are kept as fields, written back in
 * onSaveInstanceState and exposed through getters and setters. Once the back stack is empty the
 * activity finishes, and finishing broadcasts a snapshot update for snapshot documents.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.gui.fragments.gallery.GalleryFragment;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Shows a gallery of the images of a document.
 */
public class ImageGalleryActivity extends FragmentActivity {
    
    private static final String TAG = ImageGalleryActivity.class.getSimpleName();
    
    public static final String BUNDLE_POSITION_KEY = "POSITION";
    
    private Document document;
    
    private Image image;
    
    /*======================================================================
     * Activity
     *======================================================================*/
    
    /**
     * Creates the frame layout with the gallery.
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the bundle of the last instance.
        Bundle bundle;
        // A saved state wins over the intent extras, so after a recreation the fields come from
        // onSaveInstanceState and not from the starting intent.
        if(savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        
        ViewUtils.requestFullscreenFeature(this);
        
        setContentView(R.layout.fullscreen_frame);

        // Both keys are read without a containsKey check; an absent key leaves its field null.
        if (bundle != null) {
            document = (Document) bundle.getSerializable("document");
            image = (Image) bundle.getSerializable("image");
        }
        
        // Only on first creation: after a recreation the fragment manager restores the gallery
        // fragment and its back stack entry itself, so adding it here would stack a second copy.
        if(savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GalleryFragment fragment = new GalleryFragment();
            // The fragment receives the whole bundle, so it sees the same document, image and any
            // other extras as the activity.
            fragment.setArguments(bundle);
            
            ft.replace(R.id.fullscreen_frame, fragment);
            // This gives the back stack exactly one entry; popping it brings the count to zero,
            // and the listener then finishes the activity.
            ft.addToBackStack(null);
            ft.commit();
        } 
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
    }
    
    /**
     * Sends the update snapshot if this image was a snapshot.
     * 
     * @see android.app.Activity#finish()
     */
    @Override public void finish() {
        // Runs before super.finish(), so a snapshot document is broadcast through getDocument()
        // first, including a document replaced through setDocument.
        if(document.isSnapshot()) {
            Context context = getApplicationContext();
            BroadcastUtils.updateSnapshot(context, getDocument());
        }
        super.finish();
    }
    
    /*======================================================================
     * Properties
     *======================================================================*/
    
    /**
     * @return the document
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @param document the document to set
     */
    public void setDocument(Document document) {
        this.document = document;
    }
    
    /**
     * @return the image
     */
    public Image getImage() {
        return image;
    }

    /**
     * @param image the image to set
     */
    public void setImage(Image image) {
        this.image = image;
    }
    
    /*======================================================================
     * Activity-Save
     *======================================================================*/
    
    /**
     * Saves the document and the image with the bundle state.
     * 
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // Both values are stored even when null, so a recreation reads back exactly the current
        // fields, including changes made through the setters.
        outState.putSerializable("document", document);
        outState.putSerializable("image", image);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Gets the listener for the backstack changes.
     * 
     * @return the listener
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Hide the keyboard.
                KeyboardUtils.hideKeyboard(ImageGalleryActivity.this);
                
                // Get the fragment manager.
                final FragmentManager manager = getSupportFragmentManager();
                
                if(manager != null) {
                    // The count is read after each change; any count above zero leaves the
                    // activity open.
                    final int backStackEntryCount = manager.getBackStackEntryCount();
                    // Zero entries means the gallery fragment was popped, so the activity closes
                    // through the overridden finish() and its snapshot broadcast.
                    if(backStackEntryCount == 0) {
                        finish();
                    }
                }
            }
        };
        return result;
    }
    
}
