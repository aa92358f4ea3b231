/*
 * Checks that DordezoPlugin reports the SDK's results to Unity as UnitySendMessage lines addressed
 * to DordezoCallbackManager. setUp routes System.out into a buffer that messages() reads, and
 * gives UnityPlayer a fresh Robolectric activity. DordezoTestSupport serves a PathFinderGame and
 * is stopped after each test, once System.out is restored. The tests cover a successful init with
 * a loaded game, an empty publisher id, and the three ways a shown game can end, in order.
 */
package com.dordezo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.DordezoTestSupport;
import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DordezoPluginTest {
    /**
     * Each message to the manager starts with this prefix; the asserts add the method name and its
     * quoted argument.
     */
    private static final String MANAGER = "UnitySendMessage(DordezoCallbackManager, ";

    private DordezoTestSupport support;
    private PrintStream originalOut;
    private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        support = new DordezoTestSupport("PathFinderGame");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        originalOut = System.out;
        // Autoflush makes each println reach the buffer at once, so messages() sees it without a
        // flush.
        System.setOut(new PrintStream(unityOut, true));
    }

    @After
    public void tearDown() {
        System.setOut(originalOut);
        support.stop();
    }

    private String messages() {
        return unityOut.toString();
    }

    @Test
    public void initAndTheLoadedGameAreReportedToUnity() {
        DordezoPlugin plugin = DordezoPlugin.instance();
        // Environment code 1 selects PRODUCTION, as the last assert checks.
        plugin.init("unity-app", 1);
        // Polls until the game has loaded; the label only names the wait in a timeout failure.
        support.waitFor(plugin::isAdAvailable, "game load");

        assertTrue(messages().contains(MANAGER + "onInitializeSuccess, \"\")"));
        assertTrue(messages().contains(MANAGER + "onAdLoadSuccess, \"\")"));
        assertEquals("unity-app", DordezoSDK.getDordezoApplication().publisherAppKey);
        assertEquals(Environment.PRODUCTION, DordezoSDK.getDordezoApplication().environment);
    }

    @Test
    public void anEmptyPublisherIdIsReportedAsInitFailure() {
        // No wait is needed here, because the failure message is already sent while init runs.
        DordezoPlugin.instance().init("", 0);

        assertTrue(messages().contains(MANAGER + "onInitializeFailed, \"not a valid appId\")"));
    }

    @Test
    public void eachEndOfTheShownGameIsReportedToUnity() {
        DordezoPlugin plugin = DordezoPlugin.instance();
        plugin.init("unity-app", 0);
        support.waitFor(plugin::isAdAvailable, "game load");

        plugin.showAd();
        // Calling the stored listener directly ends the game three ways without playing it.
        AdCallbackInterface gameEnd = DordezoSDK.getDordezoApplication().adListener;
        gameEnd.onAdComplete("result-id");
        gameEnd.onAdCancelled();
        gameEnd.onAdError();

        String sent = messages();
        assertTrue(sent.contains(MANAGER + "onAdComplete, \"\")"));
        // indexOf finds each first occurrence, so these two checks fix the order complete,
        // cancelled, error.
        assertTrue(sent.indexOf("onAdComplete") < sent.indexOf("onAdCancelled"));
        assertTrue(sent.indexOf("onAdCancelled") < sent.indexOf(MANAGER + "onAdError, \"\")"));
    }
}
