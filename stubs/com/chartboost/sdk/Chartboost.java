// Stand-in for the Chartboost ad client: keeps its app id and signature and the lifecycle calls it gets.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {

	public static String appId;
	public static String appSignature;
	/** "onStart", "onPause", "onResume" in the order called. */
	public static final List<String> lifecycle = new ArrayList<>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Chartboost.appId = appId;
		Chartboost.appSignature = appSignature;
		lifecycle.clear();
		Log.i("Chartboost", "startWithAppId " + appId);
	}

	public static void onStart(Activity activity) {
		lifecycle.add("onStart");
	}

	public static void onPause(Activity activity) {
		lifecycle.add("onPause");
	}

	public static void onResume(Activity activity) {
		lifecycle.add("onResume");
	}
}
