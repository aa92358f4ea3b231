/*
 * The init request, which adds the device details to the base request's timestamp.
 */
package com.dordezo.wap.dto.sdk.request;

import com.dordezo.wap.dto.sdk.DeviceInfo;

public class InitRequest extends AbstractSdkRequest {

    private DeviceInfo deviceInfo;

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
