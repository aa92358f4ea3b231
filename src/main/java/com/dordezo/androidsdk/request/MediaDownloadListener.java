package com.dordezo.androidsdk.request;

/**
 * Hears, on the main thread, whether a medium was downloaded.
 */
public interface MediaDownloadListener {
    /**
     * The url tells which medium finished, so one listener can serve several downloads.
     */
    void onDownloaded(String url);

    void onDownloadFailed(String url);
}
