package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK (not served by any registry): logs the kits it is given; nothing is
 * sent anywhere.
 */
public class Fabric {
    private static final String LOG_TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(LOG_TAG, "Kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
