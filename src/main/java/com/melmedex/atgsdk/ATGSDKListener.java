/*
 * Callbacks through which the SDK tells the host app about registration results, banner and
 * interstitial availability, display changes and ad clicks.
 */
package com.melmedex.atgsdk;

/**
 * Provides callbacks for registration, banner and interstitial events.
 */
public interface ATGSDKListener {
    public void onRegisterSucceed();
    public void onRegisterFailed();
    public void onBannerUnavailable();
    public void onBannerWillShow();
    public void onBannerDidHide();
    public void onInterstitialPrefetchSucceed();
    public void onInterstitialUnavailable();
    public void onInterstitialWillShow();
    public void onInterstitialDidHide();
    
    public void onAdClicked();
}
