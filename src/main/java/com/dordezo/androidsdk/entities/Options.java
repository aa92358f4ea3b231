/*
 * Carries the publisher's settings into init through getters and setters. appId, environment,
 * callback and nativeAdaption each have a setter. The two skip-button flags have only getters, so
 * on an Options filled through its own methods they stay false.
 */
package com.dordezo.androidsdk.entities;

import com.dordezo.androidsdk.interfaces.DordezoCallbackInterface;

/**
 * What the publisher hands to DordezoSDK.init.
 */
public class Options {
    private String appId;
    /**
     * Left null unless setEnvironment is called; no default is chosen here.
     */
    private Environment environment;
    private DordezoCallbackInterface dordezoCallbackInterface;
    private NativeAdaption nativeAdaption;
    private boolean introSkipButtonEnabled;
    private boolean gameSkipButtonEnabled;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public DordezoCallbackInterface getDordezoCallbackInterface() {
        return dordezoCallbackInterface;
    }

    public void setDordezoCallbackInterface(DordezoCallbackInterface dordezoCallbackInterface) {
        this.dordezoCallbackInterface = dordezoCallbackInterface;
    }

    public NativeAdaption getNativeAdaption() {
        return nativeAdaption;
    }

    public void setNativeAdaption(NativeAdaption nativeAdaption) {
        this.nativeAdaption = nativeAdaption;
    }

    public boolean isIntroSkipButtonEnabled() {
        return introSkipButtonEnabled;
    }

    public boolean isGameSkipButtonEnabled() {
        return gameSkipButtonEnabled;
    }
}
