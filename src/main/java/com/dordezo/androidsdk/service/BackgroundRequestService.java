/*
 * An IntentService handles one intent at a time on its worker thread. The event from the intent is
 * added to DiskStorage's stored events, and then the stored events are worked through from the
 * head one url at a time. Progress is written back to disk after each url, so an interrupted or
 * failed round resumes at the first unsent url of the head event.
 */
package com.dordezo.androidsdk.service;

import android.app.IntentService;
import android.content.Intent;

import com.dordezo.androidsdk.entities.TrackingEvent;
import com.dordezo.androidsdk.util.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores the tracking event it is started with, then calls the urls of all stored events in turn.
 * A url that can't be reached stops the round; the rest stay on disk for the next start.
 */
public class BackgroundRequestService extends IntentService {
    private static final Logger log = new Logger(BackgroundRequestService.class.getSimpleName());

    public BackgroundRequestService() {
        super(BackgroundRequestService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without the extra, still drains whatever events are already
        // stored.
        TrackingEvent trackingEvent = intent == null ? null : (TrackingEvent) intent.getSerializableExtra("trackingEvent");
        if (trackingEvent != null) {
            DiskStorage.addTrackingEvent(this, trackingEvent);
        }

        TrackingEvent event;
        // The loop ends when DiskStorage holds no event; an event is removed only after all of its
        // urls were called.
        while ((event = DiskStorage.peekTrackingEvent(this)) != null) {
            String url;
            while ((url = event.getUrls().peek()) != null) {
                // Any failure returns at once and leaves this url at the head of its event, so the
                // next start tries it first.
                if (!call(url)) {
                    return;
                }
                // The url is dropped only after a successful call, and the event is saved straight
                // away, so urls already sent are not called again after an interruption.
                event.getUrls().poll();
                DiskStorage.replaceTrackingEvent(this, event);
            }
            log.debug("tracking event " + event.getEventName() + " sent");
            DiskStorage.removeTrackingEvent(this);
        }
    }

    private boolean call(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            // getResponseCode performs the request, so any answer, including an error status,
            // counts as sent; only an exception counts as a failure.
            log.debug("tracking " + url + " answered " + connection.getResponseCode());
            return true;
        } catch (Exception e) {
            log.error("tracking " + url + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
