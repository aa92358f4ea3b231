package com.dordezo.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.entities.Options;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.dordezo.androidsdk.interfaces.DordezoCallbackInterface;
import com.dordezo.androidsdk.service.BackgroundRequestService;
import com.dordezo.androidsdk.service.GameMediaLoader;
import com.dordezo.androidsdk.service.GameRequestHandler;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.server.DordezoStandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK against the stand-in server in a Robolectric test. Use it with
 * {@code @Config(application = android.app.Application.class)} so that no host app starts.
 *
 * <pre>
 * DordezoTestSupport support = new DordezoTestSupport("BlockGame");   // starts the stand-in serving that GameType
 * try {
 *     Intent intent = support.startGame(callback);                      // init, wait for the load, showRewardedAd(callback)
 *     BlockGameActivity game = Robolectric.buildActivity(BlockGameActivity.class, intent).setup().get();
 *     ...                                                               // support.idle(ms) runs posted work and timers
 *     support.waitFor(() -&gt; !support.server.received("evaluate").isEmpty(), "evaluate");
 * } finally {
 *     support.stop();
 * }
 * </pre>
 * The SDK's static state is reset by the constructor. Tracking events go to
 * BackgroundRequestService, which Robolectric only records: {@link #deliverTrackingEvents(String...)} runs
 * it, after which {@code server.trackingHits()} holds the calls.
 */
public class DordezoTestSupport {
    /**
     * The key initAndLoad uses. The error-log test expects it as publisherAppKey.
     */
    public static final String APP_KEY = "test-app-key";

    public final DordezoStandInServer server;
    public Activity activity;

    public boolean initSucceeded;
    public String initFailure;
    public int adLoads;

    /**
     * Static state is reset first, so a previous test in the same process leaves nothing behind.
     * stop clears the URL property set here.
     */
    public DordezoTestSupport(String gameType) throws Exception {
        resetSdk();
        server = new DordezoStandInServer();
        server.setGameType(gameType);
        server.start();
        System.setProperty("dordezo.api.url", server.url());
    }

    /** Inits the SDK with the app key on a new activity, without waiting. */
    public void init(String appKey) {
        // A new activity for each init. showRewardedAd reads the started activities from the
        // latest one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Options options = new Options();
        options.setAppId(appKey);
        options.setEnvironment(Environment.SANDBOX);
        options.setDordezoCallbackInterface(new DordezoCallbackInterface() {
            @Override
            public void onInitializeSuccess() {
                initSucceeded = true;
            }

            @Override
            public void onInitializeFailed(String reason) {
                initFailure = reason;
            }

            @Override
            public void onAdLoadSuccess() {
                adLoads++;
            }
        });
        DordezoSDK.init(activity, options);
    }

    /** Inits the SDK and waits until the served game and its media are loaded. */
    public void initAndLoad() {
        init(APP_KEY);
        // Also stops on failure, so a failed init reports its reason instead of timing out.
        waitFor(() -> adLoads > 0 || initFailure != null, "game load");
        if (adLoads == 0) {
            throw new AssertionError("init failed: " + initFailure);
        }
    }

    /** Calls showRewardedAd(callback) and returns the Intent of the game activity it started. */
    public Intent showRewardedAd(AdCallbackInterface callback) {
        DordezoSDK.showRewardedAd(callback);
        // Null when showRewardedAd started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** initAndLoad, then showRewardedAd(callback); returns the started game activity's Intent. */
    public Intent startGame(AdCallbackInterface callback) {
        initAndLoad();
        return showRewardedAd(callback);
    }

    /** Lets the main looper's clock run ms on, running what falls due. */
    public void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper (its clock 50 ms a step) until the condition holds; fails after 20 s. */
    public void waitFor(BooleanSupplier condition, String what) {
        // The deadline uses wall time because the looper's clock is simulated. The looper is idled
        // once first, to run work already posted.
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
            try {
                // A real sleep, so the executor's threads and the server get time between looper
                // steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the tracking service for the starts Robolectric recorded (one service instance, as on a
     * device, so its worker takes them in turn) and waits until the server got each named event.
     */
    public void deliverTrackingEvents(String... eventNames) {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundRequestService service = Robolectric.buildService(BackgroundRequestService.class).create().get();
        Intent intent;
        // getNextStartedService takes each recorded start once, so a later call delivers only
        // newer starts. startId counts from 1.
        for (int startId = 1; (intent = shadowOf(app).getNextStartedService()) != null; startId++) {
            service.onStartCommand(intent, 0, startId);
        }
        for (final String name : eventNames) {
            // The name is matched with its "?" so that an event whose name begins another's is not
            // taken for it.
            waitFor(() -> server.trackingHits().stream().anyMatch(hit -> hit.startsWith(name + "?")), name);
        }
    }

    /** Lets the SDK's requests and downloads end and report. */
    public void awaitBackgroundWork() {
        // Throws ClassCastException unless the executor is a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) RequestDispatcher.executor;
        // All three must hold at the same check. A finished task may still post to the looper, and
        // looper work may queue new tasks.
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), "background work");
    }

    /** Lets the SDK's requests and downloads end and report within this test, then stops the server. */
    public void stop() {
        // Background work ends before the server stops, so requests in flight do not reach a
        // stopped server or run into the next test.
        awaitBackgroundWork();
        server.stop();
        System.clearProperty("dordezo.api.url");
    }

    /** Puts the SDK's static state back to that of a fresh process; its files stay. */
    public static void resetSdk() throws Exception {
        set(DordezoSDK.class, "dordezoApplication", null);
        set(DordezoSDK.class, "initRunning", false);
        // Public fields are set directly. The private ones go through set and get.
        RequestDispatcher.paused = false;
        set(RequestDispatcher.class, "resultsSending", false);
        ((List<?>) get(RequestDispatcher.class, "pendingErrorLogs")).clear();
        GameRequestHandler.gameRequestsBlocked = false;
        GameRequestHandler.gameRequestOutstanding = false;
        set(GameMediaLoader.class, "mediaLoading", false);
    }

    /**
     * Static fields only (null receiver). A renamed field throws NoSuchFieldException.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Static fields only. Primitive fields take boxed values.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
