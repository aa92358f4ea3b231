/*
 * Builds the Lua library that exposes ad and web functions to a Corona game. invoke registers one
 * NamedJavaFunction wrapper per method under the library name passed as the first Lua argument,
 * and each wrapper forwards to the matching method here. Those methods read arguments from the Lua
 * stack, call the Kwizzad, Dordezo, Appodeal or ATG SDKs, and return how many values they pushed.
 * init stores a Lua listener reference in fListener, which onExiting releases when the runtime
 * shuts down.
 */
package plugin.smm;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmedex.atgsdk.ATGSDK;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.appodeal.ads.Appodeal;
import com.google.firebase.crash.FirebaseCrash;
import com.kwizzad.Kwizzad;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;

import de.selrelix.wespin.CoronaApplication;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * init keeps argument 1 only when CoronaLua.isListener accepts it as a listener for this event
     * name.
     */
    private static final String EVENT_NAME = "pluginlibraryevent";
    /**
     * Registry reference to the listener from init; REFNIL means none is held, and onExiting
     * resets it to that value.
     */
    private int fListener = CoronaLua.REFNIL;

    public LuaLoader() {
        // Registering in the constructor makes onExiting run for this instance, which releases
        // fListener when the runtime ends.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions =	new NamedJavaFunction[] {
                new InitWrapper(),
                new ShowWrapper(),
                new ShowBannerWrapper(),
                new ShowKwizzAdWrapper(),
                new IsKwizzadReadyWrapper(),
                new IsDordezoReadyWrapper(),
                new ShowAppoDealInterstitialWrapper(),
                new ShowAppoDealBannerWrapper(),
                new ShowAppoDealRewardedVideoWrapper(),
                new ShowDordezoAdWrapper()

        };
        // Argument 1 is the library name Corona passes to the loader; register creates that table
        // and leaves it on the stack as the single returned value.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // The ref is freed with the exiting runtime's own Lua state, and resetting it to REFNIL
        // stops a later init from deleting a stale ref.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Shows a Kwizzad dialog only when the SDK is initialized, the application flags Kwizzad as
     * ready and the OS is API 18 or newer; otherwise it does nothing. Argument 1 is sent as
     * placementPosition and the game user id as userId. It returns 0 values, so Lua cannot tell
     * whether an ad appeared.
     */
    public int showKwizzAd(LuaState L) {
        String place = L.toString(1);
        CoronaApplication app = (CoronaApplication)CoronaEnvironment.getCoronaActivity().getApplication();
        if (Kwizzad.isInitialized() && app.getKwizzadReady() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i("KWIZZAD", "UserID: " + app.getGameUserId());
            Kwizzad.createAdViewBuilder()
                    .setPlacementId(app.getKwizzadPlacementId())
                    .setCustomParameter("userId", app.getGameUserId())
                    .setCustomParameter("placementPosition", place)
                    .dialogFragment()
                    .show(CoronaEnvironment.getCoronaActivity().getFragmentManager() , "ad");
        }
        return 0;
    }

    /**
     * Shows an ATG SDK interstitial and returns 0 values; the printed line is console output only.
     */
    public int showBanner(LuaState L) {
        System.out.println("Video Plugin SMM");
        ATGSDK.showInterstitial();
        return 0;
    }

    public int showAppoDealInterstitial(LuaState L) {
        // Appodeal ad type flag 1: interstitial
        Appodeal.show(CoronaEnvironment.getCoronaActivity(), 1);
        return 0;
    }

    public int showAppoDealBanner(LuaState L) {
        // Appodeal ad type flag 8: bottom banner
        Appodeal.show(CoronaEnvironment.getCoronaActivity(), 8);
        return 0;
    }

    /**
     * Pushes whether a rewarded video is loaded before showing it, so Lua gets true only when the
     * show call was made; it returns that one boolean.
     */
    public int showAppoDealRewardedVideo(LuaState L) {
        // Appodeal ad type flag 128: rewarded video
        if (Appodeal.isLoaded(128)) {
            L.pushBoolean(true);
            Appodeal.show(CoronaEnvironment.getCoronaActivity(), 128);
        }
        else{
            L.pushBoolean(false);
        }
        return 1;
    }

    /**
     * Returns one boolean: the Dordezo rewarded-ad availability, or false if the SDK call throws.
     * A null result would fail when unboxed in pushBoolean, and the catch also turns that into
     * false.
     */
    public int isDordezoReady(LuaState L) {
        Log.i("DORDEZO", "isDordezoReady start");
        try {
            Boolean ready = DordezoSDK.isRewardedAdAvailable();
            L.pushBoolean(ready);
            Log.i("DORDEZO", "isDordezoReady status:" + ready);
        }
        catch(Exception e){
            Log.e("DORDEZO","isDordezoReady Error",e);
            L.pushBoolean(false);
        }
        return 1;
    }

    /**
     * Requests a rewarded ad and returns 0 at once, because the result arrives later through the
     * callback. Only completion reaches Lua, as the onAdCompleteDordezo runtime event; cancel and
     * error are only logged.
     */
    public int showDordezoAd(LuaState L) {
        Log.i("DORDEZO","showDordezoAd start");
        try {
            DordezoSDK.showRewardedAd(new AdCallbackInterface() {
                @Override
                public void onAdComplete(String message) {
                    Log.i("DORDEZO","onAdComplete");
                    try {
                        // The task runs with the runtime's own Lua state, the inner L, not the L
                        // captured when showDordezoAd was called.
                        CoronaRuntimeTask task = new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing(CoronaRuntime runtime) {
                                LuaState L = runtime.getLuaState();
                                // Create a new event table
                                CoronaLua.newEvent(L, "onAdCompleteDordezo");
                                try {
                                    CoronaLua.dispatchRuntimeEvent(L, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        };
                        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
                    }
                    catch(Exception e){
                        Log.e("DORDEZO","Error adComplete",e);
                        FirebaseCrash.report(e);
                    }

                }

                @Override
                public void onAdCancelled() {
                    Log.i("DORDEZO","onAdCancelled");
                }

                @Override
                public void onAdError() {
                    Log.i("DORDEZO","onAdError");
                }

            });
        }
        catch(Exception e){
            // Exceptions from starting the ad are only logged, not reported to Firebase Crash.
            Log.e("DORDEZO","showDordezo Error",e);
        }
        return 0;
    }

    /**
     * Returns two values: a readiness boolean built from the same three checks as showKwizzAd, and
     * the application's total Kwizzad reward. Any exception, such as one from a null activity,
     * yields false and 0 instead.
     */
    public int isKwizzadReady(LuaState L) {
        try {
            CoronaApplication app = (CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication();
            Boolean isReady = Kwizzad.isInitialized() && app.getKwizzadReady() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            Log.i("KWIZZAD", "AD READY STATUS" +isReady +","+ app.getKwizzadReady()+","+Kwizzad.isInitialized());
            L.pushBoolean(isReady);
            L.pushInteger(app.getKwizzAdTotalReward());

        }
        catch(Exception e){
            L.pushBoolean(false);
            L.pushInteger(0);
        }
        return 2;
    }

    /**
     * Keeps argument 1 as the listener only if it qualifies; any other argument leaves the current
     * listener unchanged, and nothing is pushed.
     */
    public int init(LuaState L) {
        int listenerIndex = 1;
        if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) ) {
            // A repeated init deletes the earlier ref before keeping the new one.
            CoronaLua.deleteRef( L, fListener );
            fListener = CoronaLua.newRef( L, listenerIndex );
        }
        return 0;
    }

    /**
     * Opens a web page for the term in argument 1 by adding a WebView to the activity overlay,
     * building the view on the UI thread because WebView must be used there.
     */
    public int show(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {
            String term = L.checkString(1);
            if (term == null) {
                term = "corona";
            }
            if (activity != null) {
                // For term "cat" the URL ends in /browse/cat; the term is appended as it is,
                // without URL encoding.
                final String url = "http://dictionary.reference.com/browse/" + term;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is fetched again inside the runnable in case it is gone by
                        // the time the UI thread runs it.
                        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                        if (activity != null) {
                            WebView wv = new WebView(activity);
                            // Returning false lets this WebView load followed links itself instead
                            // of handing them to another app.
                            wv.setWebViewClient( new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    return false;
                                }
                            });
                            // Each call adds another WebView to the overlay, and none is removed
                            // here.
                            activity.getOverlayView().addView(wv);
                            wv.loadUrl(url);
                        }
                    }
                });
            }
        }
        return 0;
    }

    /**
     * Each wrapper maps one Lua function name to one loader method: getName must match the name
     * Lua calls, and invoke returns that method's pushed-value count.
     */
    @SuppressWarnings("unused")
    private class ShowDordezoAdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showDordezoAd";
        }

        @Override
        public int invoke(LuaState L) {
            return showDordezoAd(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowAppoDealRewardedVideoWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAppoDealRewardedVideo";
        }

        @Override
        public int invoke(LuaState L) {
            return showAppoDealRewardedVideo(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowAppoDealBannerWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAppoDealBanner";
        }

        @Override
        public int invoke(LuaState L) {
            return showAppoDealBanner(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowAppoDealInterstitialWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAppoDealInterstitial";
        }

        @Override
        public int invoke(LuaState L) {
            return showAppoDealInterstitial(L);
        }
    }

    @SuppressWarnings("unused")
    private class IsDordezoReadyWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isDordezoReady";
        }

        @Override
        public int invoke(LuaState L) {
            return isDordezoReady(L);
        }
    }

    @SuppressWarnings("unused")
    private class IsKwizzadReadyWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isKwizzadReady";
        }

        @Override
        public int invoke(LuaState L) {
            return isKwizzadReady(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowKwizzAdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showKwizzAd";
        }

        @Override
        public int invoke(LuaState L) {
            return showKwizzAd(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowBannerWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showBanner";
        }

        @Override
        public int invoke(LuaState L) {
            return showBanner(L);
        }
    }

    @SuppressWarnings("unused")
    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            return show(L);
        }
    }

    @SuppressWarnings("unused")
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }
}
