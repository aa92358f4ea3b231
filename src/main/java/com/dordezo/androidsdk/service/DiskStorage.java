/*
 * Stores SDK data as JSON or plain text in files under a "Dordezo" folder in the app's private
 * files directory: a queue of tracking events, evaluate requests keyed by game id, the games data,
 * and the device id. Each change is a read-modify-write: load the whole file, change it in memory,
 * then rewrite the whole file. The synchronized methods all lock on the class, so these cycles
 * cannot interleave with each other. Loads fall back to an empty list, empty map, new GamesData or
 * null when the file is missing, empty or unreadable. Failures to open a file for writing are
 * printed and swallowed.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.GamesData;
import com.dordezo.androidsdk.entities.TrackingEvent;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.wap.dto.sdk.request.EvaluateRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DiskStorage {

    private static final Logger log = new Logger(DiskStorage.class.getSimpleName());
    private static StringBuilder sharedBuffer = new StringBuilder();

    /**
     * returns the directory where all the dordezo data gets stored on the device's storage
     *
     * @param context
     * @return a new File representing that directory
     */
    public static File getStorageDir(Context context) {
        // getFilesDir() is the app's private internal storage. The folder is created on every call
        // if absent, so callers can open files in it right away; the result of mkdirs is not
        // checked.
        File filesDir = new File(context.getFilesDir() + "/Dordezo");
        if (!filesDir.exists())
            filesDir.mkdirs();
        return filesDir;
    }

    /**
     * Takes a full path as given; it is not resolved against getStorageDir.
     */
    public static boolean fileExists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * goes to the filesystem and adds a tracking event
     *
     * @param context
     * @param trackingEvent
     */
    public synchronized static void addTrackingEvent(Context context, TrackingEvent trackingEvent) {
        // Tracking events form a FIFO queue: new events are appended at the tail, while peek,
        // remove and replace act on index 0. Every add rewrites the whole file, so its cost grows
        // with the queue length.
        List<TrackingEvent> trackingEvents = loadTrackingEvents(context);
        trackingEvents.add(trackingEvent);
        saveTrackingEvents(context, trackingEvents);
    }

    /**
     * loads all tracking event data from disk. reads from a file on internal storage
     *
     * @param context
     * @return all tracking data on disk
     */
    private synchronized static List<TrackingEvent> loadTrackingEvents(Context context) {
        FileInputStream fis = null;
        InputStreamReader in = null;
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();

        File filesDir = getStorageDir(context);
        File trackingEventsFile = new File(filesDir, "tracking.wag");

        // return an empty list if no file exists
        if (!trackingEventsFile.exists())
            return new LinkedList<TrackingEvent>();

        try {
            fis = new FileInputStream(trackingEventsFile);
            in = new InputStreamReader(fis, "UTF-8");

            // Reads in 1024-char chunks until read returns -1, appending only the read count. A
            // final partial chunk, say 300 chars, therefore adds no leftover characters from the
            // previous fill.
            int read = 0;
            while ((read = in.read(buffer)) != -1)
                sb.append(buffer, 0, read);

            String fileContent = sb.toString();

            // An empty file gives an empty list instead of passing "" to Gson.
            if (fileContent.isEmpty())
                return new LinkedList<TrackingEvent>();

            log.debug("loading from harddisk: " + fileContent);

            // The anonymous TypeToken subclass keeps the generic List<TrackingEvent> type that
            // erasure would lose, so Gson builds TrackingEvent elements.
            Type listOfTrackingEvents = new TypeToken<List<TrackingEvent>>() {
            }.getType();
            return GsonProvider.getGson().fromJson(fileContent, listOfTrackingEvents);
        } catch (Exception e) {
            // Any failure, including malformed JSON, yields an empty list. The next add or remove
            // then saves that list, replacing the unreadable file.
            log.error(e.getMessage());
            return new LinkedList<TrackingEvent>();
        } finally {
            // Closing the InputStreamReader also closes the FileInputStream beneath it; the second
            // close has no further effect.
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                log.error("couldn't close inputStreams");
            }
        }
    }

    /**
     * looks if a tracking event exists and returns it
     *
     * @param context
     * @return a single tracking event or null if there aren't any
     */
    public synchronized static TrackingEvent peekTrackingEvent(Context context) {
        List<TrackingEvent> trackingEvents = loadTrackingEvents(context);

        // The null check covers Gson returning null, for example when the file holds the JSON
        // literal null.
        if (trackingEvents == null || trackingEvents.size() == 0)
            return null;

        return trackingEvents.get(0);
    }

    /**
     * removes the first tracking event from disk
     *
     * @param context
     */
    public synchronized static void removeTrackingEvent(Context context) {
        List<TrackingEvent> trackingEvents = loadTrackingEvents(context);

        log.debug("there were " + trackingEvents.size() + " tracking events");
        // On an empty queue this only logs, and the empty list is still written back.
        if (trackingEvents.size() != 0)
            trackingEvents.remove(0);
        else
            log.error("trying to delete tracking event, but the list is empty");
        log.debug("now there are " + trackingEvents.size() + " tracking events");

        saveTrackingEvents(context, trackingEvents);
    }

    /**
     * overwrites the first TrackingEvent in the list with the passed trackingEvent
     *
     * @param context
     * @param trackingEvent
     */
    public synchronized static void replaceTrackingEvent(Context context, TrackingEvent trackingEvent) {
        List<TrackingEvent> trackingEvents = loadTrackingEvents(context);
        // Requires at least one stored event: set(0, ...) on an empty list throws
        // IndexOutOfBoundsException, which is not caught here and reaches the caller.
        trackingEvents.set(0, trackingEvent);
        saveTrackingEvents(context, trackingEvents);
    }

    /**
     * save a list of tracking events to disk
     *
     * @param context
     * @param trackingEvents
     */
    private synchronized static void saveTrackingEvents(Context context, List<TrackingEvent> trackingEvents) {
        String eventsString = GsonProvider.toJson(trackingEvents);
        log.debug("saving to harddisk: " + eventsString);
        File filesDir = getStorageDir(context);

        PrintWriter writer = null;
        try {
            File trackingEventsFile = new File(filesDir, "tracking.wag");
            // FileOutputStream truncates the file, so afterwards it holds only the new JSON.
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(trackingEventsFile), Charset.forName("UTF-8")));
            writer.write(eventsString);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                // Closing releases the handle, so a later load in the same process reads the
                // complete content.
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * adds an evaluation request to the local hard disk, keyed by its game id
     *
     * @param context
     * @param evaluateRequest
     */
    public synchronized static void addEvaluateRequest(Context context, EvaluateRequest evaluateRequest) {
        Map<String, EvaluateRequest> evaluateRequests = loadEvaluateRequests(context);
        // Keyed by game id, so a second request for the same game replaces the first; the map
        // holds at most one request per game.
        evaluateRequests.put(evaluateRequest.getGameId(), evaluateRequest);
        saveEvaluateRequests(context, evaluateRequests);
    }

    /**
     * saves the evaluateRequests map to disk
     *
     * @param context
     * @param evaluateRequests
     */
    static synchronized void saveEvaluateRequests(Context context, Map<String, EvaluateRequest> evaluateRequests) {
        // The whole map is serialized and overwrites gameresult.wag; the same truncate-and-write
        // steps as saveTrackingEvents follow.
        String requestsString = GsonProvider.toJson(evaluateRequests);
        log.debug("saving to harddisk: " + requestsString);
        File filesDir = getStorageDir(context);

        PrintWriter writer = null;
        try {
            File gameResultsFile = new File(filesDir, "gameresult.wag");
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(gameResultsFile), Charset.forName("UTF-8")));
            writer.write(requestsString);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * loads the evaluateRequestMap from harddisk.
     *
     * @param context
     * @return the map that was stored on disk with all gameIds mapped to their evaluate requests
     */
    static synchronized Map<String, EvaluateRequest> loadEvaluateRequests(Context context) {
        FileInputStream fis = null;
        InputStreamReader in = null;
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();

        File filesDir = getStorageDir(context);
        File gameResultsFile = new File(filesDir, "gameresult.wag");

        // return an empty map if no file exists
        if (!gameResultsFile.exists())
            return new HashMap<String, EvaluateRequest>();

        try {
            fis = new FileInputStream(gameResultsFile);
            in = new InputStreamReader(fis, "UTF-8");

            int read = 0;
            while ((read = in.read(buffer)) != -1)
                sb.append(buffer, 0, read);

            String fileContent = sb.toString();

            if (fileContent.isEmpty())
                return new HashMap<String, EvaluateRequest>();

            log.debug("loading from harddisk: " + fileContent);

            // The TypeToken preserves Map<String, EvaluateRequest> so that the values deserialize
            // as EvaluateRequest.
            Type type = new TypeToken<Map<String, EvaluateRequest>>() {
            }.getType();
            return GsonProvider.getGson().fromJson(fileContent, type);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new HashMap<String, EvaluateRequest>();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                log.error("couldn't close inputStreams");
            }
        }
    }

    /**
     * removes an evaluate request from the local store on the harddisk
     *
     * @param context
     * @param evaluateRequest
     */
    static synchronized void removeEvaluateRequest(Context context, EvaluateRequest evaluateRequest) {
        Map<String, EvaluateRequest> evaluateRequestMap = loadEvaluateRequests(context);
        log.debug("there were " + evaluateRequestMap.size() + " evaluate requests");
        // Removal is by the request's game id, not by object equality. An id that is not present
        // leaves the map unchanged, but the map is still rewritten.
        if (evaluateRequestMap.size() != 0)
            evaluateRequestMap.remove(evaluateRequest.getGameId());
        else
            log.error("trying to delete evaluate request, but the list is empty");
        log.debug("now there are " + evaluateRequestMap.size() + " evaluate requests");

        saveEvaluateRequests(context, evaluateRequestMap);
    }

    /**
     * saves the current games data to disk
     *
     * @param context
     */
    public synchronized static void saveGames(Context context) {
        // Start time, used only for the duration logged at the end.
        long before = System.currentTimeMillis();
        // The old file is deleted before writing. If the new file then cannot be opened, no games
        // file remains, and loadGames returns an empty GamesData.
        deleteGames(context);

        GamesData gamesData = new GamesData();
        // The content comes from the SDK's in-memory application state, not from a parameter.
        gamesData.games = DordezoSDK.getDordezoApplication().appGames;

        String gamesString = GsonProvider.toJson(gamesData);
        log.debug("saving to harddisk: " + gamesString);
        File filesDir = getStorageDir(context);

        PrintWriter writer = null;
        try {
            File gamesFile = new File(filesDir, "games.wag");
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(gamesFile), Charset.forName("UTF-8")));
            writer.write(gamesString);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }

        long after = System.currentTimeMillis();
        log.debug("saving games took " + (after - before));
    }

    /**
     * loads the games data from disk
     *
     * @param context
     * @return the stored games data or an empty GamesData if none could be found
     */
    public synchronized static GamesData loadGames(Context context) {
        FileInputStream fis = null;
        InputStreamReader in = null;
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();

        File filesDir = getStorageDir(context);
        File gamesFile = new File(filesDir, "games.wag");

        // return empty games data if no file exists
        if (!gamesFile.exists())
            return new GamesData();

        try {
            fis = new FileInputStream(gamesFile);
            in = new InputStreamReader(fis, "UTF-8");

            int read = 0;
            while ((read = in.read(buffer)) != -1)
                sb.append(buffer, 0, read);

            String fileContent = sb.toString();

            if (fileContent.isEmpty())
                return new GamesData();

            log.debug("loading from harddisk: " + fileContent);
            // GamesData is not generic, so its class literal is enough for Gson here.
            return GsonProvider.getGson().fromJson(fileContent, GamesData.class);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new GamesData();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                log.error("couldn't close inputStreams");
            }
        }
    }

    /**
     * deletes the stored games file from disk
     *
     * @param context
     */
    public synchronized static void deleteGames(Context context) {
        try {
            File filesDir = getStorageDir(context);
            File gamesFile = new File(filesDir, "games.wag");
            // The boolean result of delete is ignored, so a failed delete only shows up when the
            // file is still found later.
            if (gamesFile.exists()) {
                gamesFile.delete();
            }
        } catch (Exception e) {
            log.error("couldn't delete hardDiskGamesFile");
        }
    }

    public synchronized static void saveDeviceId(Context context) {
        // The device id is read from the application state. It must be non-null, because
        // PrintWriter.write throws NullPointerException for null, and that is not caught here.
        String deviceId = DordezoSDK.getDordezoApplication().deviceId;
        log.debug("saving to harddisk: " + deviceId);

        File filesDir = getStorageDir(context);

        PrintWriter writer = null;
        try {
            File deviceIdFile = new File(filesDir, "device.wag");
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(deviceIdFile), Charset.forName("UTF-8")));
            writer.write(deviceId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    public synchronized static String loadDeviceId(Context context) {
        FileInputStream fis = null;
        InputStreamReader in = null;
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();

        File filesDir = getStorageDir(context);
        File deviceIdFile = new File(filesDir, "device.wag");

        // return null if no file exists
        if (!deviceIdFile.exists())
            return null;

        try {
            fis = new FileInputStream(deviceIdFile);
            in = new InputStreamReader(fis, "UTF-8");

            int read = 0;
            while ((read = in.read(buffer)) != -1)
                sb.append(buffer, 0, read);

            String fileContent = sb.toString();

            if (fileContent.isEmpty())
                return null;

            log.debug("loading from harddisk: " + fileContent);
            // Returned exactly as stored. saveDeviceId writes no newline, so the value round-trips
            // unchanged.
            return fileContent;
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                log.error("couldn't close inputStreams");
            }
        }
    }

    /**
     * Uses the same file as saveDeviceId; afterwards loadDeviceId returns null because the file no
     * longer exists.
     */
    public static void deleteDeviceId(Context context) {
        try {
            File filesDir = getStorageDir(context);
            File deviceIdFile = new File(filesDir, "device.wag");
            if (deviceIdFile.exists()) {
                deviceIdFile.delete();
            }
        } catch (Exception e) {
            log.error("couldn't delete deviceIdFile");
        }
    }
}
