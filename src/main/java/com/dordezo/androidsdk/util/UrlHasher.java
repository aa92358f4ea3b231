package com.dordezo.androidsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a url into a stable name for its cache file (hex of its MD5).
 */
public class UrlHasher {

    public static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte, negative ones included, becomes two lowercase hex digits, so the name
                // is always 32 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this isn't expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
