package com.brilabex.aura.feature.http;

import android.content.Context;

/**
 * The engine's HTTP client: it sends the requests the engine builds and reports on them through
 * the engine's own calls.
 */
public abstract class LowHttpFeature {

    public interface OnRequestFinishedListener {
        void onRequestFinished(int requestId);
    }

    public static LowHttpFeature create(Context context) {
        return new LowHttpFeatureBase(context);
    }

    /**
     * Returns the body for a synchronous request, "" for an asynchronous one.
     */
    public abstract String sendRequest(HttpRequestHelper httpRequest);

    public abstract void cancelRequest(int requestId);
}
