/*
 * Reads the server URLs, which stay null until saved, and the ad type from the private "ATG_PREFS"
 * preferences that the publisher config fills. Each getter reads the store fresh, so it sees the
 * latest saved value.
 */
package com.melmedex.atgsdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the server URLs that TrackingUrlStore saved from the publisher config.
 */
public class DeviceParams {

    private static SharedPreferences prefs(Context context) {
        // The file name must match the one PublisherConfigRequest clears and TrackingUrlStore
        // writes.
        return context.getSharedPreferences("ATG_PREFS", Context.MODE_PRIVATE);
    }

    public static String getAdServerUrl(Context context) {
        // Returns null until a publisher config naming the ad server has been saved;
        // PublisherConfigRequest treats that null as a failure.
        return prefs(context).getString("request", null);
    }

    public static String getImpressionUrlTemplate(Context context) {
        return prefs(context).getString("impression", null);
    }

    public static String getClickUrlTemplate(Context context) {
        return prefs(context).getString("click", null);
    }

    public static String getVastEventUrlTemplate(Context context) {
        return prefs(context).getString("vastEvent", null);
    }

    public static String getEmptyUrlTemplate(Context context) {
        return prefs(context).getString("empty", null);
    }

    public static int getAdType(Context context) {
        // Returns 0 when no ad type has been saved.
        return prefs(context).getInt("adType", 0);
    }
}
