// Stand-in for the Fabric SDK (not served by any registry): with() only notes the kits in android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit kit : kits) {
            Log.i(TAG, "Initialized kit " + kit.getClass().getSimpleName());
        }
        return instance;
    }
}
