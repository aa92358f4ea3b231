package com.dordezo.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.DordezoTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Does Unity's part against the Dordezo stand-in server: sets UnityPlayer.currentActivity, calls
 * DordezoPlugin's init, isAdAvailable and showAd; UnityPlayer prints what comes back. Run:
 * mvn -q test -Dtest=DordezoUnityExample -Ddordezo.unity.publisherId=my-app -Ddordezo.unity.environment=1
 * (environment 1 = PRODUCTION, else SANDBOX; -Ddordezo.server.gameType=SpotGame picks the game).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DordezoUnityExample {

    @Test
    public void run() throws Exception {
        DordezoTestSupport support = new DordezoTestSupport(System.getProperty("dordezo.server.gameType", "BlockGame"));
        try {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
            DordezoPlugin plugin = DordezoPlugin.instance();

            plugin.init(System.getProperty("dordezo.unity.publisherId", "unity-example-app"),
                    Integer.parseInt(System.getProperty("dordezo.unity.environment", "0")));
            // A publisher id that init did not accept leaves publisherAppKey null. No game would
            // load then, so the wait is skipped.
            if (DordezoSDK.getDordezoApplication().publisherAppKey != null) {
                support.waitFor(plugin::isAdAvailable, "the game to load");
            }
            System.out.println("isAdAvailable: " + plugin.isAdAvailable());

            plugin.showAd();
            // Android's part: the game activity that showAd asked for starts; nobody plays it
            Intent game = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
            System.out.println("showAd started " + (game == null ? "nothing" : game.getComponent().getClassName()));
            if (game != null) {
                // frames run only as the clock moves, so the intro's looping animations end setup()
                ShadowChoreographer.setPaused(true);
                // With the clock moving only in idle(), each 16 ms of it runs one frame, about 187
                // over the 3 s below.
                ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
                // Built with the intent showAd asked for, so the game starts as it would on a
                // device.
                Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
                // Three seconds of the game run with no input.
                support.idle(3000);
            }
        } finally {
            // This sits in finally, so the server stops even when a step throws.
            support.stop();
        }
    }
}
