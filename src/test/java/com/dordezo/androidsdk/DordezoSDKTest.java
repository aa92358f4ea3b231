/*
 * Robolectric tests of the SDK's public entry points against a local HTTP server started by
 * DordezoTestSupport: initialization and its failures, loading and showing a game, reset, error
 * logging, reuse of a stored game, result upload, the web view dialog and tracking delivery. setUp
 * builds a new support object for each test, and its constructor clears the SDK's static state.
 * tearDown waits for background work to end before it stops the server, so one test's requests
 * never reach the next test's server.
 */
package com.dordezo.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.service.WebViewDialog;
import com.dordezo.wap.dto.sdk.entities.BlockGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.request.EvaluateRequest;
import com.dordezo.wap.entities.stats.AdType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DordezoSDKTest {
    /**
     * Recreated for every test, so counters such as adLoads and the server's recorded requests
     * start empty.
     */
    private DordezoTestSupport support;

    @Before
    public void setUp() throws Exception {
        // "SwapGame" is served unless a test calls setGameType before init.
        support = new DordezoTestSupport("SwapGame");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Reads the device id file from the files directory of the activity made by the last init, so
     * init must run first; returns null once the file is gone.
     */
    private String storedDeviceId() throws Exception {
        File file = new File(support.activity.getFilesDir(), "Dordezo/device.wag");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void initStoresTheDeviceIdAndReportsSuccess() throws Exception {
        support.init("some-app");
        // waitFor runs the main looper, which delivers the init callback.
        support.waitFor(() -> support.initSucceeded, "init");

        assertNull(support.initFailure);
        String deviceId = DordezoSDK.getDordezoApplication().deviceId;
        assertNotNull(deviceId);
        assertEquals(deviceId, storedDeviceId());
        // The first init request body must be a JSON object with a deviceInfo member.
        assertTrue(JsonParser.parseString(support.server.received("init").get(0)).getAsJsonObject().has("deviceInfo"));
    }

    @Test
    public void initFailsWithoutAppKey() {
        // Nothing is awaited here: the empty key fails within init, before any init request
        // reaches the server.
        support.init("");

        assertEquals("not a valid appId", support.initFailure);
        assertTrue(support.server.received("init").isEmpty());
    }

    @Test
    public void initFailsWhenTheServerRefusesTheApp() {
        // The server refuses this key, and its reason string is passed on unchanged as the
        // failure.
        support.server.disableApp("disabled-app");
        support.init("disabled-app");
        support.waitFor(() -> support.initFailure != null, "init failure");

        assertEquals("PUBLISHER_APP_NOT_ENABLED", support.initFailure);
        assertFalse(support.initSucceeded);
    }

    @Test
    public void theGameLoadsByItselfAfterInit() {
        support.init(DordezoTestSupport.APP_KEY);
        support.waitFor(() -> support.initSucceeded, "init");
        // Right after init succeeds no game is ready yet, because the load runs afterwards by
        // itself.
        assertFalse(DordezoSDK.isRewardedAdAvailable());

        support.waitFor(() -> support.adLoads > 0, "game load");

        assertTrue(DordezoSDK.isRewardedAdAvailable());
        // The load happens through exactly one play request.
        assertEquals(1, support.server.received("play").size());
    }

    @Test
    public void showRewardedAdStartsTheServedGame() {
        // Set before startGame so that the served type picks the activity class checked below.
        support.server.setGameType("FindDifferencesGame");
        // Empty callbacks: the test only checks that this same object is stored.
        AdCallbackInterface callback = new AdCallbackInterface() {
            @Override
            public void onAdComplete(String gameResultId) {
            }

            @Override
            public void onAdError() {
            }

            @Override
            public void onAdCancelled() {
            }
        };

        Intent game = support.startGame(callback);

        assertEquals("com.dordezo.androidsdk.game.finddifferencesgame.FindDifferencesGameActivity", game.getComponent().getClassName());
        assertEquals(DordezoSDK.zoneId, game.getStringExtra("zoneId"));
        assertEquals(AdType.REWARDED, game.getSerializableExtra("gameMode"));
        // The SDK keeps the passed object itself as adListener.
        assertSame(callback, DordezoSDK.getDordezoApplication().adListener);
    }

    @Test
    public void resetSdkForgetsTheDeviceAndInitsAgain() throws Exception {
        support.initAndLoad();
        String firstId = storedDeviceId();

        // Cleared so the wait below sees the second init and not the first.
        support.initSucceeded = false;
        // The test never calls init again, yet it expects a second init request, so resetSDK
        // starts a new init by itself.
        DordezoSDK.resetSDK();
        assertFalse(DordezoSDK.isRewardedAdAvailable());
        assertNull(storedDeviceId());
        support.waitFor(() -> support.initSucceeded, "second init");

        assertEquals(2, support.server.received("init").size());
        assertNotNull(storedDeviceId());
        // The second init writes a newly made id.
        assertNotEquals(firstId, storedDeviceId());
    }

    @Test
    public void logErrorPostsTheErrorRequest() {
        support.initAndLoad();

        // Sent in the background, hence the wait for the server to record it.
        RequestDispatcher.logError(LogLevel.ERROR, "a title", "a message", new IllegalStateException("boom"));
        support.waitFor(() -> !support.server.received("error").isEmpty(), "error request");

        JsonObject error = JsonParser.parseString(support.server.received("error").get(0)).getAsJsonObject();
        assertEquals("ERROR", error.get("level").getAsString());
        assertEquals("a title", error.get("title").getAsString());
        assertTrue(error.get("msg").getAsString().contains("boom"));
        // The key comes from the options given at init.
        assertEquals(DordezoTestSupport.APP_KEY, error.get("publisherAppKey").getAsString());
    }

    @Test
    public void aStoredGameIsOfferedAfterARestartWithoutAnotherRequest() throws Exception {
        support.server.setGameType("RubberGame");
        support.initAndLoad();

        // Clears static state but keeps files, as a process restart does, so the stored game is
        // still on disk.
        DordezoTestSupport.resetSdk();
        support.init(DordezoTestSupport.APP_KEY);
        support.waitFor(() -> support.initSucceeded && support.server.received("init").size() == 2, "second init");
        // The extra 3000 ms gives a second play request time to appear, so the count of 1 below
        // shows that none was sent.
        support.idle(3000);

        assertTrue(DordezoSDK.isRewardedAdAvailable());
        assertEquals(1, support.server.received("play").size());
        // The game shown is the stored RubberGame, built with no new play request.
        assertEquals("com.dordezo.androidsdk.game.rubbergame.RubberGameActivity",
                support.showRewardedAd(null).getComponent().getClassName());
    }

    @Test
    public void gameResultsAreSentWithTheirAnswerTypeAndThenForgotten() throws Exception {
        support.initAndLoad();
        // The record is looked up by zoneId, and its match gives the result DTO filled in below.
        GameRecord record = DordezoSDK.getDordezoApplication().appGames.get(DordezoSDK.zoneId);
        GameResultDto result = record.match.getGameResultDto();
        BlockGameAnswerDto answer = new BlockGameAnswerDto();
        answer.setCorrect(7);
        result.setGameAnswerDto(answer);
        result.setScore(0.7);
        EvaluateRequest request = new EvaluateRequest();
        request.setGameId(record.gameId);
        request.setAdType(AdType.REWARDED);
        request.setGameResultDto(result);
        // Queued on disk first; sendGameResults then sends what the queue holds.
        DiskStorage.addEvaluateRequest(support.activity, request);

        RequestDispatcher.sendGameResults(support.activity);
        support.waitFor(() -> !support.server.received("evaluate").isEmpty(), "evaluate request");
        File results = new File(support.activity.getFilesDir(), "Dordezo/gameresult.wag");
        // Two bytes means the file holds "{}", the empty object left after the sent result is
        // removed.
        support.waitFor(() -> results.length() == 2, "the sent result to be forgotten");

        JsonObject sent = JsonParser.parseString(support.server.received("evaluate").get(0)).getAsJsonObject();
        JsonObject sentAnswer = sent.getAsJsonObject("gameResultDto").getAsJsonObject("gameAnswerDto");
        // The answer's type name is added to the JSON when it is sent.
        assertEquals("BlockGameAnswer", sentAnswer.get("type").getAsString());
        assertEquals(7, sentAnswer.get("correct").getAsInt());
        assertEquals(result.getId(), sent.getAsJsonObject("gameResultDto").get("id").getAsString());
        assertEquals("{}", new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theWebViewDialogsBrowserIconOpensTheLoadedPageOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built on a plain activity with no SDK init; the web view's parent is the toolbar.
        WebView webView = WebViewDialog.createWebView(activity, () -> { }, 1, 0, 0, true, "result-1", false, false, new HashMap<>());
        // the toolbar's icons follow the strip, the spinner and the web view: back, forward, stop, browser, close
        ViewGroup toolbar = (ViewGroup) webView.getParent();

        // Index 6: children 0 to 2 are the strip, spinner and web view, then back 3, forward 4,
        // stop 5 and browser 6.
        toolbar.getChildAt(6).performClick();
        // With no page loaded, the click starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        webView.loadUrl("https://shop.example/app");
        toolbar.getChildAt(6).performClick();
        // The started Intent carries the loaded page's URL as its data.
        assertEquals("https://shop.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackingEventsReachTheirUrls() {
        support.initAndLoad();

        // Robolectric only records the service starts; this runs them and waits until each named
        // event has arrived.
        support.deliverTrackingEvents("MAIN_BANNER_DOWNLOAD_START", "MAIN_BANNER_DOWNLOAD_FINISHED");

        // Hits arrive in start order, each being the event name followed by a ts parameter of
        // digits.
        assertTrue(support.server.trackingHits().get(0).matches("MAIN_BANNER_DOWNLOAD_START\\?ts=\\d+"));
        assertTrue(support.server.trackingHits().get(1).matches("MAIN_BANNER_DOWNLOAD_FINISHED\\?ts=\\d+"));
    }
}
