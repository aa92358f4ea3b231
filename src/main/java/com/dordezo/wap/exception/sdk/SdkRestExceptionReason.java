package com.dordezo.wap.exception.sdk;

/**
 * A {@link Enum} representing an error reason
 * The reason why the SDK REST API responds with an error instead of an ad-event-list.
 */
public enum SdkRestExceptionReason {

    /**
     * Constant names serve as reason codes; renaming one changes the reason value.
     */
    MISSING_HEADER,
    API_VERSION_NOT_SUPPORTED,
    NO_ADS_AVAILABLE,
    PUBLISHER_APP_NOT_ENABLED,
    DEVICE_NOT_VALID,
    /**
     * Catch-all value, separate from the more specific reasons listed here.
     */
    UNKNOWN,
    UNKNOWN_AD_EVENT_TYPE,
    DEVICE_NOT_FOUND,
    INVALID_PUBLISHER_APP_KEY;
}
