package com.dordezo.androidsdk.request;

import com.dordezo.wap.exception.sdk.SdkRestExceptionResponseBody;

/**
 * Hears the outcome of a server request, on the main thread. The error body may be null.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response);

    /**
     * Check errorResponse for null before reading it.
     */
    void onError(SdkRestExceptionResponseBody errorResponse);
}
