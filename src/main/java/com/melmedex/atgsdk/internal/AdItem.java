package com.melmedex.atgsdk.internal;

import ad.vast.Ad;
import ad.vast.AdProperties;

/**
 * One banner ad of the ad list. Types: 1 page-url, 2 snippet, 3 snippet-url, 4 partner, 0 unknown.
 * Width and height are in dp.
 */
public class AdItem extends Ad {
    String markup;
    String impressionUrl;
    String clickUrl;
    String url;
    String partner;
    String key;
    String statusCode;
    String statusMessage;

    /**
     * Starts at 0, the unknown type. setType stores any int, including values outside 0..4.
     */
    private int type = 0;
    private int width;
    private int height;

    public AdItem(int adId, AdProperties properties) {
        super(adId, properties);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Both values are in dp; convert with DisplayUtils.toPixels before using them as pixels.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
