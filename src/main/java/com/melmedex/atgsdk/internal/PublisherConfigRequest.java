/*
 * Fetches the publisher config for one publisher id and reports to its PublisherConfigCallback
 * exactly once. load builds the URL and hands this object to UrlLoader, whose main-thread answer
 * arrives in onSuccess or onFailure. On HTTP 200 it clears the stored ad server, lets
 * TrackingUrlStore save the body, and then succeeds only if DeviceParams now finds an ad server in
 * the shared "ATG_PREFS" preferences. AdManager must already hold a context before load runs.
 */
package com.melmedex.atgsdk.internal;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.HttpCallback;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

/**
 * Loads the publisher config, which names the ad server and the tracking URLs, and stores it
 * through TrackingUrlStore. The config URL is the system property "atg.config.url".
 */
public class PublisherConfigRequest extends HttpCallback {
    public static final String CONFIG_URL_PROPERTY = "atg.config.url";
    public static final String DEFAULT_CONFIG_URL = "https://config.atg.example/publisher";

    private PublisherConfigCallback callback;

    public PublisherConfigRequest(PublisherConfigCallback callback) {
        this.callback = callback;
    }

    public void load(String publisherId) {
        // The system property, when set, replaces the built-in config URL.
        String base = System.getProperty(CONFIG_URL_PROPERTY, DEFAULT_CONFIG_URL);
        String url;
        try {
            // This adds "?" or "&" depending on whether the base already has a query, so a
            // publisher id "a b" is sent as pub=a+b.
            url = base + (base.indexOf('?') < 0 ? "?" : "&") + "pub=" + URLEncoder.encode(publisherId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this branch only satisfies the checked exception.
            url = base;
        }

        UrlLoader.request(url, AdManager.getInstance().getContext(), this);
    }

    /**
     * Succeeds only when this answer names the ad server ("request").
     */
    @Override
    public void onSuccess(int statuscode, String body) {
        Context context = AdManager.getInstance().getContext();

        if (statuscode == HttpURLConnection.HTTP_OK) {
            // Removing the old ad server first means the check below can only pass on a value this
            // body saved. commit writes synchronously, so the following read sees the removal.
            context.getSharedPreferences("ATG_PREFS", Context.MODE_PRIVATE).edit().remove("request").commit();
            try {
                // Parse errors are only logged; the ad server check then turns them into a
                // failure.
                TrackingUrlStore.saveTrackingUrls(body, context);
            } catch (XmlPullParserException e) {
                DebugLog.error("publisher config unreadable: " + e.getMessage());
            } catch (IOException e) {
                DebugLog.error("publisher config unreadable: " + e.getMessage());
            }
        }

        // UrlLoader also sends non-200 answers here, so a 404 lands in the else branch and calls
        // onFailure.
        if (statuscode == HttpURLConnection.HTTP_OK && DeviceParams.getAdServerUrl(context) != null) {
            callback.onSuccess();
        } else {
            DebugLog.error("publisher config not loaded: " + statuscode);
            callback.onFailure();
        }
    }

    @Override
    public void onFailure(int statuscode, String body) {
        // For a failed exchange, the body is the exception text UrlLoader passes along.
        DebugLog.error("publisher config request failed: " + body);

        callback.onFailure();
    }
}
