/*
 * Builds a rounded, colored button as a RelativeLayout that holds one centered, bold label
 * TextView. init runs from every constructor. It sets a default size and padding, creates the
 * label, applies the optional type and text attributes from the Buttons styleable, and then adds
 * the label. setType and setBackgroundColor each install a fresh GradientDrawable background, and
 * the setters return the button so calls can be chained. getHitRect reports the view's bounds
 * grown by a margin shared by all instances.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.util.ViewUtils;

public class ActionButton extends RelativeLayout {

    // PRIVATE PROPERTIES
    private TextView labelView;

    // STATIC FIELDS
    public static final int TYPE_FLASH = 0;
    public static final int TYPE_GREY = 1;
    public static final int TYPE_DARKGREY = 2;
    public static final int TYPE_ALTERNATIVE_FLASH = 3;
    /**
     * margined and margin are static, so margin is computed once, from the resources of the first
     * ActionButton built, and every later instance reuses it.
     */
    private static boolean margined = false;
    private static int margin;

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context, attrs);
    }

    public ActionButton(Context context) {
	super(context);
	init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
	if (!margined) {
	    margin = ViewUtils.dpInPx(10, getResources());
	    margined = true;
	}

	// The padding is 10dp on the left and right, 0 on top and 1dp at the bottom.
	int padding = ViewUtils.dpInPx(10, getResources());
	int paddingBottom = ViewUtils.dpInPx(1, getResources());
	// When the button is inflated from XML, the parent applies the XML layout params after
	// construction and replaces these. They act as defaults for buttons created in code.
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpInPx(Defaults.ACTION_BUTTON_HEIGHT, getResources()));
	setLayoutParams(lp);
	setPadding(padding, 0, padding, paddingBottom);

	// initiate label view
	labelView = new TextView(context);
	labelView.setTypeface(null, Typeface.BOLD);
	labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	labelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
	labelView.setLayoutParams(labelLp);
	labelView.setGravity(Gravity.CENTER);

	// reads properties
	TypedArray typedArray;
	// attrs is null only through the single-argument constructor, which then keeps the defaults
	// and an empty label.
	if (attrs != null) {
	    typedArray = context.obtainStyledAttributes(attrs, R.styleable.Buttons);
	    // The index count covers only the attributes actually set, so unset ones are never
	    // visited. They are applied in the order the TypedArray returns them.
	    final int indexCount = typedArray.getIndexCount();
	    for (int i = 0; i < indexCount; i++) {
		int attr = typedArray.getIndex(i);
		if (R.styleable.Buttons_type == attr) {
		    final int type = typedArray.getInt(attr, TYPE_FLASH);
		    setType(type);
		} else if (R.styleable.Buttons_text == attr) {
		    CharSequence text = typedArray.getText(attr);
		    // A null text, such as an unset or empty value, leaves the label's text unchanged.
		    if (text != null) {
			labelView.setText(text);
		    }
		}
	    }
	    // The TypedArray must be recycled once reading is done and not used afterwards.
	    typedArray.recycle();
	}

	// adds to view
	addView(labelView);
    }

    /**
     * Replaces the plain color fill with a drawable that has a 5-pixel corner radius, so both ways
     * of coloring give the same shape.
     */
    @Override
    public void setBackgroundColor(int color) {
	GradientDrawable shape = new GradientDrawable();
	shape.setCornerRadius(5f);
	shape.setColor(color);
	this.setBackgroundDrawable(shape);
    }

    public ActionButton setType(final int type) {
	GradientDrawable shape = new GradientDrawable();
	shape.setCornerRadius(5f);

	// A type outside the four constants matches no case. The background then becomes a rounded
	// drawable with no fill color, and the label keeps its previous text color.
	switch (type) {
	    case TYPE_FLASH:
		shape.setColor(getResources().getColor(R.color.flash));
		labelView.setTextColor(Color.WHITE);
		break;
	    case TYPE_DARKGREY:
		shape.setColor(getResources().getColor(R.color.darkgrey));
		labelView.setTextColor(Color.WHITE);
		break;
	    case TYPE_GREY:
		shape.setColor(getResources().getColor(R.color.grey));
		labelView.setTextColor(getResources().getColor(R.color.darkgrey));
		break;
	    case TYPE_ALTERNATIVE_FLASH:
		shape.setColor(getResources().getColor(R.color.alternative_flash));
		labelView.setTextColor(Color.WHITE);
		break;
	}
	this.setBackgroundDrawable(shape);
	return this;
    }

    public ActionButton setTitle(final int titleId) {
	labelView.setText(titleId);
	return this;
    }

    public ActionButton setText(final CharSequence charSequence) {
	labelView.setText(charSequence);
	return this;
    }

    /**
     * The bounds are in parent coordinates, widened on all four sides. For example, if margin is
     * 30px, a button spanning left 100 to right 200 reports 70 to 230.
     */
    @Override
    public void getHitRect(Rect outRect) {
	outRect.set(getLeft() - margin, getTop() - margin, getRight() + margin, getBottom() + margin);
    }
}
