/*
 * Receives the outcome of one interstitial request: a loaded AdUnit, or a failure.
 */
package com.melmedex.atgsdk.internal;

import ad.vast.AdUnit;

public interface PrefetchCallback {
    void onAdLoaded(AdUnit ad);
    void onLoadFailed();
}
