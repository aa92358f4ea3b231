/*
 * Turns an ad-list XML response into AdItem objects with a pull parser and a three-state counter:
 * 1 before the ads element, 2 inside it, 3 inside one ad. The zoneId and reloadDuration on the ads
 * element go into an AdProperties that each new AdItem is built with. Each ad element's attributes
 * give the item its id, size and type. Its child elements are read as text through readText, which
 * advances the same parser. An ad is added to the result only when its closing tag is seen, and
 * the result can be empty.
 */
package com.melmedex.atgsdk.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ad.vast.AdProperties;

import com.melmedex.atgsdk.internal.utils.StringUtils;

public class AdListParser {
    /**
     * Builds a new parser on every call, so no state carries over between responses. The keyword
     * seeds the AdProperties of every ad in this response. Parser and IO errors are passed to the
     * caller rather than caught here.
     */
    public static List<AdItem> parse(String keyword, String xml) throws XmlPullParserException, IOException {
        XmlPullParser xpp = null;

        StringReader reader = new StringReader(xml);
        BufferedReader br = new BufferedReader(reader);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();

        xpp.setInput(br);

        int eventType = xpp.getEventType();
        AdItem currentAd = null;
        AdProperties properties = new AdProperties(keyword);
        // 1 means looking for ads, 2 means inside ads and looking for an ad, and 3 means inside an
        // ad. Only matching start and end tags move the counter, one level at a time.
        int currentStatus = 1;

        List<AdItem> ads = new ArrayList<>();

        // while not end of XML
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                switch (currentStatus) {
                    case 1:
                        // Start tags other than ads are ignored at this level, so wrapper or
                        // unknown elements before the list are skipped.
                        if("ads".equalsIgnoreCase(xpp.getName())) {

                            int refreshSeconds = 0;

                            try {
                                // A missing or non-numeric reloadDuration leaves refreshSeconds at 0.
                                refreshSeconds = Integer.parseInt(StringUtils.normalize(xpp.getAttributeValue(null, "reloadDuration")));
                            } catch (NumberFormatException e) {
                                // NOP
                            }

                            currentStatus++;

                            // zoneId
                            properties.setZoneId(StringUtils.normalize(xpp.getAttributeValue(null, "zoneId")));

                            // reloadDuration
                            properties.setRefreshSeconds(refreshSeconds);
                        }
                        break;
                    case 2:
                        // Ad started
                        if("ad".equalsIgnoreCase(xpp.getName())) {

                            int adId = 0;
                            int adWidth = 0;
                            int adHeight = 0;

                            // All three parses share one try block. A non-numeric adId therefore
                            // also leaves width and height at 0, and a bad width leaves height at
                            // 0.
                            try {
                                adId =     Integer.parseInt(StringUtils.normalize(xpp.getAttributeValue(null, "adId")));
                                adWidth =  Integer.parseInt(StringUtils.normalize(xpp.getAttributeValue(null, "width")));
                                adHeight = Integer.parseInt(StringUtils.normalize(xpp.getAttributeValue(null, "height")));
                            } catch (NumberFormatException e) {
                                // NOP
                            }

                            currentStatus++;

                            // Built with the current properties object. The end-of-ad branch swaps
                            // in a new AdProperties before the next ad is built.
                            currentAd = new AdItem(adId, properties);

                            // Compared case-insensitively; an unmatched or missing type leaves the
                            // item at its default type.
                            if ("page-url".equalsIgnoreCase(xpp.getAttributeValue(null, "type"))) {
                                currentAd.setType(1);
                            } else if ("snippet".equalsIgnoreCase(xpp.getAttributeValue(null, "type"))) {
                                currentAd.setType(2);
                            } else if ("snippet-url".equalsIgnoreCase(xpp.getAttributeValue(null, "type"))) {
                                currentAd.setType(3);
                            } else if ("partner".equalsIgnoreCase(xpp.getAttributeValue(null, "type"))) {
                                currentAd.setType(4);
                            }

                            currentAd.setSize(adWidth, adHeight);
                        }
                        break;
                    // Inside an ad, the text of each known child tag is stored on the current
                    // item, and a repeated tag overwrites the earlier value. Unknown tags are
                    // skipped, but start tags nested inside them are still checked against this
                    // list. A nested ad tag is ignored.
                    case 3:
                        if ("impression".equalsIgnoreCase(xpp.getName())) {
                            // readText leaves the parser on this child's end tag, so the loop's
                            // next() continues after it and the child's end tag never reaches the
                            // END_TAG branch.
                            currentAd.impressionUrl = readText(xpp, "impression");
                        }else if("click".equalsIgnoreCase(xpp.getName())) {
                            currentAd.clickUrl = readText(xpp, "click");
                        }else if("url".equalsIgnoreCase(xpp.getName())) {
                            currentAd.url = readText(xpp, "url");
                        }else if("code".equalsIgnoreCase(xpp.getName())) {
                            currentAd.markup = readText(xpp, "code");
                        }else if("partner".equalsIgnoreCase(xpp.getName())) {
                            currentAd.partner = readText(xpp, "partner");
                        }else if("key".equalsIgnoreCase(xpp.getName())) {
                            currentAd.key = readText(xpp, "key");
                        }
                        break;
                }
            } else if(eventType == XmlPullParser.END_TAG) {
                // End tags only step the counter back. Tags that don't match the current level,
                // such as the children of an ad, fall through without effect.
                switch (currentStatus) {
                    case 2:
                        if("ads".equalsIgnoreCase(xpp.getName())) {
                            currentStatus--;
                        }
                        break;
                    case 3:
                        if("ad".equalsIgnoreCase(xpp.getName())) {
                            currentStatus--;

                            // Gives the next ad its own AdProperties object, built from the
                            // current one, instead of the instance passed to the finished item.
                            properties = new AdProperties(properties);

                            ads.add(currentAd);
                            currentAd = null;
                        }
                        break;
                }
            }

            eventType = xpp.next();
        }

        return ads;
    }

    /**
     * Reads forward to the end tag named tagName (compared case-insensitively) and returns the
     * last text event seen on the way. For example, <url>a<b/>c</url> returns c. It returns null
     * for an empty element, and reads to the end of the document if the tag never closes.
     */
    private static String readText(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException {
        String ret = null;

        int eventType = xpp.next();

        while(eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.TEXT) {
                ret = xpp.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if(tagName.equalsIgnoreCase(xpp.getName())) {
                    break;
                }
            }

            eventType = xpp.next();
        }

        return ret;
    }
}
