/*
 * Runs in two phases. onPreExecute hands the stored results to RequestDispatcher on the thread
 * that calls execute, and then doInBackground trims the media files in the storage dir. The static
 * limits are read while the loop runs, so they must be set before the task executes.
 */
package com.dordezo.androidsdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.util.log.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sends the stored game results, then trims the cached media by age and total size (limits from
 * the init response; 0 = no limit).
 */
public class GameResultsTask extends AsyncTask<Void, Void, Void> {
    private static final Logger log = new Logger(GameResultsTask.class.getSimpleName());

    /**
     * Both limits are static and shared by every task; the default 0 turns that check off.
     */
    public static long cacheMaxMillis;
    public static long cacheMaxBytes;

    private final Context context;

    public GameResultsTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        RequestDispatcher.sendGameResults(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File[] files = DiskStorage.getStorageDir(context).listFiles();
        if (files == null) {
            return null;
        }
        // Files are sorted newest first, so the running total counts recent files first and the
        // byte limit removes the oldest media.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long now = System.currentTimeMillis();
        long bytes = 0;
        for (File file : files) {
            if (!isMedia(file)) {
                continue;
            }
            // The total also counts files deleted in this loop, so once the limit is passed every
            // older media file goes too. Example: with a 10 MB limit and files of 4, 4 and 4 MB
            // newest first, the totals are 4, 8 and 12, so only the third is deleted.
            bytes += file.length();
            if ((cacheMaxMillis > 0 && now - file.lastModified() > cacheMaxMillis) || (cacheMaxBytes > 0 && bytes > cacheMaxBytes)) {
                log.debug("removing cached media " + file.getName());
                file.delete();
            }
        }
        return null;
    }

    private static boolean isMedia(File file) {
        String name = file.getName();
        // The SDK's own data files share the .wag suffix, so they are excluded by name; .part
        // files from downloads don't end in .wag and are never counted.
        return name.endsWith(".wag") && !name.equals("tracking.wag") && !name.equals("gameresult.wag")
                && !name.equals("games.wag") && !name.equals("device.wag");
    }
}
