/*
 * Receives init success, init failure with a reason, and ad-load success.
 */
package com.dordezo.androidsdk.interfaces;

public interface DordezoCallbackInterface {
    void onInitializeSuccess();

    void onInitializeFailed(String reason);

    void onAdLoadSuccess();
}
