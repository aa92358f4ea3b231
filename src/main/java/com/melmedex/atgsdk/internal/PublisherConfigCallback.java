package com.melmedex.atgsdk.internal;

/**
 * Result of the publisher config request; exactly one method is called per request.
 */
public interface PublisherConfigCallback {
    void onSuccess();
    void onFailure();
}
