/*
 * Ad kinds; EvaluateRequest carries one of these as its ad type.
 */
package com.dordezo.wap.entities.stats;

public enum AdType {

    REWARDED, INTERSTITIAL, UNKNOWN;
}
