package com.melmedex.atgsdk.internal.utils;

public class StringUtils {

    /**
     * Trims attribute and element text; null stays null.
     */
    public static String normalize(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Only trims; it neither escapes nor validates the url.
     */
    public static String sanitize(String url) {
        return normalize(url);
    }
}
