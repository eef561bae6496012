/*
 * Builds a full-width white menu row as a RelativeLayout with a small icon on the left and a bold
 * label to its right. init, called by every constructor, sets the row height and creates both
 * child views with their layout rules. It then reads an optional icon and text from the Buttons
 * styleable and adds the icon before the label. If an attribute is missing, the icon stays empty
 * or the label stays blank.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.util.ViewUtils;

public class MenuButton extends RelativeLayout {
	
	// PRIVATE PROPERTIES
	private Context mContext;
	private TextView mLabelView;
	private ImageView mIconView;
	
	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MenuButton(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		
		// set default view properties
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(Defaults.MENU_BUTTON_HEIGHT, getResources()));
		setLayoutParams(lp);
		
		setBackgroundColor(getResources().getColor(R.color.white));
		
		// icon view
		mIconView = new ImageView(context);
		// The label's RIGHT_OF rule refers to this id, so it must be set before labelLp is built.
		// The id only has to be unique among this layout's children.
		mIconView.setId(1);
		
		// The icon is a 20dp square with 15dp margins on the left, top and right. It has no
		// vertical-centering rule, so the top margin fixes its position.
		int imageHeight = ViewUtils.dpInPx(20, getResources());
		int margin = ViewUtils.dpInPx(15, getResources());
		
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(imageHeight, imageHeight);
		iconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconLp.setMargins(margin, margin, margin, 0);
		mIconView.setLayoutParams(iconLp);
		mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// label view
		mLabelView = new TextView(context);
		mLabelView.setTypeface(null, Typeface.BOLD);
		mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mLabelView.setTextColor(getResources().getColor(R.color.flash));
		
		// The label fills the space to the icon's right. CENTER_VERTICAL gravity centers its text
		// within the full row height.
		RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		labelLp.addRule(RelativeLayout.RIGHT_OF, mIconView.getId());
		mLabelView.setLayoutParams(labelLp);
		mLabelView.setGravity(Gravity.CENTER_VERTICAL);
		
		// reads properties
		TypedArray typedArray;
		// attrs is null only through the single-argument constructor, which leaves both children
		// empty.
		if (attrs != null) {
		    typedArray = context.obtainStyledAttributes(attrs, R.styleable.Buttons);
		    final int indexCount = typedArray.getIndexCount();
		    for (int i = 0; i < indexCount; i++) {
				int attr = typedArray.getIndex(i);
				if (R.styleable.Buttons_icon == attr) {
					Drawable drawable = typedArray.getDrawable(attr);
					// A null drawable or null text leaves that child unchanged.
					if (drawable != null) {
						mIconView.setImageDrawable(drawable);
					}
				} else if (R.styleable.Buttons_text == attr) {
				    CharSequence text = typedArray.getText(attr);
				    if (text != null) {
					    mLabelView.setText(text);
				    }
				}
		    }
		    // The TypedArray must be recycled once reading is done and not used afterwards.
		    typedArray.recycle();
		}

		// adds to view
		addView(mIconView);
		addView(mLabelView);
	}
}
