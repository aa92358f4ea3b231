package com.dordezo.wap.dto.sdk.request;

import java.io.Serializable;

/**
 * Base of the SDK's requests: the server time at which they were made.
 */
public abstract class AbstractSdkRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until setTimestamp is called; subclasses inherit it unchanged.
     */
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
