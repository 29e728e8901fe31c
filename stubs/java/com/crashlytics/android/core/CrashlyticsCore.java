package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Crashlytics core (not served by any registry): keeps and logs what it is given.
 */
public class CrashlyticsCore {
    private static final String LOG_TAG = "Crashlytics";

    private final List<String> mLog = new ArrayList<>();

    public void log(String msg) {
        mLog.add(msg);
        Log.d(LOG_TAG, msg);
    }

    public List<String> getLog() {
        return mLog;
    }

    public void setUserIdentifier(String userId) {
        Log.d(LOG_TAG, "User: " + userId);
    }
}
