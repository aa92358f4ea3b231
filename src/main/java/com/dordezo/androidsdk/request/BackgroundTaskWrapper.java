package com.dordezo.androidsdk.request;

import android.os.AsyncTask;

/**
 * Runs a BackgroundTask as an AsyncTask: the work on the executor, the result on the main thread.
 */
public class BackgroundTaskWrapper extends AsyncTask<Void, Void, Object> {
    private final BackgroundTask task;

    public BackgroundTaskWrapper(BackgroundTask task) {
        this.task = task;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // Runs on a worker thread, so the task must not touch views here.
        return task.doInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Not called if the AsyncTask was cancelled.
        task.onPostExecute(result);
    }
}
