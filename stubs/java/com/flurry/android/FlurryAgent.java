/*
 * Records each logEvent, endTimedEvent and setUserId call as a line in one static list; real
 * Flurry treats setUserId as an id, not as an event.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK at a version with init(Context, String) (not served by any
 * registry): keeps the events it is given and logs every call; nothing is sent.
 */
public class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private static final List<String> sEvents = new ArrayList<>();

    public static void init(Context context, String apiKey) {
        Log.d(LOG_TAG, "init " + context.getPackageName());
    }

    public static void onStartSession(Context context) {
        Log.d(LOG_TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "session end");
    }

    public static void setContinueSessionMillis(long millis) {
        Log.d(LOG_TAG, "continue session " + millis + " ms");
    }

    public static void logEvent(String event, Map<String, String> params) {
        record("event " + event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        record((timed ? "timed " : "event ") + event + " " + params);
    }

    public static void logEvent(String event, boolean timed) {
        record((timed ? "timed " : "event ") + event);
    }

    public static void endTimedEvent(String event) {
        record("end " + event);
    }

    public static void setUserId(String userId) {
        record("user " + userId);
    }

    public static List<String> getEvents() {
        return sEvents;
    }

    private static void record(String entry) {
        sEvents.add(entry);
        Log.d(LOG_TAG, entry);
    }
}
