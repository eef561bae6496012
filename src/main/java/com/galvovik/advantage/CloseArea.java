/*
 * A horizontal strip holding one 50 dp close button image for the ad container. The owning Core
 * drives visibility through the show and hide calls, and the show calls do nothing while Core
 * reports that the creative uses its own close control. It starts hidden and falls back to the
 * platform close icon when no image id is given.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvovik.advantage.util.Log;

class CloseArea extends LinearLayout {

    private Core core;
    private ImageView button;
    /**
     * Zero means no image was chosen, and updateCloseIndicatorImage then substitutes the platform
     * close icon.
     */
    private int imageId = 0;

    CloseArea(Context context, Core core) {
        super(context);

        this.core = core;
        setBackgroundColor(AdvantageColor.CLOSEAREA);

        button = new ImageView(context);
        updateCloseIndicatorImage();

        // Converts 50 dp to pixels for the square button, e.g. 50 * 2.0 density = 100 px on such a
        // screen.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        button.setLayoutParams(new LayoutParams(px, px));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        addView(button);

        // The area stays GONE until showCloseArea is called.
        hideCloseArea();
    }

    /**
     * Replaces the image id and applies it at once; passing 0 restores the platform default.
     */
    protected void setCloseIndicator(int _imageId) {
        imageId = _imageId;
        updateCloseIndicatorImage();
    }

    private void updateCloseIndicatorImage() {
        // Default
        if (imageId == 0) {
            try {
                imageId = android.R.drawable.ic_menu_close_clear_cancel;
            } catch (Exception ex) {
                Log.w("CloseArea.updateCloseIndicatorImage(): could not set image resource of CloseIndicator.");
                imageId = 0;
            }
        }

        // Only with no usable id does the button get a plain colored background instead of an
        // image.
        if (imageId != 0)
            button.setImageResource(imageId);
        else {
            Log.w("CloseArea.updateCloseIndicatorImage(): No CloseIndicator image resource specified.");
            button.setBackgroundColor(AdvantageColor.CLOSEINDICATOR);
        }
    }

    protected void showCloseArea() {
        try {
            // Returns without showing when there is no Core or the creative draws its own close
            // control.
            if (core == null || core.getUseCustomClose())
                return;

            setVisibility(VISIBLE);
        } catch (Exception ex) {
            Log.e("showCloseArea(): " + ex.getMessage());
        }
    }

    protected void hideCloseArea() {
        try {
            setVisibility(GONE);
            // Re-layout so the parent reclaims the space freed by GONE.
            requestLayout();
        } catch (Exception ex) {
            Log.e("hideCloseArea(): " + ex.getMessage());
        }
    }

    protected void showCloseIndicator() {
        try {
            if (core == null || core.getUseCustomClose())
                return;

            button.setVisibility(VISIBLE);
        } catch (Exception ex) {
            Log.e("showCloseArea(): " + ex.getMessage());
        }
    }

    protected void hideCloseIndicator() {
        try {
            button.setVisibility(GONE);
            requestLayout();
        } catch (Exception ex) {
            Log.e("hideCloseIndicator(): " + ex.getMessage());
        }
    }

}
