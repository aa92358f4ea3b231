/*
 * The kind of network a device is on, with UNKNOWN as the catch-all.
 */
package com.dordezo.wap.entities.network;

public enum NetworkType {
    WIFI, MOBILE, UNKNOWN
}
