package com.dordezo.androidsdk.service;

import android.os.SystemClock;

/**
 * Tracks server time using the monotonic elapsedRealtime clock, so changes to the device wall
 * clock do not shift it after a sync.
 */
public class ServerClock {

    private static long syncedServerTime = 0;
    private static long elapsedBase = 0;

    public static void setServerTime(long time) {
        syncedServerTime = time;
        // Example: server time 1000000 is set at elapsed 5000; at elapsed 8000 getServerTime
        // returns 1003000.
        elapsedBase = SystemClock.elapsedRealtime();
    }

    public static long getServerTime() {
        if (isSynced()) {
            long currentElapsedTime = SystemClock.elapsedRealtime();
            // elapsedBase was taken when the server time was set,
            // so subtract it to get the time that elapsed since then.
            long elapsedSinceBase = currentElapsedTime - elapsedBase;

            // add the result to the server time that was set
            return syncedServerTime + elapsedSinceBase;
        } else {
            // Before any sync this falls back to the device wall clock.
            return System.currentTimeMillis();
        }
    }

    private static boolean isSynced() {
        // A server time of exactly 0 is treated as "never synced".
        return syncedServerTime != 0;
    }

    public static long getSyncedServerTime() {
        return syncedServerTime;
    }

    /**
     * Returns the same stored value as getSyncedServerTime.
     */
    public static long getLastSyncedServerTime() {
        return syncedServerTime;
    }
}
