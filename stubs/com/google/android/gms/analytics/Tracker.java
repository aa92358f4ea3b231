// Stand-in for a Google Analytics tracker: its settings from the tracker config, the fields set on it, and each hit sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** The config's values by name, e.g. ga_trackingId. */
	public final Map<String, String> config;
	public boolean advertisingIdCollection;
	public final Map<String, String> fields = new HashMap<>();
	/** Sent hits, oldest first, each with the fields set at the time. */
	public final List<Map<String, String>> hits = new ArrayList<>();

	Tracker(Map<String, String> config) {
		this.config = config;
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		advertisingIdCollection = enable;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<>(fields);
		sent.putAll(hit);
		Log.i("GAv4", "hit " + sent);
		// Kept in memory; nothing is dispatched to Analytics.
		hits.add(sent);
	}
}
