/*
 * Receives ad callbacks from the ATG SDK and logs each one. The interstitial-unavailable and
 * interstitial-hidden callbacks are also forwarded to Lua as runtime events. Each of those two
 * builds a task that the Corona activity's dispatcher later runs on the Lua runtime, where a named
 * event table is created and dispatched. Exceptions raised while building, sending or running the
 * task are reported to Firebase Crash rather than thrown. The other callbacks only log, except
 * onRegisterSucceed, which does nothing.
 */
package de.selrelix.wespin.listener;

import android.util.Log;
import android.view.View;

import com.melmedex.atgsdk.ATGSDKListener;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.firebase.crash.FirebaseCrash;
import com.naef.jnlua.LuaState;

import de.selrelix.wespin.CoronaApplication;

import java.text.SimpleDateFormat;

public class VideoListener implements ATGSDKListener{
    private CoronaApplication application = null;
    private View rootView = null;
    /**
     * Created lazily on the UI thread by showMessage; it stays null until a message is posted
     * while a root view is present.
     */
    private SimpleDateFormat timeFormat = null;

    public VideoListener(CoronaApplication application, View rootView) {
        this.application = application;
        this.rootView = rootView;
    }


    @Override
    public void onInterstitialWillShow() {
        showMessage("onInterstitialWillShow");
    }

    @Override
    public void onInterstitialPrefetchSucceed() {
        showMessage("onInterstitialPrefetchSucceed");
    }

    @Override
    public void onInterstitialUnavailable() {

        try {
            showMessage("onInterstitialUnavailable");
            // The event is built inside a task so that it runs against the runtime's own Lua state
            // when the dispatcher executes it, not on the SDK's callback thread.
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();
                        // Event names differ between callbacks: this one is
                        // onATGinterstitialUnavailable, while the hide callback uses
                        // onInterstitialDidHide, so Lua listeners must match these exact strings.
                        CoronaLua.newEvent(L, "onATGinterstitialUnavailable");
                        CoronaLua.dispatchRuntimeEvent(L, 0);
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }
                }
            };
            // Any exception while sending is caught below and reported, so the SDK callback does
            // not throw an Exception.
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

    }

    @Override
    public void onInterstitialDidHide() {

        try {
            showMessage("onInterstitialDidHide");
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "onInterstitialDidHide");
                        CoronaLua.dispatchRuntimeEvent(L, 0);
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }
                }
            };
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

    }

    @Override
    public void onBannerWillShow() {
        showMessage("onBannerWillShow");
    }

    @Override
    public void onBannerDidHide() {
        showMessage("onBannerDidHide");
    }

    @Override
    public void onBannerUnavailable() {
        showMessage( "onBannerUnavailable");
    }

    @Override
    public void onAdClicked() {
        showMessage("onAdClicked");
    }

    @Override
    public void onRegisterFailed() {
        showMessage("onRegisterFailed");
    }

    @Override
    public void onRegisterSucceed() {
    }

    /**
     * Logs the callback name at error level under a fixed tag. When a root view exists, it also
     * posts a runnable to the UI thread that reads the resources and creates timeFormat only on
     * the first run.
     */
    private void showMessage(String msg) {
        Log.e("GAN ",msg);
        if (rootView != null) {
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    rootView.getResources();
                    if (timeFormat == null)
                        timeFormat = new SimpleDateFormat ("hh:mm:ss");

                }
            });
        }
    }

}
