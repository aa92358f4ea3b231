package com.dordezo.androidsdk.request;

/**
 * Work done off the main thread; its result goes to onPostExecute on the main thread.
 */
public abstract class BackgroundTask {

    public abstract Object doInBackground();

    /**
     * Empty by default; override only when the result is needed.
     */
    public void onPostExecute(Object result) {
    }
}
