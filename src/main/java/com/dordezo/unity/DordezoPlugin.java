/*
 * Bridges a Unity game to the Dordezo Android SDK: Unity calls init, isAdAvailable and showAd on
 * the shared instance, and the SDK's callbacks are relayed back to Unity as messages. The
 * constructor finds the Unity player class, its current activity field and its static send-message
 * method by reflection, so this code builds without a compile-time Unity dependency. getActivity
 * supplies the activity for the SDK calls. UnitySendMessage delivers each callback to the
 * CALLBACKMANAGERNAME object, using the callback's name as the method. init gives the SDK its app
 * ID, environment and init callbacks, and showAd registers callbacks for each ad shown.
 */
package com.dordezo.unity;

import android.app.Activity;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.entities.Options;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.dordezo.androidsdk.interfaces.DordezoCallbackInterface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DordezoPlugin {

    /**
     * Name of the Unity object that receives every callback; the method name strings sent with it
     * must match methods on that object.
     */
    private static final String CALLBACKMANAGERNAME = "DordezoCallbackManager";
    /**
     * getActivity returns this only when the reflective field was not found or reading it threw; a
     * null read from Unity is returned as is, not replaced by this value.
     */
    public Activity activity;

    private static final Logger logger = new Logger(DordezoPlugin.class.getSimpleName());

    // "instance" is the singleton
    private static DordezoPlugin instance;

    // "instance" accessor
    public static DordezoPlugin instance() {
        logger.debug("DordezoPlugin instance created");
        if (instance == null) {
            instance = new DordezoPlugin();
        }
        return instance;
    }

    /**
     * All three stay null if their lookup fails; getActivity and UnitySendMessage check for null
     * and fall back instead of calling through them.
     */
    private Class<?> unityPlayerClass;
    private Field unityPlayerActivityField;
    private Method unitySendMessageMethod;

    // Constructor dynamically finds the activity and unity send message method
    public DordezoPlugin() {
        logger.debug("DordezoPlugin dynamically find the getActivity()");
        // The lookups run in order, so a missing class or field also leaves every later member
        // null, including the send-message method.
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            unityPlayerActivityField = unityPlayerClass.getField("currentActivity");
            unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            logger.error("could not find UnityPlayer class: " + e.getMessage());

        } catch (NoSuchFieldException e) {
            logger.error("could not find currentActivity field: " + e.getMessage());

        } catch (Exception e) {
            logger.error("unknown exception occurred locating getActivity(): " + e.getMessage());
        }

    }

    // Falls back to the assigned activity when Unity's current activity is unavailable
    protected Activity getActivity() {
        logger.debug("DordezoPlugin getActivity() method called");
        if (unityPlayerActivityField != null) {
            try {
                logger.debug("" + unityPlayerActivityField.get(unityPlayerClass));
                // currentActivity is a static field, so the object passed to get is ignored; the
                // value read is cast to Activity.
                return (Activity) unityPlayerActivityField.get(unityPlayerClass);
            } catch (Exception e) {
                logger.error("error getting currentActivity: " + e.getMessage());
            }
        }
        return activity;
    }

    public void UnitySendMessage(String objectName, String methodName, String message) {
        logger.debug("DordezoPlugin UnitySendMessage method called");
        // Outside Unity the method is null and the message is only logged, so callbacks can still
        // be followed in logs without a player.
        if (unitySendMessageMethod != null) {
            try {
                // The receiver is null because UnitySendMessage is static on UnityPlayer; any
                // failure is logged and that callback is dropped.
                unitySendMessageMethod.invoke(null, objectName, methodName, message);
            } catch (IllegalArgumentException e) {
                logger.error("could not find UnitySendMessage method: " + e.getMessage());

            } catch (IllegalAccessException e) {
                logger.error("could not find UnitySendMessage method: " + e.getMessage());

            } catch (InvocationTargetException e) {
                logger.error("could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            logger.debug("UnitySendMessage: " + objectName + ", " + methodName + ", " + message);
        }
    }


    public void init(final String publisherId, final int environmentType) {
        logger.debug("initialize");

        // Both checks return with only a log entry; no failure callback reaches Unity in these
        // cases.
        if (getActivity() == null) {
            logger.error("initialize Activity is null");
            return;
        }
        if (publisherId == null) {
            logger.error("Please provide the publisher ID , it can't be null");
            return;
        }

        // The SDK is configured and initialised on the activity's UI thread, so init returns
        // before that work runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                logger.debug("initialize method called in SDK");
                Environment environment = Environment.SANDBOX;

                // Only 1 selects production; any other value, such as 0 or 2, keeps the sandbox
                // default.
                if (environmentType == 1) {
                    environment = Environment.PRODUCTION;
                }

                Options options = new Options();
                options.setAppId(publisherId);
                options.setEnvironment(environment);
                options.setDordezoCallbackInterface(new DordezoCallbackInterface() {

                    @Override
                    public void onInitializeFailed(String error) {
                        logger.debug("sending init failed to unity");
                        UnitySendMessage(CALLBACKMANAGERNAME, "onInitializeFailed", error);
                    }

                    @Override
                    public void onInitializeSuccess() {
                        logger.debug("sending init success to unity");
                        // Success callbacks carry an empty message because the Unity send-message
                        // call always takes a string argument.
                        UnitySendMessage(CALLBACKMANAGERNAME, "onInitializeSuccess", "");
                    }

                    @Override
                    public void onAdLoadSuccess() {
                        logger.debug("sending ad load success to unity");
                        UnitySendMessage(CALLBACKMANAGERNAME, "onAdLoadSuccess", "");
                    }
                });

                // Actual call in android SDK of init method
                DordezoSDK.init(getActivity(), options);
            }
        });
    }

    /**
     * Asked directly on the calling thread, unlike init and showAd, which post their work to the
     * UI thread.
     */
    public boolean isAdAvailable() {
        return DordezoSDK.isRewardedAdAvailable();
    }

    public void showAd() {
        logger.debug("showMedia");

        if (getActivity() == null) {
            logger.error("showMedia Activity is null");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                logger.debug("showMedia method called in SDK");
                // A new callback object is passed for each show, relaying completion, error and
                // cancellation to Unity under those method names.
                DordezoSDK.showRewardedAd(new AdCallbackInterface() {
                    @Override
                    public void onAdComplete(String gameResultId) {
                        logger.debug("sending ad complete to unity");
                        // The gameResultId from the SDK is not forwarded; Unity only learns that
                        // the ad completed.
                        UnitySendMessage(CALLBACKMANAGERNAME, "onAdComplete", "");
                    }

                    @Override
                    public void onAdError() {
                        logger.debug("sending ad error to unity");
                        UnitySendMessage(CALLBACKMANAGERNAME, "onAdError", "");
                    }

                    @Override
                    public void onAdCancelled() {
                        logger.debug("sending ad cancelled to unity");
                        UnitySendMessage(CALLBACKMANAGERNAME, "onAdCancelled", "");
                    }
                });
            }
        });
    }
}
