/*
 * Checks whether the app holds the network-state permission and whether an active network is
 * connected.
 */
package com.melmedex.atgsdk.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean hasNetworkPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnected(Context context) {
        // getActiveNetworkInfo requires ACCESS_NETWORK_STATE, which hasNetworkPermission lets
        // callers check first.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info means there is no active network, so the result is false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
