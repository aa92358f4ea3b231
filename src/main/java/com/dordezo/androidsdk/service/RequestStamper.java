/*
 * Sets a request's timestamp from ServerClock, which gives synced server time or device time.
 */
package com.dordezo.androidsdk.service;

import com.dordezo.wap.dto.sdk.request.AbstractSdkRequest;

public class RequestStamper {

    public static void stamp(AbstractSdkRequest request) {
        request.setTimestamp(ServerClock.getServerTime());
    }
}
