/*
 * Builds tracking events from URL templates and hands them to the request dispatcher. Placeholders
 * are filled in order: the timestamp always, the ad type when adRewarded is non-null, and the
 * click position when a position is given. The caller's list is edited in place, then copied into
 * a concurrent queue on the event, which is stamped with server time.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;

import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.TrackingEvent;
import com.dordezo.wap.dto.sdk.entities.PositionDto;
import com.dordezo.wap.entities.stats.AdType;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TrackingEvents {
	private static final Logger logger = new Logger(TrackingEvents.class.getSimpleName());
	
	private static TrackingEvent createTrackingEvent(String eventName, List<String> urls, Boolean adRewarded, PositionDto clickPosition) {
		TrackingEvent trackingEvent = new TrackingEvent();
		trackingEvent.setEventName(eventName);
		
		// Each replace method writes back with urls.set, so the list passed in must be mutable and
		// is changed for the caller too.
		replaceTimestampInUrls(urls);
		if (adRewarded !=null)
			replaceAdTypeInUrls(urls, adRewarded);
		if (clickPosition != null)
			replaceClickPositionInUrls(urls, clickPosition);
		
		ConcurrentLinkedQueue<String> urlsQueue = new ConcurrentLinkedQueue<String>();
		for (String url : urls)
			urlsQueue.add(url);
		
		trackingEvent.setUrls(urlsQueue);
		trackingEvent.setTimestamp(ServerClock.getServerTime());
		return trackingEvent;
	}

	public static void sendTrackingEvent(Context context, String eventName, List<String> urls, Boolean adRewarded, PositionDto clickPosition) {
		logger.info("generating trackingEvent");
		TrackingEvent trackingEvent = createTrackingEvent(eventName, urls, adRewarded, clickPosition);
		logger.info("sending trackingEvent");
		RequestDispatcher.enqueueTrackingEvent(context, trackingEvent);
	}

	public static void sendTrackingEvent(Context context, String eventName, List<String> urls, Boolean adRewarded) {
		// Passing null leaves any {wgwClickX} and {wgwClickY} placeholders unfilled.
		sendTrackingEvent(context, eventName, urls, adRewarded, null);
	}

	public static void replaceTimestampInUrls(List<String> urls) {
		logger.debug("replaceTimestampInUrls");
		for (int i=0;i<urls.size();i++) {
			String url = urls.get(i);
			if (url.contains("{timestamp}")) {
				String toReplace = "{timestamp}";
				// Server time is read once per matching URL, so two URLs in one event may carry
				// different values; String.replace fills every occurrence within one URL.
				long timestamp = ServerClock.getServerTime();
				url = url.replace(toReplace, ""+timestamp);
				logger.debug("filled url "+url);
				urls.set(i, url);
			}
		}
	}

	public static void replaceAdTypeInUrls(List<String> urls, boolean adRewarded) {
		for (int i=0;i<urls.size();i++) {
			String url = urls.get(i);
			AdType type = AdType.UNKNOWN;
			// true yields REWARDED and false yields INTERSTITIAL, inserted through toString.
			type = adRewarded? AdType.REWARDED : AdType.INTERSTITIAL;
			if (url.contains("{adType}")) {
				String replace = type.toString();
				url = url.replace("{adType}", replace);
				logger.debug("filled url "+url);
				urls.set(i, url);
			}
		}
	}

	public static void replaceClickPositionInUrls(List<String> urls, PositionDto position) {
		for (int i=0;i<urls.size();i++) {
			String url = urls.get(i);
			if (url.contains("{wgwClickX}")) {
				String replace = "" + position.getX();
				url = url.replace("{wgwClickX}", replace);
				logger.debug("filled x in url "+url);
				urls.set(i, url);
			}
			// This check runs on the url already updated for X, so a URL such as
			// "x={wgwClickX}&y={wgwClickY}" gets both values filled in one pass.
			if (url.contains("{wgwClickY}")) {
				String replace = "" + position.getY();
				url = url.replace("{wgwClickY}", replace);
				logger.debug("filled y in url "+url);
				urls.set(i, url);
			}
		}
	}
}
