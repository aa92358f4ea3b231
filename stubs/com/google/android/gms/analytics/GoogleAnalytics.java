// Stand-in for Google Analytics: makes trackers from a tracker config (an XML resource of string, bool and integer values).
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/**
	 * Each getInstance call makes a new object in this stub, unlike the library, which returns one
	 * shared instance.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	public Tracker newTracker(int configResId) {
		Map<String, String> config = new HashMap<>();
		try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.TEXT && name != null) {
					config.put(name, parser.getText().trim());
					name = null;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("tracker config " + configResId + " unreadable", e);
		}
		return new Tracker(config);
	}
}
