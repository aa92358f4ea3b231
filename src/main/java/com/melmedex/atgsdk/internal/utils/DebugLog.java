/*
 * Sends every SDK log line to Android's Log under one fixed tag, at debug, warning or error level.
 */
package com.melmedex.atgsdk.internal.utils;

import android.util.Log;

/**
 * Writes the SDK's log lines under one tag.
 */
public class DebugLog {
    private static final String TAG = "ATGSDK";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * log is the same as debug and writes at debug level.
     */
    public static void log(String message) {
        debug(message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
