/*
 * Static entry point for a host app: it initializes shared SDK state, then requests, checks and
 * shows game-based ads for one fixed zone. init validates the Options, fills the lazily created
 * DordezoApplication singleton, prunes games cached on disk and fetches the advertising id, whose
 * listener calls performInitRequest to send the init request. Only a successful init response sets
 * initialized and briefly blocks game requests. The load, show and availability methods all pass
 * the constant zoneId to GameRequestHandler, and show launches a game activity found from the
 * loaded game DTO's class name. initRunning and the initialized flag keep init from running twice,
 * and resetSDK clears stored state and sends the init request again.
 */
package com.dordezo.androidsdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.task.GameResultsTask;
import com.dordezo.androidsdk.task.RequestTask;
import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.GameStatus;
import com.dordezo.androidsdk.entities.GamesData;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.NativeAdaption;
import com.dordezo.androidsdk.entities.Options;
import com.dordezo.androidsdk.entities.DordezoApplication;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.interfaces.DordezoCallbackInterface;
import com.dordezo.androidsdk.service.AdvertisingIdProvider;
import com.dordezo.androidsdk.service.AppStateObserverService;
import com.dordezo.androidsdk.service.DeviceInfoProvider;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.GameRequestHandler;
import com.dordezo.androidsdk.service.NetworkStatus;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.service.RequestStamper;
import com.dordezo.wap.dto.sdk.DeviceInfo;
import com.dordezo.wap.dto.sdk.request.InitRequest;
import com.dordezo.wap.dto.sdk.response.InitResponse;
import com.dordezo.wap.entities.game.GameType;
import com.dordezo.wap.entities.stats.AdType;
import com.dordezo.wap.exception.sdk.SdkRestExceptionResponseBody;

import java.util.HashMap;
import java.util.Iterator;

public class DordezoSDK {
    private static final Logger logger = new Logger(DordezoSDK.class.getSimpleName());
    /**
     * Shared state for the whole SDK; created on demand by getDordezoApplication, so code that
     * reads this field directly relies on that getter having run first.
     */
    private static DordezoApplication dordezoApplication;
    /**
     * True only while an init request is in flight: set in performInitRequest just before the task
     * runs and cleared in both response callbacks, so a second call cannot fire a parallel
     * request.
     */
    private static boolean initRunning;

    
    public static GameType gameType = GameType.BlockGame;
    /**
     * The only zone this class uses: every public load, show and availability method, and the
     * delayed request after init, passes this value on.
     */
    public static final String zoneId = "default_zone_id";


    /**
     * Creates the singleton on first use with an empty games map, so callers can read appGames and
     * test flags without a null check.
     */
    public static DordezoApplication getDordezoApplication() {
        if (dordezoApplication == null) {
            dordezoApplication = new DordezoApplication();
            dordezoApplication.appGames = new HashMap<>();
        }
        return dordezoApplication;
    }

    /**
     * Checks run in a fixed order (already running or initialized, activity, appId, environment)
     * and the first failure ends the call, so nothing after it is assigned. The network request
     * itself is not sent here but from the advertising id listener, so this method returns before
     * init succeeds or fails.
     */
    public static void init(Activity activity, final Options options) {
        try {
            DordezoApplication application = getDordezoApplication();

            // A repeated call is only logged; no failure callback fires, so the host receives no
            // second result.
            if (initRunning || application.initialized) {
                logger.info("init() was called, but init is currently running or already initialized");

            } else if (activity == null) {
                logger.error("you have to provide a valid Activity");
                notifyInitFailed(options, "you have to provide a valid Activity");

            } else {
                // The activity is stored before appId is validated, so a call that then fails
                // still leaves it on the shared application object.
                application.activity = activity;

                String appId = options.getAppId();
                if (appId == null || appId.isEmpty()) {
                    logger.error("not a valid appId");
                    notifyInitFailed(options, "not a valid appId");


                } else {
                    application.publisherAppKey = appId;

                    Environment environment = options.getEnvironment();
                    if (environment == null) {
                        logger.error("need to specify Environment mode");
                        notifyInitFailed(options, "need to specify Environment mode");

                    } else {
                        application.environment = environment;

                        DordezoCallbackInterface dordezoCallbackInterface = options.getDordezoCallbackInterface();
                        if (dordezoCallbackInterface != null) {
                            // From here on failures can be reported through
                            // application.callbackInterface; before this point it may be unset,
                            // which is why the early checks report via notifyInitFailed.
                            application.callbackInterface = dordezoCallbackInterface;
                        
                        } else {
                            // A no-op callback is installed when the host supplies none, so later
                            // code can call application.callbackInterface without null checks, and
                            // performInitRequest treats a null value as init not having reached
                            // this step.
                            application.callbackInterface = new DordezoCallbackInterface() {
                                @Override
                                public void onInitializeSuccess() {}

                                @Override
                                public void onInitializeFailed(String reason) {}
                                
                                @Override
                                public void onAdLoadSuccess() {}
                            };
                        }

                        String packageName = activity.getPackageName();
                        logger.info("package " + packageName);
                        application.packageName = packageName;

                        NativeAdaption nativeAdaption = options.getNativeAdaption();
                        if (nativeAdaption != null) {
                            application.nativeAdaption = nativeAdaption;
                        } else {
                            application.nativeAdaption = new NativeAdaption();
                        }
                        // Called on whichever NativeAdaption was chosen, supplied or default, and
                        // needs the activity, which is already known to be non-null here.
                        application.nativeAdaption.resolveAnimationColor(activity);

                        application.introSkipButtonEnabled = options.isIntroSkipButtonEnabled();
                        application.skipButtonEnabled = options.isGameSkipButtonEnabled();

                        // The Android release and build id are only logged; nothing else in this
                        // method reads them.
                        String androidVersion = Build.VERSION.RELEASE;
                        logger.info("androidVersion " + androidVersion);
                        String androidBuild = Build.ID;
                        logger.info("androidBuild " + androidBuild);


                        // Cached games are loaded from disk only while ad caching is enabled; the
                        // init response can switch caching off and clear the map.
                        if (!application.adCachingDisabled) {
                            GamesData gamesData = DiskStorage.loadGames(activity);

                            // A null or empty games map from disk leaves the empty map from
                            // getDordezoApplication in place and skips the save below.
                            if (gamesData.games != null && !gamesData.games.isEmpty()) {
                                application.appGames = gamesData.games;

                                // The explicit Iterator is needed because keys.remove() is the way
                                // to drop entries from the map while looping over its key set.
                                Iterator<String> keys = application.appGames.keySet().iterator();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    GameRecord game = application.appGames.get(key);

                                    // Games that were running or completed when the app last
                                    // stopped are removed from the map, and the kept ones are
                                    // saved again after the loop.
                                    if (game.status == GameStatus.RUNNING || game.status == GameStatus.COMPLETED) {
                                        logger.info("game status of loaded game was " + game.status + ", delete it!");
                                        keys.remove();
                                    }
                                }
                                // The map was already assigned to application.appGames, so this
                                // save, which takes only the activity, writes the pruned set.
                                DiskStorage.saveGames(activity);
                            }
                        }


                        // The disk value is read only when no id is held in memory; if the disk
                        // has none either, the id stays empty until the init response supplies
                        // one.
                        if (application.deviceId == null || application.deviceId.isEmpty()) {
                            String deviceId = DiskStorage.loadDeviceId(activity);

                            if (deviceId != null) {
                                logger.info("setting deviceId to " + deviceId);
                                application.deviceId = deviceId;
                            } else {
                                logger.info("no deviceId on harddisk");
                            }
                        } else {
                            logger.info("deviceId is " + application.deviceId);
                        }


                        // Init continues only inside this listener: a missing or empty advertising
                        // id stops it without sending the init request.
                        AdvertisingIdProvider.fetchAdvertisingId(activity, new CompleteListener() {
                            @Override
                            public void onComplete(String googleAdId) {
                                if(googleAdId == null || googleAdId.isEmpty()) {
                                    // This goes to application.callbackInterface, which is the
                                    // no-op default when the host gave no callback, so in that
                                    // case the failure is only visible as no success callback.
                                    application.callbackInterface.onInitializeFailed("couldn't retrieve Google Ad Id");

                                } else {
                                    application.advertiserId = googleAdId;

                                    // The advertising id is stored before the request so it is on
                                    // the application object when the request is stamped.
                                    performInitRequest();
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above is reported twice: to the host through the Options
            // callback and to the remote error log.
            logger.error("error within initialize of the SDK!", e);

            notifyInitFailed(options, "error within initialization of the SDK "+e.getMessage());
            RequestDispatcher.logError(LogLevel.ERROR, "Error within initialization of the SDK", "Error within initialization of the SDK", e);
        }
    }

    /**
     * The first condition goes through getDordezoApplication, so dordezoApplication is non-null
     * for the direct field reads in the later branches. Each refused case only logs and leaves
     * initRunning false, so a later call can try again.
     */
    public static void performInitRequest() {
        if(getDordezoApplication().callbackInterface == null) {
            logger.info("tried to performInit, but app has no data");

        }
        else if (initRunning || dordezoApplication.initialized) {
            logger.info("tried to performInit, but is currently running or already initialized");

        }
        else if(!NetworkStatus.isConnected(dordezoApplication.activity)) {
            logger.info("no connection available");

        }
        else {
            // Set before any work so that a call arriving while this request is pending is turned
            // away by the guard above.
            initRunning = true;

            DeviceInfo deviceInfo = DeviceInfoProvider.collect();
            // The collected device info is passed to LayoutBuilder with the activity before the
            // same object is attached to the request.
            LayoutBuilder.applyDeviceInfo(getDordezoApplication().activity, deviceInfo);

            dordezoApplication.secondaryId = deviceInfo.getSecondaryId();

            InitRequest initRequest = new InitRequest();
            // The request is stamped first and then gets its device info; the task sends it when
            // execute is called at the end.
            RequestStamper.stamp(initRequest);
            initRequest.setDeviceInfo(deviceInfo);

            RequestTask task = new RequestTask(new ResponseCallback<InitResponse>() {
                @Override
                public void onSuccess(InitResponse response) {
                    try {
                        // Cleared first so that the flag is reset even if a later step in this
                        // callback throws into the outer catch.
                        initRunning = false;
                        try {
                            // A failure to start the observer is logged and ignored, so init still
                            // completes without it.
                            AppStateObserverService.start(dordezoApplication.activity);
                        } catch (Exception e) {
                            logger.error("couldn't start AppStateObserverService");
                        }

                        logger.info("init complete");

                        // initialized is set before the host's success callback runs, so a call
                        // from that callback to init or performInitRequest is refused as already
                        // initialized.
                        getDordezoApplication().initialized = true;
                        getDordezoApplication().callbackInterface.onInitializeSuccess();
                        RequestDispatcher.paused = false;

                        // The server's device id replaces any id loaded from disk and is assigned
                        // before saveDeviceId is called with only the activity.
                        dordezoApplication.deviceId = response.getDeviceId();
                        DiskStorage.saveDeviceId(dordezoApplication.activity);

                        // With caching off, the flag is set and any loaded games are dropped by
                        // replacing the map with an empty one.
                        if (!response.isCacheAds()) {
                            dordezoApplication.adCachingDisabled = true;
                            dordezoApplication.appGames = new HashMap<>();
                        }

                        // Cache limits from the response are written to static fields of
                        // GameResultsTask, so they apply to every later results task.
                        GameResultsTask.cacheMaxMillis = response.getCacheMaxMillis();
                        GameResultsTask.cacheMaxBytes = response.getCacheMaxBytes();

                        // block game requests for 2.5s after the init response
                        ValueAnimator delayGameInitRequests = ValueAnimator.ofFloat(1);
                        delayGameInitRequests.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                logger.info("blocking game requests for 2,5s");
                                GameRequestHandler.gameRequestsBlocked = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                logger.info("finished blocking game requests");
                                GameRequestHandler.gameRequestsBlocked = false;

                                //if gameRequest should have occured already (flag is set), perform it
                                if (GameRequestHandler.gameRequestOutstanding) {
                                    logger.info("GameRequest was outstanding, perform it");
                                    // The deferred request always uses the default zoneId,
                                    // whatever zone was asked for while requests were blocked.
                                    GameRequestHandler.requestGame(dordezoApplication.activity, zoneId);
                                }
                            }
                        });

                        delayGameInitRequests.setDuration(2500);
                        delayGameInitRequests.start();
                    
                    } catch (Exception e) {
                        logger.error("error getting response from init", e);
                        RequestDispatcher.logError(LogLevel.ERROR, "Error in performInit", "error getting response from init", e);
                    }
                }

                @Override
                public void onError(SdkRestExceptionResponseBody errorResponse) {
                    logger.info("init failed");

                    initRunning = false;
                    if (errorResponse != null) {
                        if (errorResponse.getReason() != null) {
                            getDordezoApplication().callbackInterface.onInitializeFailed(errorResponse.getReason().toString());
                        } else {
                            getDordezoApplication().callbackInterface.onInitializeFailed("failed");
                        }
                
                    } else {
                        getDordezoApplication().callbackInterface.onInitializeFailed("failed");
                    }
                }
            }, initRequest);

            logger.info("firing init request");
            task.execute();
        }

    }

    /**
     * Loads rewarded ad with default zone id
    */
    public static void loadRewardedAd() {
        // Delegates to the private overload with the fixed zone.
        loadRewardedAd(zoneId);
    }

    /**
     * Loads an ad with default zone id
     */
    public static void loadInterstitialAd() {
        // Sends the same game request as loadRewardedAd; the ad type is only chosen later, when
        // showInterstitialAd adds it to the game intent.
        loadRewardedAd(zoneId);
    }

    /**
     * Used to start a game request for a specific zone id.
     * Game type is specified in the AdType in {@link DordezoSDK#showRewardedAd(String, AdCallbackInterface)}
     * @param zoneId zone id of the ad
     */
    private static void loadRewardedAd(String zoneId) {
        logger.info("Attempting to load new Rewarded game");
        
        // If init has not run yet, dordezoApplication may be null; the resulting exception is
        // caught here and logged, not thrown to the caller.
        try {
            GameRequestHandler.requestGame(dordezoApplication.activity, zoneId);

        } catch(Exception e) {
            logger.error("error within loadMedia of the SDK!", e);
            RequestDispatcher.logError(LogLevel.ERROR, "Error within loadRewardedAd", "Exception occured during clal of the function", e);
        }
    }

    /**
     * Shows a rewarded ad for the default zone id without a callback.
     * Subscribe to callback using {@link #showRewardedAd(AdCallbackInterface)}
     */
    public static void showRewardedAd() {
        // A no-op callback is passed on so the private overload can always store a non-null
        // adListener.
        AdCallbackInterface emptyCallback = new AdCallbackInterface() {

            @Override
            public void onAdComplete(String gameResultId) {}

            @Override
            public void onAdError() {}

            @Override
            public void onAdCancelled() {}

        };
        
        showRewardedAd(zoneId, emptyCallback);
        
    }

    /**
     * Shows a rewarded ad for the default zone id.
     * @param callback Listener for finishing or cancelling the game, may be null
     */
    public static void showRewardedAd(AdCallbackInterface callback) {
        AdCallbackInterface emptyCallback = new AdCallbackInterface() {

            @Override
            public void onAdComplete(String gameResultId) {}

            @Override
            public void onAdError() {}

            @Override
            public void onAdCancelled() {}

        };

        // A null argument is replaced by the no-op callback, so adListener is never set to null by
        // this path.
        if (callback == null) {
            callback = emptyCallback;
        }

        showRewardedAd(zoneId, callback);
        
    }
    
    /**
     * Calls rewarded ad for a specific zone id.
     * @param zoneId zone id of the ad
     * @param callback Listener for finishing or cancelling the game
     */
    private static void showRewardedAd(String zoneId, AdCallbackInterface callback) {
        try {
            if (GameRequestHandler.isGameLoaded(zoneId)) {
                // The listener is stored before the activity lookup, so it stays in place even if
                // the class lookup below fails and no game starts.
                getDordezoApplication().adListener = callback;

                String gameClassName = getDordezoApplication().appGames.get(zoneId).match.getGameDto().getClass().getSimpleName();
                // The last three characters of the DTO's simple name are dropped: a class named
                // BlockGameDto yields BlockGame. A name shorter than three characters throws here
                // and ends in the catch.
                gameClassName = gameClassName.substring(0, gameClassName.length() - 3);

                logger.debug("GameClassName " + gameClassName);

                // The activity is located by naming convention: for "BlockGame" this loads
                // com.dordezo.androidsdk.game.blockgame.BlockGameActivity. Renaming a DTO or
                // moving its activity makes Class.forName throw ClassNotFoundException, which ends
                // in the catch below and no game starts.
                Class gameActivityClass = Class.forName("com.dordezo.androidsdk.game." + gameClassName.toLowerCase() + "." + gameClassName + "Activity");

                Intent game = new Intent(getDordezoApplication().activity, gameActivityClass);
                game.putExtra("zoneId", zoneId);
                // The ad type travels to the game activity as the gameMode extra; the interstitial
                // path differs only by passing AdType.INTERSTITIAL.
                game.putExtra("gameMode", AdType.REWARDED);

                getDordezoApplication().activity.startActivity(game);

                logger.info("started game " + gameClassName);

            } else {
                // Nothing is shown and the callback is not invoked when no game is loaded, so a
                // caller gets no event for this case.
                logger.info("No Game loaded yet!!");
            }

        } catch (Exception e) {
            logger.error("exception showing the ad", e);
            RequestDispatcher.logError(LogLevel.ERROR, "Error within showAd", "Error within showAd with zoneId " + zoneId, e);
        }
    }

    /**
     * Shows an interstitial ad for the default zone id without a callback.
     * Subscribe to callback using {@link #showInterstitialAd(AdCallbackInterface)}
     */
    public static void showInterstitialAd() {
        // A no-op callback is passed on so the private overload can always store a non-null
        // adListener.
        AdCallbackInterface emptyCallback = new AdCallbackInterface() {

            @Override
            public void onAdComplete(String gameResultId) {}

            @Override
            public void onAdError() {}

            @Override
            public void onAdCancelled() {}

        };

        showInterstitialAd(zoneId, emptyCallback);

    }

    /**
     * Shows an interstitial ad for the default zone id.
     * @param callback Listener for finishing or cancelling the game, may be null
     */
    public static void showInterstitialAd(AdCallbackInterface callback) {
        AdCallbackInterface emptyCallback = new AdCallbackInterface() {

            @Override
            public void onAdComplete(String gameResultId) {}

            @Override
            public void onAdError() {}

            @Override
            public void onAdCancelled() {}

        };

        // A null argument is replaced by the no-op callback before delegating.
        if (callback == null) {
            callback = emptyCallback;
        }

        showInterstitialAd(zoneId, callback);
        
    }

    /**
     * Calls interstitial ad for a specific zone id.
     * @param zoneId zone id of the ad
     * @param callback Listener for finishing or cancelling the game
     */
    private static void showInterstitialAd(String zoneId, AdCallbackInterface callback) {
        // Same lookup and launch steps as showRewardedAd, including dropping the three-character
        // name suffix, but the intent carries AdType.INTERSTITIAL and no success log is written.
        try {
            if (GameRequestHandler.isGameLoaded(zoneId)) {
                getDordezoApplication().adListener = callback;

                String gameClassName = getDordezoApplication().appGames.get(zoneId).match.getGameDto().getClass().getSimpleName();
                gameClassName = gameClassName.substring(0, gameClassName.length() - 3);

                logger.debug("GameClassName " + gameClassName);

                Class gameActivityClass = Class.forName("com.dordezo.androidsdk.game." + gameClassName.toLowerCase() + "." + gameClassName + "Activity");

                Intent game = new Intent(getDordezoApplication().activity, gameActivityClass);
                game.putExtra("zoneId", zoneId);
                game.putExtra("gameMode", AdType.INTERSTITIAL);

                getDordezoApplication().activity.startActivity(game);

            } else {
                logger.info("No Game loaded yet!!");
            }

        } catch (Exception e) {
            logger.error("exception showing the ad", e);
            RequestDispatcher.logError(LogLevel.ERROR, "Error within showAd", "Error within showAd with zoneId " + zoneId, e);
        }
    }

    /**
     * Check ad availability for the default zone id.
     * @return true if ad for the game is available
     */
    public static boolean isRewardedAdAvailable() {
        // Both public availability checks give the same answer, since both ask about the single
        // default zone.
        return isAdAvailable(zoneId);
    }

    /**
     * Check ad availability for the default zone id.
     * @return true if ad for the game is available
     */
    public static boolean isInterstitialAdAvailable() {
        // Same result as isRewardedAdAvailable, because both query the same default zone.
        return isAdAvailable(zoneId);
    }
    
    /**
     * Check ad availability for a specific zone id.
     * @param zoneId zone id of the ad
     * @return true if ad for the game is available
     */
    private static boolean isAdAvailable(String zoneId) {
        // The answer comes entirely from GameRequestHandler.isGameLoaded; this method only adds a
        // log line.
        if (GameRequestHandler.isGameLoaded(zoneId)) {
            logger.info("Ad available!");
            return true;
            
        } else {
            logger.info("No Ad available!");
            return false;
        }
    }

    /**
     * Clears the stored device id and games and runs the init request again.
     */
    public static void resetSDK() {
        // This needs a previous init that set the activity; if dordezoApplication has not been
        // created yet, these calls throw NullPointerException.
        DiskStorage.deleteDeviceId(dordezoApplication.activity);
        DiskStorage.deleteGames(dordezoApplication.activity);
        // The device id is cleared in memory and on disk, so the next init request goes out
        // without one and the response supplies a new id.
        dordezoApplication.deviceId = null;
        dordezoApplication.appGames = new HashMap<>();
        // Clearing initialized lets the guard in performInitRequest pass; initRunning is not
        // touched, so if a request is still pending the call below only logs.
        dordezoApplication.initialized = false;

        performInitRequest();
    }

    /**
     * The callback is read from options rather than from the application object, because the early
     * failures that call this happen before application.callbackInterface is assigned; with no
     * callback in options the failure is only logged.
     */
    private static void notifyInitFailed(Options options, String reason) {
        if (options.getDordezoCallbackInterface() != null) {
            options.getDordezoCallbackInterface().onInitializeFailed(reason);
        }
    }

}
