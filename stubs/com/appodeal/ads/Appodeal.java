// Stand-in for the Appodeal ad client: keeps what it is given and which ads it showed; a run answers for the service with adLoaded and rewardedVideoFinished.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

	private static final String TAG = "Appodeal";
	/** Ad type flags (1 is the interstitial). */
	private static final int BANNER_BOTTOM = 8, REWARDED_VIDEO = 128;

	public static String appKey;
	public static int adTypes;
	public static com.appodeal.ads.utils.Log.LogLevel logLevel;
	public static RewardedVideoCallbacks rewardedVideoCallbacks;
	/** The ad types that are loaded, as flags. */
	public static int loaded;
	/** The ad types of each show that showed an ad, in order. */
	public static List<Integer> shown = new ArrayList<>();

	/** Starts the client afresh for the given ad types. */
	public static void initialize(Activity activity, String appKey, int adTypes) {
		Appodeal.appKey = appKey;
		Appodeal.adTypes = adTypes;
		loaded = 0;
		shown = new ArrayList<>();
		Log.i(TAG, "initialize appKey=" + appKey + " adTypes=" + adTypes);
	}

	public static void setLogLevel(com.appodeal.ads.utils.Log.LogLevel level) {
		logLevel = level;
	}

	public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
		rewardedVideoCallbacks = callbacks;
	}

	/** The service delivered an ad of the given type (one of those initialized). */
	public static void adLoaded(int adType) {
		if ((adTypes & adType) == 0) {
			return;
		}
		loaded |= adType;
		if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
			rewardedVideoCallbacks.onRewardedVideoLoaded();
		}
	}

	public static boolean isLoaded(int adType) {
		return (loaded & adType) == adType;
	}

	/** Shows the loaded ad of the given type; an interstitial or video is used up by it. */
	public static boolean show(Activity activity, int adType) {
		Log.i(TAG, "show " + adType + (isLoaded(adType) ? "" : ", not loaded"));
		if (!isLoaded(adType)) {
			return false;
		}
		shown.add(adType);
		if (adType != BANNER_BOTTOM) {
			loaded &= ~adType;
		}
		if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
			rewardedVideoCallbacks.onRewardedVideoShown();
		}
		return true;
	}

	/** The shown rewarded video played to its end and earned the reward. */
	public static void rewardedVideoFinished(int amount, String name) {
		if (rewardedVideoCallbacks != null) {
			rewardedVideoCallbacks.onRewardedVideoFinished(amount, name);
			rewardedVideoCallbacks.onRewardedVideoClosed(true);
		}
	}
}
