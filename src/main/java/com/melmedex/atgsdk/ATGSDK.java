package com.melmedex.atgsdk;

import android.app.Activity;
import android.location.Location;

import com.melmedex.atgsdk.internal.AdManager;

/**
 * ATGSDK is a facade.
 */
public class ATGSDK {

	/**
	 * Registers in ATGSDK to enable banners and interstitials.
	 * 
	 * @param activity
	 *           The bound activity
	 * @param websiteId
	 *            The website id
	 * @param listener
	 *            The listener for lifecycle events
	 */
	public static void register(Activity activity, String websiteId, ATGSDKListener listener) {
		// Must be called before any banner or interstitial call; the listener receives the
		// registration and ad lifecycle callbacks.
		AdManager.getInstance().register(activity, websiteId, listener);
	}

	/**
	 * Shows a banner.
	 */
	public static boolean showBanner(ATGSDKBannerView bannerView) {
		return showBanner(bannerView, null);
	}
	
	/**
	 * Shows a banner targeted for the given keyword.
	 */
	public static boolean showBanner(ATGSDKBannerView bannerView, String keyword) {
		return AdManager.getInstance().loadBanner(bannerView, keyword);
	}
	
	/**
	 * Hides a currently visible banner
	 */
	public static boolean hideBanner(ATGSDKBannerView bannerView) {
		return AdManager.getInstance().hideBanner(bannerView);
	}
	
	/**
	 * Prefetches an interstitial to be shown later on.
	 */
	public static boolean prefetchInterstitial() {
		// A null keyword means the interstitial request is not targeted at any keyword.
		return prefetchInterstitial(null); 
	}
	
	/**
	 * Prefetches an interstitial, targeted for the keyword, to be shown later on.
	 */
	public static boolean prefetchInterstitial(String keyword) {
		return AdManager.getInstance().prefetchInterstitial(keyword);
	}
	
	/**
	 * Shows an interstitial.
	 */
	public static boolean showInterstitial() {
		return showInterstitial(null);
	}
	
	/**
	 * Shows an interstitial targeted for the given keyword.
	 */
	public static boolean showInterstitial(String keyword) {
		return AdManager.getInstance().showInterstitial(keyword);
	}
	
	/**
	 * Removes all prefetched ads.
	 */
	public static void clearCache() {
		AdManager.getInstance().clearPrefetched();
	}	
	
	/**
	 * Sets a flag to notify the ad sdk when the activity is in the foreground.
	 */
	public static void setActivityInForeground(boolean flag) {
		// The flag is passed on to AdManager.notifyLifecycle.
		AdManager.getInstance().notifyLifecycle(flag);
	}
	
	/**
	 * Sets the plugin type.
	 */
	public static void setPluginType(String pluginType) {
		AdManager.getInstance().checkMediator(pluginType);
	}
	
	/**
	 * Enables or disables location lookup.
	 */
	public static void enableLocationLookup(boolean enabled) {
		AdManager.getInstance().setLocationEnabled(enabled);
	}
	
	/**
	 * Sets the last known location.
	 */
	public static void setLastKnownLocation(Location location) {
		AdManager.getInstance().setLastLocation(location);
	}
}
