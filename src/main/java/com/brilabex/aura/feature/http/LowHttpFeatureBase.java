package com.brilabex.aura.feature.http;

import android.content.Context;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous requests run on a pool of four threads and synchronous ones on the caller's thread.
 * Each live request is kept by id so it can be canceled.
 */
class LowHttpFeatureBase extends LowHttpFeature implements LowHttpFeature.OnRequestFinishedListener {

    private static final int THREADS_COUNT = 4;

    private final ExecutorService mThreadExecutor;
    private SparseArray<HttpRequestRunnable> mRunnables;

    LowHttpFeatureBase(Context context) {
        mThreadExecutor = Executors.newFixedThreadPool(THREADS_COUNT);
        mRunnables = new SparseArray<>();
    }

    @Override
    public String sendRequest(HttpRequestHelper httpRequest) {
        HttpRequestRunnable httpReqRun = new HttpRequestRunnable(httpRequest, this);
        // Stored before running so a cancel by id can reach it. A request with the same id
        // replaces the earlier entry. Pool threads remove entries, so each use of the table holds
        // this object's lock.
        synchronized (this) {
            mRunnables.put(httpRequest.getId(), httpReqRun);
        }

        String response;
        if (httpRequest.isSynchronous()) {
            // Blocks the caller and returns the body. Asynchronous requests return "" at once.
            httpReqRun.run();
            response = httpReqRun.getResponse();
        } else {
            mThreadExecutor.execute(httpReqRun);
            response = "";
        }
        return response;
    }

    @Override
    public synchronized void cancelRequest(int requestId) {
        HttpRequestRunnable httpRunnable = mRunnables.get(requestId);
        if (httpRunnable != null) {
            httpRunnable.cancelRequest();
        }
    }

    @Override
    public synchronized void onRequestFinished(int requestID) {
        mRunnables.delete(requestID);
    }
}
