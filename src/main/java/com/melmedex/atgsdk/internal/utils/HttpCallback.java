package com.melmedex.atgsdk.internal.utils;

/**
 * Result of a UrlLoader request, delivered on the main thread. Every completed exchange, whatever
 * its status, goes to onSuccess, or to onBytesResponse when isBinary is true; onFailure means the
 * exchange itself failed. The callbacks do nothing unless overridden.
 */
public class HttpCallback {

    /**
     * Statuses of 400 and above land here too, so check statusCode.
     */
    public void onSuccess(int statusCode, String body) {
    }

    public void onBytesResponse(int statusCode, byte[] data) {
    }

    public void onFailure(int statusCode, String body) {
    }

    /**
     * Override to return true to get raw bytes; onSuccess is then not called.
     */
    public boolean isBinary() {
        return false;
    }
}
