/*
 * Builds a hidden status strip from the upload_frame layout, holding a text label and a
 * SmoothProgressBar, with chainable setters so a caller can configure, show and toggle it. The
 * caller takes the inflated view from getView and adds it to its own layout. setSticky only
 * prepares RelativeLayout parameters that place the strip below the given view id, so it matters
 * only when that parent is a RelativeLayout.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class UploadView  {

    private View uploadView;
    private TextView textLabel;
    private SmoothProgressBar progressBar;

    /**
     * Resource id of the first text passed to setText(int); -1 means none has been passed yet.
     */
    private int mDefaultText = -1;

    public UploadView(Context context) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its layout params come only from setSticky or from whoever
        // adds the view.
        uploadView = vi.inflate(R.layout.upload_frame, null);

        uploadView.setVisibility(View.GONE);

        textLabel = (TextView) uploadView.findViewById(R.id.text);
        progressBar = (SmoothProgressBar) uploadView.findViewById(R.id.progress);
    }

    public static UploadView Builder(Context context) {
        return new UploadView(context);
    }

    public UploadView setSticky(int id) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.BELOW, id);

        uploadView.setLayoutParams(lp);

        return this;
    }

    public UploadView setText(int id) {
        // Only the first resource id is kept, so later setText(int) calls change the label but not
        // what hide puts back.
        if(mDefaultText == -1) {
            mDefaultText = id;
        }
        textLabel.setText(id);

        return this;
    }

    public UploadView setText(String text) {
        textLabel.setText(text);

        return this;
    }

    public UploadView show() {
        uploadView.setVisibility(View.VISIBLE);
        return this;
    }

    public UploadView hide() {
        textLabel.setText(mDefaultText);
        return this;
    }

    public UploadView start() {

        progressBar.setVisibility(View.VISIBLE);
        return this;
    }

    public UploadView stop() {
        progressBar.setVisibility(View.INVISIBLE);

        return this;
    }

    public View getView() {
        return uploadView;
    }
}
