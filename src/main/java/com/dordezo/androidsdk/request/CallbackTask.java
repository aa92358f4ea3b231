package com.dordezo.androidsdk.request;

/**
 * A background task run by RequestDispatcher.executeCallback.
 */
public abstract class CallbackTask extends BackgroundTask {
}
