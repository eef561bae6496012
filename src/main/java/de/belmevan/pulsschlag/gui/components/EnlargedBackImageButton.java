/*
 * Makes an ImageButton whose init posts the touch-delegate action from ViewUtils. It uses a shared
 * margin for three sides and a larger value for the fourth.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import de.belmevan.pulsschlag.util.ViewUtils;

public class EnlargedBackImageButton extends ImageButton {

    // STATIC FIELDS
    private static boolean margined = false;
    private static int margin;

    public EnlargedBackImageButton(Context context) {
        super(context);
        init();
    }

    public EnlargedBackImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EnlargedBackImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
    private void init() {
    	// margin is static. It is computed once from the first instance's resources and reused by
    	// every later instance.
    	if(!margined) {
    		margin = ViewUtils.dpInPx(10, getResources());
    		margined = true;
    	}
    	// The fourth extent adds 80 raw pixels, not dp, to margin, so its real size varies with
    	// screen density.
    	post(ViewUtils.getTouchDelegateAction(this, margin, margin, margin, margin+80));
    }
}
