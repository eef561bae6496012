/*
 * Styles a clickable text span with a fixed color, no underline and, except for NORMAL, bold text.
 * Subclasses supply the click handling.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import de.belmevan.pulsschlag.R;

public abstract class LinkSpan extends ClickableSpan {

    // PRIVATE PROPERTIES
    private int type = FLASH;
    private int color;

    // STATIC FIELDS
    public static final int FLASH = 0;
    public static final int DARK_GREY = 1;
    public static final int NORMAL = 2;

    /**
     * The color is resolved once, here. Any type other than DARK_GREY or NORMAL, including unknown
     * values, gets the flash color.
     */
    public LinkSpan(Resources resources, int type) {
	this.type = type;
	switch (this.type) {
	case DARK_GREY:
	    this.color = resources.getColor(R.color.darkgrey);
	    break;
	case NORMAL:
	    this.color = resources.getColor(R.color.black);
	    break;
	default:
	    this.color = resources.getColor(R.color.flash);
	    break;
	}
    }

    @Override
    public void updateDrawState(TextPaint ds) {
	// super applies the default link color and underline first, so each line below overrides it.
	super.updateDrawState(ds);
	ds.setUnderlineText(false);
	if (type != NORMAL) {
	    // If the paint has no typeface yet, Typeface.create derives bold from the default family.
	    ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
	}
	ds.setColor(color);
    }
}
