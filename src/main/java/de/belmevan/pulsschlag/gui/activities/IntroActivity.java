/*
 * Shows the intro layout and waits for a tap on its start button, which runs onFinishIntro.
 * Without the modal extra, the activity records in preferences that the intro is no longer
 * available and returns RESULT_OK. With modal set to true, it finishes without touching
 * preferences, so the caller gets the default result.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;

/**
 * The intro, shown once after the first login, and the tour from the menu (extra "modal"). Back
 * leaves with RESULT_CANCELED.
 */
public class IntroActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_frame);

        findViewById(R.id.intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishIntro();
            }
        });
    }

    /**
     * The tour only closes. The intro is marked as seen and reports RESULT_OK, which leads to the
     * main screen.
     */
    private void onFinishIntro() {
        // The extra defaults to false, so an intent without it is treated as the first-time intro.
        if (!getIntent().getBooleanExtra("modal", false)) {
            Preferences.general().setIntroAvailable(false);
            setResult(RESULT_OK);
        }
        finish();
    }
}
