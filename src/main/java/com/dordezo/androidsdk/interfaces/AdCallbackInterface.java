package com.dordezo.androidsdk.interfaces;

/**
 * Hears how a shown game ended; onAdComplete gets the game result id.
 */
public interface AdCallbackInterface {
    /**
     * Only completion carries data; error and cancel give no reason.
     */
    void onAdComplete(String gameResultId);

    void onAdError();

    void onAdCancelled();
}
