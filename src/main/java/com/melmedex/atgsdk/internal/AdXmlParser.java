/*
 * Turns the interstitial list XML into AdUnits with a single pull-parser pass. An ad's attributes
 * are caught at its start tag, its url at the url element, and the unit is built at its end tag,
 * so each ad's state lives only between those two points. Numbers that are missing or not numeric
 * fall back to defaults instead of failing. Every unit gets the same keyword through its
 * AdProperties.
 */
package com.melmedex.atgsdk.internal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ad.vast.AdProperties;
import ad.vast.AdUnit;
import ad.vast.ImpressionAd;
import ad.vast.VastAd;
import ad.vast.WebAd;

import com.melmedex.atgsdk.internal.utils.StringUtils;

/**
 * Reads the interstitial list:
 * {@code <ads><ad adId="…" type="vast|web|empty" skipAfter="s" duration="s" autoclose="true"
 * width="dp" height="dp"><url>…</url></ad>…</ads>}. A vast ad's url is its VAST document, a web
 * ad's url its page; an empty ad only reports the empty slot. Ads of other types are left out.
 */
public class AdXmlParser {

    /**
     * Malformed XML throws from the pull parser, and no partial list is returned in that case.
     */
    public static List<AdUnit> parse(String keyword, String xml) throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));

        List<AdUnit> ads = new ArrayList<>();
        // These hold the current ad only. Each ad start tag overwrites them before its end tag
        // reads them.
        String type = null, url = null, duration = null, autoclose = null, width = null, height = null;
        int adId = 0, skipAfter = 0;

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("ad".equalsIgnoreCase(xpp.getName())) {
                    // A missing or non-numeric adId or skipAfter becomes 0; for example,
                    // skipAfter="x" yields a skip offset of 0.
                    adId = toInt(xpp.getAttributeValue(null, "adId"), 0);
                    skipAfter = toInt(xpp.getAttributeValue(null, "skipAfter"), 0);
                    type = StringUtils.normalize(xpp.getAttributeValue(null, "type"));
                    duration = xpp.getAttributeValue(null, "duration");
                    autoclose = xpp.getAttributeValue(null, "autoclose");
                    width = xpp.getAttributeValue(null, "width");
                    height = xpp.getAttributeValue(null, "height");
                    // Without this reset, an ad with no url element would inherit the previous
                    // ad's url. Now it gets null.
                    url = null;
                } else if ("url".equalsIgnoreCase(xpp.getName())) {
                    // nextText consumes the text and stops on the url end tag, so the next call to
                    // next() moves past it.
                    url = StringUtils.normalize(xpp.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && "ad".equalsIgnoreCase(xpp.getName())) {
                // The ad is built only at its end tag, once the url that follows its start tag has
                // been read.
                AdProperties properties = new AdProperties(keyword);
                properties.setSkipOffset(skipAfter);

                // A missing type normalizes to null and matches no branch, so that ad is dropped.
                if ("vast".equalsIgnoreCase(type)) {
                    ads.add(new VastAd(adId, properties, url));
                } else if ("web".equalsIgnoreCase(type)) {
                    WebAd ad = new WebAd(adId, properties, url);
                    // A duration that is absent or unreadable means 10; for example, duration=""
                    // falls back to 10.
                    ad.setDuration(toInt(duration, 10));
                    // Only a trimmed "true", in any case, turns autoclose on; any other value or
                    // none leaves it off.
                    ad.setAutoclose("true".equalsIgnoreCase(StringUtils.normalize(autoclose)));
                    // The sizes default to 0 when absent and stay in dp as sent.
                    ad.setSize(toInt(width, 0), toInt(height, 0));
                    ads.add(ad);
                } else if ("empty".equalsIgnoreCase(type)) {
                    // An empty ad takes no url, so any url read for it is ignored.
                    ads.add(new ImpressionAd(adId, properties));
                }
            }
            eventType = xpp.next();
        }

        return ads;
    }

    private static int toInt(String value, int fallback) {
        try {
            // Integer.parseInt throws NumberFormatException on null too, so a missing attribute
            // also takes the fallback. Trimming first lets " 5 " parse as 5.
            return Integer.parseInt(StringUtils.normalize(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
