/*
 * Starts Crashlytics with its NDK kit through Fabric when the shared settings allow it, and
 * records in sInitialized whether that worked. log and setUserId check that flag, so calls made
 * before init, or after a refused or failed init, do nothing.
 */
package com.brilabex.aura.helpers;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.brilabex.aura.BrilabexNaviActivity;
import com.brilabex.aura.settings.SettingsShared;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsHelper {

    /**
     * Static and shared by all callers; only init writes it.
     */
    private static boolean sInitialized = false;

    public static void init(Context app) {
        final SettingsShared settings = SettingsShared.getInstance();

        // Both settings flags FLURRY and INTERNET must be true, the same pair FlurryHelper.start checks.
        if (settings == null || !settings.getBoolean(SettingsShared.KeyName.FLURRY) || !settings.getBoolean(SettingsShared.KeyName.INTERNET)) {
            sInitialized = false;
            return;
        }

        // Only an Error is caught here; an exception thrown by Fabric.with leaves the flag
        // unchanged and reaches the caller.
        try {
            Fabric.with(app, new Crashlytics(), new CrashlyticsNdk());
            sInitialized = true;
        }
        catch (Error e) {
            sInitialized = false;
            Log.e(BrilabexNaviActivity.class.getSimpleName(), "Failed to initialize Crashlytics");
        }
    }

    public static void log(String msg) {
        if (sInitialized) {
            Crashlytics.getInstance().core.log(msg);
        }
    }

    public static void setUserId(String userId) {
        if (sInitialized) {
            Crashlytics.setUserIdentifier(userId);
        }
    }
}
