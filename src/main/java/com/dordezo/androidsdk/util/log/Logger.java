/*
 * A thin wrapper that fixes one android.util.Log tag per instance. Each level maps to the matching
 * Log call, and the two error variants differ only in whether a stack trace is attached.
 */
package com.dordezo.androidsdk.util.log;

import android.util.Log;

/**
 * Writes to the Android log under the tag given.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void verbose(String msg) {
        Log.v(tag, msg);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
