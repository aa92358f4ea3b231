/*
 * Describes an error report for the SDK API: the operating system and its version, a title and
 * message, a level, and identifiers for the game result, request, SDK version, device, advertiser
 * and publisher app. It extends AbstractSdkRequest, so any fields defined there travel with it,
 * and it adds only getters and setters with no validation. Every field starts null and stays null
 * unless set.
 */
package com.dordezo.wap.dto.sdk.request;

import java.io.Serializable;

public class ErrorRequest extends AbstractSdkRequest implements Serializable {


    /**
     * An explicit serial version means Java serialization does not derive one from the class
     * shape; changing it makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Plain strings with no format check; the level, for example, is free text rather than an
     * enum.
     */
    private String operatingSystem;
    private String osVersion;
    private String title;
    private String msg;

    /**
     * These identifiers tie the error to a game result, a request and an SDK build; this class
     * requires none of them.
     */
    private String gameResultId;
    private String requestId;
    private String sdkVersion;
    private String level;
    private String secondaryId;
    private String deviceId;
    private String advertiserId;
    private String publisherAppKey;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getGameResultId() {
        return gameResultId;
    }

    public void setGameResultId(String gameResultId) {
        this.gameResultId = gameResultId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getPublisherAppKey() {
        return publisherAppKey;
    }

    public void setPublisherAppKey(String publisherAppKey) {
        this.publisherAppKey = publisherAppKey;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }


}
