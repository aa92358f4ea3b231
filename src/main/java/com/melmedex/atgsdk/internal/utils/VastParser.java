/*
 * Parses a VAST XML string in one pull-parser pass and sends the text of each recognised element
 * through add, which normalizes it with StringUtils.normalize and drops empty values. MediaFile
 * URLs wait in two local lists until the pass ends, so the "mediaFile" list gets this call's
 * playable URLs before its other URLs. When a previous map is passed, it is filled in place and
 * returned, so lists grow across a chain of wrapper documents.
 */
package com.melmedex.atgsdk.internal.utils;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Collects the URLs of a VAST document into lists by key: "nextVastUrl" for a wrapper's further
 * document, "mediaFile" (files Android can play first), "impressionUrl", "clickThroughUrl",
 * "clickTrackingUrl" and the tracking events "start", "firstquartile", "midpoint",
 * "thirdquartile" and "complete". A wrapper's URLs are added to the map of the document before it.
 */
public class VastParser {
    /**
     * Matched case-insensitively against the event attribute, and the lower-case entry becomes the
     * key, so event="firstQuartile" is stored under "firstquartile".
     */
    private static final String[] EVENTS = { "start", "firstquartile", "midpoint", "thirdquartile", "complete" };
    /**
     * Compared case-insensitively with the normalized type attribute to choose the list a
     * MediaFile URL joins.
     */
    private static final String[] PLAYABLE = { "video/mp4", "video/3gpp", "video/webm" };

    /**
     * Entries added before an XmlPullParserException or IOException stay in the map, because add
     * writes into it during the pass.
     */
    public static Map<String, List<String>> parse(Map<String, List<String>> previous, String xml, Context context)
            throws XmlPullParserException, IOException {
        Map<String, List<String>> result = previous != null ? previous : new HashMap<String, List<String>>();

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));

        List<String> playable = new ArrayList<>();
        List<String> other = new ArrayList<>();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                    // nextText reads the element's text and leaves the parser on its END_TAG, so
                    // the next() at the loop's end moves past the element.
                    add(result, "nextVastUrl", parser.nextText());
                } else if ("Impression".equalsIgnoreCase(name)) {
                    add(result, "impressionUrl", parser.nextText());
                } else if ("ClickThrough".equalsIgnoreCase(name)) {
                    add(result, "clickThroughUrl", parser.nextText());
                } else if ("ClickTracking".equalsIgnoreCase(name)) {
                    add(result, "clickTrackingUrl", parser.nextText());
                } else if ("Tracking".equalsIgnoreCase(name)) {
                    // A missing attribute gives null, and equalsIgnoreCase(null) is false, so such
                    // a URL is dropped, as is any event name outside EVENTS.
                    String event = parser.getAttributeValue(null, "event");
                    // Attributes are readable only at START_TAG, so the event is taken before
                    // nextText moves the parser on.
                    String url = parser.nextText();
                    for (String known : EVENTS) {
                        if (known.equalsIgnoreCase(event)) {
                            add(result, known, url);
                        }
                    }
                } else if ("MediaFile".equalsIgnoreCase(name)) {
                    String type = parser.getAttributeValue(null, "type");
                    String url = StringUtils.normalize(parser.nextText());
                    if (url != null && url.length() > 0) {
                        boolean canPlay = false;
                        for (String known : PLAYABLE) {
                            // Checks every known type, e.g. type "Video/MP4" matches "video/mp4"
                            // and the URL goes to playable.
                            canPlay |= known.equalsIgnoreCase(StringUtils.normalize(type));
                        }
                        (canPlay ? playable : other).add(url);
                    }
                }
            }
            eventType = parser.next();
        }

        // Playable URLs go first whatever the document order: an x-flv file followed by an mp4
        // file gives [mp4 URL, x-flv URL].
        for (String url : playable) add(result, "mediaFile", url);
        for (String url : other) add(result, "mediaFile", url);

        return result;
    }

    /**
     * Makes a key's list on its first use and keeps duplicates, so a URL that appears twice is
     * stored twice.
     */
    private static void add(Map<String, List<String>> map, String key, String value) {
        String url = StringUtils.normalize(value);
        if (url == null || url.length() == 0) return;

        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<String>());
        }
        map.get(key).add(url);
    }
}
