/*
 * A plain holder of public, mutable fields that other code reads and writes directly; it has no
 * methods, checks or locking, so any rule about order or threads has to be kept by the code that
 * uses it.
 */
package com.dordezo.androidsdk.entities;

import android.app.Activity;

import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.dordezo.androidsdk.interfaces.DordezoCallbackInterface;

import java.util.Map;

/**
 * The SDK's state: configuration from init, ids, listeners and the loaded games by zone id.
 */
public class DordezoApplication {
    public Activity activity;
    public String publisherAppKey;
    public String deviceId;
    public String advertiserId;
    public String secondaryId;
    public String packageName;
    public String userAgent;
    public Environment environment;
    public DordezoCallbackInterface callbackInterface;
    public AdCallbackInterface adListener;
    public NativeAdaption nativeAdaption;
    public boolean introSkipButtonEnabled;
    public boolean skipButtonEnabled;
    public boolean adCachingDisabled;
    public boolean initialized;
    /**
     * Starts as null, unlike the map inside GameRecord, so it must be assigned before any lookup.
     */
    public Map<String, GameRecord> appGames;
}
