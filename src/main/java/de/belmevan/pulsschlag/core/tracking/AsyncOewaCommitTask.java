/*
 * Runs the SpringMobile tracker's commit on an AsyncTask background thread, taking exactly one
 * parameter map per execution.
 */
package de.belmevan.pulsschlag.core.tracking;

import android.os.AsyncTask;

import de.spring.mobile.SpringMobile;

import java.util.Map;

public class AsyncOewaCommitTask extends AsyncTask<Map<String, Object>, Void, Void> {
    private static final String TAG = AsyncOewaCommitTask.class.getSimpleName();

    private SpringMobile spring;

    public AsyncOewaCommitTask(SpringMobile spring) {
        this.spring = spring;
    }

    @Override
    protected Void doInBackground(Map<String, Object>... params) {
        // Passing more or fewer maps throws IllegalArgumentException on the background thread
        // rather than at the caller.
        if (params.length != 1) {
            throw new IllegalArgumentException("one parameter expected");
        } else {
            spring.commit(params[0]);
        }
        return null;
    }
}
