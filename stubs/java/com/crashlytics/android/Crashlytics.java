package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics SDK (not served by any registry): keeps the log lines it is given and
 * logs them and the user id; nothing is reported anywhere.
 */
public class Crashlytics extends Kit {
    private static Crashlytics sInstance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        sInstance = this;
    }

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public static void setUserIdentifier(String userId) {
        sInstance.core.setUserIdentifier(userId);
    }
}
