package com.dordezo.androidsdk.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.log.Logger;

/**
 * Watches the app's activities. After init and whenever an activity comes back (for example the
 * publisher's activity after a game) it sends pending game results and loads the next game, or
 * retries the init if it did not go through.
 */
public class AppStateObserverService {
    private static final Logger log = new Logger(AppStateObserverService.class.getSimpleName());

    private static Application observedApplication;

    public static void start(final Activity activity) {
        Application application = activity.getApplication();
        // The callbacks are registered once per Application, so calling start again from another
        // activity doesn't add a second set that would run onAppActive twice on each resume.
        if (observedApplication != application) {
            observedApplication = application;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity resumed) {
                    onAppActive(resumed);
                }

                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                }
            });
        }

        // posted, so that it comes after init has set up the game request block
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onAppActive(activity);
            }
        });
    }

    /**
     * Until init succeeds, every resume retries it. After that, each resume sends the stored game
     * results and requests a game for the zone only if none is held, valid and with its media
     * loaded.
     */
    private static void onAppActive(Activity activity) {
        if (!DordezoSDK.getDordezoApplication().initialized) {
            DordezoSDK.performInitRequest();
        } else {
            RequestDispatcher.sendGameResults(activity);
            if (!GameRequestHandler.isGameLoaded(DordezoSDK.zoneId)) {
                log.debug("no game loaded, requesting one");
                // The request uses the activity held by the SDK application, not the activity that
                // resumed.
                GameRequestHandler.requestGame(DordezoSDK.getDordezoApplication().activity, DordezoSDK.zoneId);
            }
        }
    }
}
