package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit (not served by any registry): a kit Fabric.with starts,
 * catching no native crash.
 */
public class CrashlyticsNdk extends Kit {
}
