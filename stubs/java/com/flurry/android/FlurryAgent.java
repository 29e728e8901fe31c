package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK at a version with init(Context, String) (not served by any
 * registry): keeps the session state and the events it is given and logs them; nothing is sent.
 */
public class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sSessionActive;
    private static long sContinueSessionMillis;
    private static String sUserId;
    private static final List<String> sEvents = new ArrayList<>();

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.d(LOG_TAG, "init " + context.getPackageName());
    }

    public static void onStartSession(Context context) {
        sSessionActive = true;
    }

    public static void onEndSession(Context context) {
        sSessionActive = false;
    }

    public static boolean isSessionActive() {
        return sSessionActive;
    }

    public static void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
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
        sUserId = userId;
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
