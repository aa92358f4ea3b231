/*
 * Reports whether the device's active network is connected and whether it is Wi-Fi or mobile,
 * using ConnectivityManager. Each public query fetches the active NetworkInfo anew. A missing
 * permission or no active network gives null, which counts as not connected and as UNKNOWN type.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.wap.entities.network.NetworkType;

public class NetworkStatus {

    private static final Logger log = new Logger(NetworkStatus.class.getSimpleName());

    /**
     * ConnectivityManager throws SecurityException when the app lacks the network-state
     * permission; it is logged and null is returned.
     */
    private static NetworkInfo getActiveNetworkInfo(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        try {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        } catch (SecurityException se) {
            log.error("user didn't have permission to retrieve data");
        }
        return activeNetworkInfo;
    }

    /**
     * A null context gives false instead of failing on getSystemService.
     */
    public static boolean isConnected(Context c) {
        if (c == null)
            return false;
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(c);
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected())
            return false;
        return true;
    }

    private static boolean isWifi(Context c) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(c);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        return false;
    }

    private static boolean isMobile(Context c) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(c);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            return true;
        return false;
    }

    /**
     * Wi-Fi is checked before mobile, and each check queries the system separately. Any other
     * transport, or no connection at all, gives UNKNOWN.
     */
    public static NetworkType getNetworkType(Context c) {
        if (isWifi(c))
            return NetworkType.WIFI;
        if (isMobile(c))
            return NetworkType.MOBILE;
        return NetworkType.UNKNOWN;
    }
}
