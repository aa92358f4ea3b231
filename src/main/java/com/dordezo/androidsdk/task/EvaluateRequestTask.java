/*
 * Keeps an EvaluateRequest and its callback until send() serialises the request with the SDK's
 * Gson and passes RequestDispatcher a PostRequest named "evaluate", whose answer is parsed as a
 * plain Object.
 */
package com.dordezo.androidsdk.task;

import com.dordezo.androidsdk.request.PostRequest;
import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.wap.dto.sdk.request.EvaluateRequest;

/**
 * Sends a game result to the server.
 */
public class EvaluateRequestTask {
    private final ResponseCallback<Object> callback;
    private final EvaluateRequest request;

    public EvaluateRequestTask(ResponseCallback<Object> callback, EvaluateRequest request) {
        this.callback = callback;
        this.request = request;
    }

    public void send() {
        // The request is serialised only here, so changes made to it after construction are
        // included.
        RequestDispatcher.executeRequest(new PostRequest<>(GsonProvider.toJson(request), "evaluate", callback, Object.class));
    }
}
