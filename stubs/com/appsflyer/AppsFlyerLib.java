// Stand-in for the AppsFlyer install tracking client: keeps its settings and each tracked event.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public Application application;
	public String devKey;
	public Boolean collectIMEI;
	public Boolean collectAndroidID;
	public String customerUserId;
	/** Tracked events, oldest first: name and values. */
	public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void startTracking(Application application, String devKey) {
		this.application = application;
		this.devKey = devKey;
		Log.i("AppsFlyer", "startTracking devKey=" + devKey);
	}

	public void setCollectIMEI(boolean collect) {
		collectIMEI = collect;
	}

	public void setCollectAndroidID(boolean collect) {
		collectAndroidID = collect;
	}

	public void setCustomerUserId(String id) {
		customerUserId = id;
	}

	/**
	 * Here the event is only logged and kept in events; the AppsFlyer SDK's trackEvent sends it to
	 * the AppsFlyer service.
	 */
	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
		events.add(new Pair<>(eventName, eventValues));
	}
}
