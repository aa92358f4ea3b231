/*
 * A serializable record of one event name, its remaining tracking urls and a timestamp, held
 * through plain getters and setters.
 */
package com.dordezo.androidsdk.entities;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An ad event with the tracking urls that still have to be called.
 */
public class TrackingEvent implements Serializable {

    /**
     * A fixed version id keeps serialized events readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String eventName;
    /**
     * The queue allows concurrent offer and poll, and getUrls hands out this same instance, so
     * changes made through it alter the event.
     */
    private ConcurrentLinkedQueue<String> urls;
    private long timestamp;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public ConcurrentLinkedQueue<String> getUrls() {
        return urls;
    }

    public void setUrls(ConcurrentLinkedQueue<String> urls) {
        this.urls = urls;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
