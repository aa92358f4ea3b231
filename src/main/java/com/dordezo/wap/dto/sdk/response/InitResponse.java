/*
 * Response to SDK initialisation: an embedded PlayResponse, the device ID, and the ad caching
 * settings, which are whether to cache, a byte limit and a time limit in milliseconds. It is a
 * plain serializable bean, and the values are only stored and returned.
 */
package com.dordezo.wap.dto.sdk.response;

import java.io.Serializable;

public class InitResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private PlayResponse playResponse;

    /**
     * Unset primitives default to caching off and both limits 0; this class puts no range on the
     * limits.
     */
    private boolean cacheAds;
    private long cacheMaxBytes;
    private long cacheMaxMillis;
    private String deviceId;

    public long getCacheMaxMillis() {
        return cacheMaxMillis;
    }

    public void setCacheMaxMillis(long cacheMaxMillis) {
        this.cacheMaxMillis = cacheMaxMillis;
    }

    public long getCacheMaxBytes() {
        return cacheMaxBytes;
    }

    public void setCacheMaxBytes(long cacheMaxBytes) {
        this.cacheMaxBytes = cacheMaxBytes;
    }

    public PlayResponse getPlayResponse() {
        return playResponse;
    }

    public void setPlayResponse(PlayResponse playResponse) {
        this.playResponse = playResponse;
    }

    public boolean isCacheAds() {
        return cacheAds;
    }

    public void setCacheAds(boolean cacheAds) {
        this.cacheAds = cacheAds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
