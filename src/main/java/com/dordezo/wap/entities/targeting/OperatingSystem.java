/*
 * The operating systems targeting can name, which is only Android here.
 */
package com.dordezo.wap.entities.targeting;

public enum OperatingSystem {
    ANDROID
}
