// Stand-in for Firebase Analytics: one instance per app, which keeps each logged event with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	/** The logged events, oldest first: name and parameters. */
	public final List<Pair<String, Bundle>> events = new ArrayList<>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		// Only kept in memory; nothing is uploaded.
		events.add(new Pair<>(name, params));
	}

	public static class Param {
		public static final String ITEM_CATEGORY = "item_category";
		public static final String ITEM_NAME = "item_name";
	}

	public static class Event {
		public static final String VIEW_ITEM = "view_item";
	}
}
