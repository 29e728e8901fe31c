package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit (not served by any registry): a kit handed to Fabric.with,
 * catching no native crash.
 */
public class CrashlyticsNdk extends Kit {
}
