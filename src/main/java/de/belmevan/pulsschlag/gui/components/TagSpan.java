/*
 * Inline text span whose image is the tag shape drawable, loaded from the stored context's
 * resources each time the span asks for it.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import de.belmevan.pulsschlag.R;

/**
 * Span that renders the tag shape drawable at its intrinsic size.
 */
public class TagSpan extends DynamicDrawableSpan {
    private Context context;

    public TagSpan(Context context) {
        super();

        this.context = context;
    }

    @Override
    public Drawable getDrawable() {
        Drawable d = context.getResources().getDrawable(R.drawable.shape_tag);
        // DynamicDrawableSpan sizes and draws the span from these bounds, so without them the
        // drawable would take no space.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }
}
