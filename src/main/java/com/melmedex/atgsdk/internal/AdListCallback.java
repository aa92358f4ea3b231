/*
 * Receives the outcome of a banner ad-list fetch: the parsed ads, or a failure.
 */
package com.melmedex.atgsdk.internal;

import java.util.List;

public interface AdListCallback {
    void onAdsLoaded(List<AdItem> ads);
    void onLoadFailed();
}
