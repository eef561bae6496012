/*
 * Shows a titled text input with cancel and OK buttons and hands the result to a Callback. The
 * title and callback are set through the chained setters, and the title has to be set before the
 * view is created because onCreateView reads it once. The keyboard is raised shortly after
 * creation and hidden on pause.
 */
package de.belmevan.pulsschlag.gui.fragments.input;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.util.KeyboardUtils;

public class TextFragment extends Fragment {

    // controls
    private TextView titleLabel;
    private EditText inputField;

    private String title;
    /**
     * May stay null; then both buttons do nothing.
     */
    private Callback callback;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.input_text_frame, null);
        titleLabel = (TextView) v.findViewById(R.id.title);
        inputField = (EditText) v.findViewById(R.id.input);
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel(v);
            }
        });
        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });

        titleLabel.setText(title);

        // this will trigger showing of the soft-keyboard
        inputField.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity());
            }
        }, 100);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that the delayed task in onCreateView may have shown, so it does not
        // stay up over the next screen.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    private void onCancel(View v) {
        if(callback != null) callback.onCancel();
    }

    private void onSubmit(View v) {
        // Passes the raw field text, which may be empty; any check is left to the callback.
        if(callback != null) callback.onInputComplete(inputField.getText().toString());
    }

    /**
     * Returns this so title and callback can be set in one chain; a title set after onCreateView
     * is not shown.
     */
    public TextFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public TextFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }


    public static interface Callback {

        public void onInputComplete(String text);
        public void onCancel();
    }
}
