/*
 * Makes a TextView whose init, called by every constructor, posts the touch-delegate action from
 * ViewUtils with the same margin for all four sides.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.belmevan.pulsschlag.util.ViewUtils;

public class ClickableTextView extends TextView {

    // STATIC FIELDS
    private static boolean margined = false;
    private static int margin;

    public ClickableTextView(Context context) {
        super(context);
        init();
    }

    public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
    private void init() {
    	// margin is static. It is computed once from the first instance's resources and shared by
    	// all later instances.
    	if(!margined) {
    		margin = ViewUtils.dpInPx(10, getResources());
    		margined = true;
    	}
    	// post queues the action to run later on the UI thread instead of running it during the
    	// constructor.
    	post(ViewUtils.getTouchDelegateAction(this, margin, margin, margin, margin));
    }
}
