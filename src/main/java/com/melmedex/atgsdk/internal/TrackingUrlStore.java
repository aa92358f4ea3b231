/*
 * Parses an XML string of tracking URLs and saves them in the app's private shared preferences.
 * One pull-parser loop walks the events: a start tag named request, impression, vastEvent, click,
 * empty or banner (matched case-insensitively) sets a flag, text seen while a flag is set is
 * sanitized into the matching variable, and any end tag clears every flag. All six values are
 * written together, and only when a request URL was found.
 */
package com.melmedex.atgsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmedex.atgsdk.internal.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TrackingUrlStore {
	/**
	 * Errors from creating or running the parser reach the caller as XmlPullParserException or
	 * IOException, and in that case nothing is stored.
	 */
	public static void saveTrackingUrls(String xml, Context context) throws XmlPullParserException, IOException {
		SharedPreferences prefs = context.getSharedPreferences("ATG_PREFS", Context.MODE_PRIVATE);
		
		BufferedReader reader = new BufferedReader(new StringReader(xml));
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);

		int eventType = parser.getEventType();
		boolean inRequest = false;
		boolean inImpression = false;
		boolean inVastEvent = false;
		boolean inClick = false;
		boolean inEmpty = false;
		boolean inBanner = false;

		String requestUrl = null;
		String impressionUrl = null;
		String vastEventUrl = null;
		String clickUrl = null;
		String emptyUrl = null;
		String bannerUrl = null;

		// Later text for the same tag overwrites earlier text, so two click elements leave only
		// the second click's text.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				if ("request".equalsIgnoreCase(parser.getName())) {
					inRequest = true;
				}

				if ("impression".equalsIgnoreCase(parser.getName())) {
					inImpression = true;
				}

				if ("vastEvent".equalsIgnoreCase(parser.getName())) {
					inVastEvent = true;
				}

				if ("click".equalsIgnoreCase(parser.getName())) {
					inClick = true;
				}

				if ("empty".equalsIgnoreCase(parser.getName())) {
					inEmpty = true;
				}

				if ("banner".equalsIgnoreCase(parser.getName())) {
					inBanner = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (inRequest) {
					requestUrl = StringUtils.sanitize(parser.getText());
				}

				if (inImpression) {
					impressionUrl = StringUtils.sanitize(parser.getText());
				}

				if (inVastEvent) {
					vastEventUrl = StringUtils.sanitize(parser.getText());
				}

				if (inClick) {
					clickUrl = StringUtils.sanitize(parser.getText());
				}

				if (inEmpty) {
					emptyUrl = StringUtils.sanitize(parser.getText());
				}

				if (inBanner) {
					bannerUrl = StringUtils.sanitize(parser.getText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				inRequest = false;
				inImpression = false;
				inVastEvent = false;
				inClick = false;
				inEmpty = false;
				inBanner = false;
			}

			eventType = parser.next();
		}

		// Without a request URL nothing is written and earlier values remain; any other entry that
		// was not found is passed as null, which removes that key.
		if (requestUrl != null) {
			prefs.edit()
				.putString("request", requestUrl)
				.putString("impression", impressionUrl)
				.putString("vastEvent", vastEventUrl)
				.putString("click", clickUrl)
				.putString("empty", emptyUrl)
				.putString("banner", bannerUrl)
				.commit();
		}
	}
}
