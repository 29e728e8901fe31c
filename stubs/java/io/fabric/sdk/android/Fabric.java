package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK (not served by any registry): starts the kits it is given and logs
 * it; nothing is sent anywhere.
 */
public class Fabric {
    private static final String LOG_TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.start();
            Log.d(LOG_TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
