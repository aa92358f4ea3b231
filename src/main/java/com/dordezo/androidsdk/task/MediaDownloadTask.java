/*
 * start() runs each task on RequestDispatcher.executor. doInBackground streams the response into a
 * .part sibling and renames it to the target name only after the copy completes, so a partly
 * written file never carries the final name. onPostExecute then tells the listener on the main
 * thread which url succeeded or failed.
 */
package com.dordezo.androidsdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dordezo.androidsdk.request.MediaDownloadListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a medium into the storage dir as &lt;hash(url)&gt;.wag and reports on the main thread.
 * With useSharedCache a file already downloaded for the same url is used again.
 */
public class MediaDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private static final Logger log = new Logger(MediaDownloadTask.class.getSimpleName());

    private final Context context;
    private final String url;
    private final boolean useSharedCache;
    private final MediaDownloadListener listener;

    public MediaDownloadTask(Context context, String url, boolean useSharedCache, MediaDownloadListener listener) {
        this.context = context;
        this.url = url;
        this.useSharedCache = useSharedCache;
        this.listener = listener;
    }

    public void start() {
        executeOnExecutor(RequestDispatcher.executor);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File target = new File(DiskStorage.getStorageDir(context), UrlHasher.hash(url) + ".wag");
        // Without useSharedCache, an existing file is downloaded again into the .part file.
        if (useSharedCache && target.exists()) {
            return true;
        }
        // The .part name keeps an unfinished file out of the exists() check above and out of
        // GameResultsTask's trimming, which only counts names ending in .wag.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            // Only 200 counts as success; any other status returns false before a .part file is
            // opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("download of " + url + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // A failed rename returns false and leaves the .part file in place.
            return part.renameTo(target);
        } catch (Exception e) {
            log.error("download of " + url + " failed", e);
            // This removes whatever was written so far; on a non-200 answer no file exists to
            // remove.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // This runs on the main thread after doInBackground; a cancelled task calls neither
        // listener method.
        if (downloaded) {
            listener.onDownloaded(url);
        } else {
            listener.onDownloadFailed(url);
        }
    }
}
