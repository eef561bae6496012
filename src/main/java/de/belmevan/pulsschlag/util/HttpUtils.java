/*
 * Cancels a running or pending loopj HTTP request off the main thread: the caller passes its
 * RequestHandle to execute.
 */
package de.belmevan.pulsschlag.util;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestHandle;

public class HttpUtils {
	public static class AsyncCancelRequestTask extends AsyncTask<RequestHandle, Void, Void> {
		private static final String TAG = AsyncCancelRequestTask.class.getSimpleName();

		@Override
		protected Void doInBackground(RequestHandle... params) {
			try {
				// Only the first handle is cancelled, with interruption allowed. Any failure,
				// including an empty argument array, is logged instead of thrown.
				params[0].cancel(true);
			} catch (Exception e) {
				Log.e(TAG, "Cant cancel Operation: " + e.getMessage(), e);
			}

			return null;
		}

	}
}
