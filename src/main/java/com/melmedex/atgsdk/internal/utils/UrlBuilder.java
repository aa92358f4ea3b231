/*
 * Builds the ad list, interstitial list and tracking URLs by adding encoded query parameters to
 * the bases from the publisher config. Each builder returns null when its base or template is
 * null, so callers must handle a null URL. The list URLs also carry the screen size and the
 * advertising id read from the activity and AdManager. append starts the query, and param adds
 * every later pair.
 */
package com.melmedex.atgsdk.internal.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.melmedex.atgsdk.internal.AdManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ad.vast.Ad;
import ad.vast.AdProperties;

/**
 * Builds the ad list and tracking URLs from the bases in the publisher config; null when a base is
 * missing.
 */
public class UrlBuilder {

    /**
     * pending is sent as "1" or "0"; a null keyword or format gives an empty value such as "&kw=".
     */
    public static String buildAdListUrl(String base, String publisherId, String keyword, String format, boolean pending, Activity activity) {
        if (base == null) return null;

        // append picks "?" or "&" from the base, so a base that already has a query keeps it, and
        // each later pair starts with "&".
        return append(base, "pub", publisherId) + param("kw", keyword) + param("fmt", format)
                + param("pending", pending ? "1" : "0") + deviceParams(activity);
    }

    /**
     * This builds the same URL as buildAdListUrl, but with prefetch in place of the format and
     * pending parameters.
     */
    public static String buildInterstitialListUrl(String base, String publisherId, String keyword, boolean prefetch, Activity activity) {
        if (base == null) return null;

        return append(base, "pub", publisherId) + param("kw", keyword)
                + param("prefetch", prefetch ? "1" : "0") + deviceParams(activity);
    }

    public static String buildImpressionUrl(String template, int adId, AdProperties properties) {
        return trackingUrl(template, adId, properties);
    }

    public static String buildClickUrl(String template, int adId, AdProperties properties) {
        return trackingUrl(template, adId, properties);
    }

    public static String buildVastEventUrl(String template, int adId, AdProperties properties, String event) {
        String url = trackingUrl(template, adId, properties);
        // The event goes after the id and keyword; a null template still gives null here.
        return url == null ? null : url + param("event", event);
    }

    /**
     * The URL that reports an empty interstitial slot.
     */
    public static String buildEmptyUrl(int adType, Ad ad, AdProperties properties) {
        // The template comes from the stored config through AdManager's context, so AdManager must
        // hold one.
        String url = trackingUrl(DeviceParams.getEmptyUrlTemplate(AdManager.getInstance().getContext()), ad.getAdId(), properties);
        return url == null ? null : url + param("type", String.valueOf(adType));
    }

    private static String trackingUrl(String template, int adId, AdProperties properties) {
        if (template == null) return null;

        // Every tracking URL starts with the ad id and the keyword from the ad's properties; for
        // example, adId 7 gives "adId=7" followed by "&kw=".
        return append(template, "adId", String.valueOf(adId))
                + param("kw", properties.getKeyword());
    }

    /**
     * Screen size in pixels and the advertising id, when known.
     */
    private static String deviceParams(Activity activity) {
        String params = "";
        // Without an activity, the screen size is left out instead of being sent as 0.
        if (activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            params += param("w", String.valueOf(metrics.widthPixels)) + param("h", String.valueOf(metrics.heightPixels));
        }
        AdManager manager = AdManager.getInstance();
        // The advertising id and the limit-tracking flag go together, and both are left out when
        // no id is known.
        if (manager.getAdvertisingId() != null) {
            params += param("aid", manager.getAdvertisingId()) + param("lmt", manager.isLimitAdTracking() ? "1" : "0");
        }
        return params;
    }

    private static String append(String base, String name, String value) {
        // The query starts with "?" only when the base has none yet. Otherwise the pair joins the
        // existing query with "&".
        return base + (base.indexOf('?') < 0 ? "?" : "&") + name + "=" + encode(value);
    }

    private static String param(String name, String value) {
        return "&" + name + "=" + encode(value);
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as an empty string, so the name is still sent with an empty
            // value.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
