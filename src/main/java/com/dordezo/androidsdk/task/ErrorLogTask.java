/*
 * Keeps an ErrorRequest and its callback until send() serialises the request with the SDK's Gson
 * and hands RequestDispatcher a PostRequest named "error", whose answer is parsed as a plain
 * Object.
 */
package com.dordezo.androidsdk.task;

import com.dordezo.androidsdk.request.PostRequest;
import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.wap.dto.sdk.request.ErrorRequest;

/**
 * Sends an error log to the server.
 */
public class ErrorLogTask {
    private final ErrorRequest request;
    private final ResponseCallback<Object> callback;

    public ErrorLogTask(ErrorRequest request, ResponseCallback<Object> callback) {
        this.request = request;
        this.callback = callback;
    }

    public void send() {
        RequestDispatcher.executeRequest(new PostRequest<>(GsonProvider.toJson(request), "error", callback, Object.class));
    }
}
