package de.belmevan.pulsschlag.addon.plista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;

/**
 * Abstraction of a Plista Element View.
 *
 */
public class PlistaItemView extends LinearLayout implements View.OnClickListener {

    /**
     * View Holder caches all all children views to speed up the View drawing
     * and reuse
      */
    static class ViewHolder {
        RelativeLayout mContainer;
        TextView mTitleView;
        TextView mTextView;
        ImageView mImageView;
        TextView mAdView;

        public ViewHolder(View v) {
            this.mContainer = (RelativeLayout) v.findViewById(R.id.container);
            this.mTitleView = (TextView) v.findViewById(R.id.title);
            this.mTextView = (TextView) v.findViewById(R.id.text);
            this.mImageView = (ImageView) v.findViewById(R.id.image);
            this.mAdView = (TextView) v.findViewById(R.id.ad);
        }
    }

    /**
     * Plista Item View Call Back responds on Click Events of the Plista Item View
     */
    public static interface PlistaItemViewHandler {
        /**
         * On Click Event on a Plista Item View
         *
         * @param item Plista Item
         */
        public void onPlistaItemClick(PlistaItem item);
    }

    private ViewHolder mHolder;
    private PlistaItem mPlistaItem;
    private PlistaItemViewHandler mHandler;

    /**
     * Constructor for the View
     * @param context       Application Context
     * @param item          Plista Item to represent
     * @param handler       Handler responding on Click Events
     *
     */
    public PlistaItemView(Context context, PlistaItem item, PlistaItemViewHandler handler) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this view. The ViewHolder must be built after this, or its
        // findViewById calls find nothing.
        inflater.inflate(R.layout.plista_item, this);

        this.mPlistaItem = item;
        this.mHandler = handler;
        this.mHolder = new ViewHolder(this);

        initialize();
    }

    /**
     * Initializes View and Context
     */
    private void initialize() {

        // Empty title or text leaves the layout's default text in place.
        if (!Strings.isNullOrEmpty(mPlistaItem.getTitle())) {
            mHolder.mTitleView.setText(mPlistaItem.getTitle());
        }

        if (!Strings.isNullOrEmpty(mPlistaItem.getText())) {
            mHolder.mTextView.setText(mPlistaItem.getText());
        }

        // Without an image URL the image view is removed from the layout rather than left blank.
        if (!Strings.isNullOrEmpty(mPlistaItem.getImage())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(mPlistaItem.getImage(), mHolder.mImageView);
        } else {
            mHolder.mImageView.setVisibility(GONE);
        }

        // There is no else branch: each view is built for one item only and never rebound, so
        // non-ads keep the layout's default look.
        if (mPlistaItem.isAd()) {
            mHolder.mContainer.setBackgroundColor(getResources().getColor(R.color.plista_adcolor));
            mHolder.mAdView.setVisibility(VISIBLE);
        }

        this.setClickable(true);
        this.setOnClickListener(this);
    }

    /**
     * Click Handler for Click Events
     * @param v View which has been clicked
     */
    @Override
    public void onClick(View v) {
        // A null handler makes clicks a no-op.
        if (mHandler != null) {
            mHandler.onPlistaItemClick(mPlistaItem);
        }
    }
}
