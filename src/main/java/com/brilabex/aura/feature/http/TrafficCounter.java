package com.brilabex.aura.feature.http;

import android.net.TrafficStats;

import com.brilabex.aura.BrilabexMain;

/**
 * Singleton traffic counter that counts the app's data traffic and adds it to Aura
 *
 */
public class TrafficCounter {
    private static TrafficCounter sInstance;
    /**
     * Counters are per UID, so they cover all of the app's traffic, not only requests made through
     * this package.
     */
    private static final int UID = android.os.Process.myUid();
    private boolean mInitialized = false;

    private long mLastSent;
    private long mLastReceive;

    private TrafficCounter() {
        // singleton
    }

    /**
     * Get instance of the singleton
     * @return the instance
     */
    public static TrafficCounter getInstance() {
        if (null == sInstance) sInstance = new TrafficCounter();
        return sInstance;
    }

    /**
     * Initialize the singleton
     */
    public void init() {
        // Baseline for later deltas. update reports nothing until this has run.
        mLastSent = TrafficStats.getUidTxBytes(UID);
        mLastReceive = TrafficStats.getUidRxBytes(UID);
        mInitialized = true;
    }

    /**
     * Check the traffic count and add difference to the Aura
     */
    public synchronized void update() {
        if (mInitialized) {
            long currentSend = TrafficStats.getUidTxBytes(UID);
            long currentRcv = TrafficStats.getUidRxBytes(UID);

            // While the native side isn't loaded, the baseline stays put, so the traffic builds up
            // and is reported by the first update after loading.
            if (BrilabexMain.isAuraLoaded()) {
                BrilabexMain.getInstance().AddDataTraffic(-1, (int)(currentSend - mLastSent), (int)(currentRcv - mLastReceive));

                mLastSent = currentSend;
                mLastReceive = currentRcv;
            }
        }
    }
}
