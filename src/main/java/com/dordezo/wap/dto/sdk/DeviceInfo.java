/*
 * Holds the device details the SDK reports to the server on init: the OS version, build, package
 * name and three screen numbers, plus a secondary id. It is filled through setters before sending,
 * and secondaryId is the only field with a getter.
 */
package com.dordezo.wap.dto.sdk;

import java.io.Serializable;

/**
 * What the SDK tells the server about the device on init.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String secondaryId;
    private String osVersion;
    private String build;
    private String packageName;
    /**
     * The screen width, height and density are plain ints, with no unit or range set here.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenDensity(int screenDensity) {
        this.screenDensity = screenDensity;
    }
}
