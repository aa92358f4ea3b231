package com.dordezo.androidsdk.service;

import android.os.Build;
import android.provider.Settings;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.wap.dto.sdk.DeviceInfo;

/**
 * Collects what the init request tells about the device; the secondary id is the Android id.
 */
public class DeviceInfoProvider {

    /**
     * The SDK application's activity must be set, because the Android id is read through its
     * content resolver. Screen size and density are not filled in here.
     */
    public static DeviceInfo collect() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSecondaryId(Settings.Secure.getString(
                DordezoSDK.getDordezoApplication().activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setBuild(Build.ID);
        deviceInfo.setPackageName(DordezoSDK.getDordezoApplication().packageName);
        return deviceInfo;
    }
}
