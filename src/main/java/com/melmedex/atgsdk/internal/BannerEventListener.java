package com.melmedex.atgsdk.internal;

/**
 * Interface through which banner events are communicated back
 * to the application
 */
public interface BannerEventListener {
    /**
     * Called when a banner ad has been returned and is ready to display.
     */
    void onAdLoaded();

    /**
     * Called when a banner ad has been taken out of view.
     */
    void onAdHidden();

    /**
     * Called when a banner ad has been clicked on.
     */
    void onAdClicked();

    /**
     * Called when no banner ad could be shown.
     */
    void onAdUnavailable();
}
