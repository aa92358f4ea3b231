/*
 * Starts a fresh thread on each call for the Play services lookup, which blocks, and posts the
 * outcome through a Handler on the main looper, so the listener runs on the main thread once per
 * call.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.util.log.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id off the main thread and hands it (or null) back on the main thread.
 */
public class AdvertisingIdProvider {
    private static final Logger log = new Logger(AdvertisingIdProvider.class.getSimpleName());

    public static void fetchAdvertisingId(final Context context, final CompleteListener listener) {
        // The handler is created on the calling thread but bound to the main looper, so the post
        // below reaches the main thread whichever thread calls this method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    // Any exception from the lookup or from getId leaves id null, and the listener
                    // is still called.
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    log.error("couldn't get the advertising id", e);
                }
                // The value is copied into a final local because the inner Runnable can only
                // capture effectively final variables, and id is reassigned above.
                final String advertisingId = id;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(advertisingId);
                    }
                });
            }
        }).start();
    }
}
