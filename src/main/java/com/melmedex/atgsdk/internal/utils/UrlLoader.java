/*
 * Runs a GET on the AsyncTask thread pool and delivers the result to an HttpCallback on the main
 * thread. The background step stores the status, the body bytes or the IOException in the task's
 * fields, and onPostExecute then picks exactly one callback: onFailure for an exception, otherwise
 * onBytesResponse or onSuccess according to isBinary. Requests can run in parallel.
 */
package com.melmedex.atgsdk.internal.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs a URL off the main thread and hands the answer to an HttpCallback on the main thread.
 */
public class UrlLoader {
    private static final int TIMEOUT_MS = 15000;

    public static void request(String url, Context context, HttpCallback callback) {
        // THREAD_POOL_EXECUTOR lets several requests run at the same time instead of one after
        // another on the serial executor.
        new Exchange(url, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fires a tracking pixel; the answer is not read.
     */
    public static void ping(String url, Context context) {
        // The base HttpCallback ignores every result, so even failures go unreported.
        request(url, context, new HttpCallback());
    }

    private static class Exchange extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final HttpCallback callback;
        private int status;
        private byte[] body;
        private IOException error;

        Exchange(String url, HttpCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                // The connect and read timeouts are set separately, so a stalled server fails
                // after 15 s of no progress with an IOException.
                connection.setReadTimeout(TIMEOUT_MS);
                status = connection.getResponseCode();
                // A status of 400 or more is read from the error stream, so the caller still
                // receives the server's error body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The error stream can be null; in that case the body stays an empty array instead
                // of null.
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
                body = out.toByteArray();
            } catch (IOException e) {
                // The status keeps any value already read; it is 0 when the exception came before
                // the response code.
                error = e;
            } finally {
                // The finally block runs on success and on failure alike, so the connection is
                // always released.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The error is checked first because body is never set when an exception occurs.
            if (error != null) {
                DebugLog.warn("request failed: " + url + " / " + error);
                callback.onFailure(status, error.toString());
            } else if (callback.isBinary()) {
                callback.onBytesResponse(status, body);
            } else {
                callback.onSuccess(status, new String(body, StandardCharsets.UTF_8));
            }
        }
    }
}
