package com.dordezo.androidsdk.task;

import com.dordezo.androidsdk.request.BackgroundTaskWrapper;
import com.dordezo.androidsdk.request.PostRequest;
import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.wap.dto.sdk.request.InitRequest;
import com.dordezo.wap.dto.sdk.response.InitResponse;

/**
 * Sends the init request. It goes out even while the dispatcher is paused, since only a
 * successful init lifts the pause.
 */
public class RequestTask {
    private final ResponseCallback<InitResponse> callback;
    private final InitRequest request;

    public RequestTask(ResponseCallback<InitResponse> callback, InitRequest request) {
        this.callback = callback;
        this.request = request;
    }

    public void execute() {
        PostRequest<InitResponse> postRequest = new PostRequest<>(GsonProvider.toJson(request), "init", callback, InitResponse.class);
        // The task goes straight onto the dispatcher's executor instead of through executeRequest,
        // so a paused dispatcher doesn't hold it back.
        new BackgroundTaskWrapper(postRequest).executeOnExecutor(RequestDispatcher.executor);
    }
}
