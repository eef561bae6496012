/*
 * Reads a bundled asset as a UTF-8 string for callers that need its text, returning null when the
 * asset cannot be opened or read.
 */
package de.belmevan.pulsschlag.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetUtils {

    private static final String TAG = AssetUtils.class.getSimpleName();

    public static String loadTextContentFromAsset(String uri, Context context) {
        AssetManager manager = context.getAssets();

        String fileAsString = null;

        // try-with-resources closes the stream on both the success and the error path; on failure
        // only the asset path is logged.
        try (InputStream inputStream = manager.open(uri)) {
            fileAsString = IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error reading file: "+uri);
        }

        return fileAsString;
    }
}
