/*
 * Runs ATGSDK's public jobs against an AtgServer started for each test, whose config address
 * reaches the SDK through the atg.config.url system property. Tests register with a new publisher
 * id, then request interstitials or banners. An interstitial's ATGSDKPlayer is built by hand from
 * the intent the SDK starts. Results are read two ways: from Events, which logs every listener
 * callback by name, and from server.requests, which lists the paths the SDK fetched. waitFor and
 * sleepIdle alternate idling the main looper with short real sleeps, so posted work and server
 * replies on other threads can both advance.
 */
package com.melmedex.atgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ad.player.PlayerScreen;
import ad.player.VideoAdContent;
import atgserver.AtgServer;

/** The SDK's jobs against the ATG stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ATGSDKTest {
    /**
     * Static, because JUnit makes a new instance per test; pre-increment yields pub-1, pub-2 and
     * so on, so no two registrations in one run share an id.
     */
    private static int registrations = 0;

    private AtgServer server;
    private Activity activity;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = new AtgServer().start();
        // Must be set before register reads it; tearDown clears it again.
        System.setProperty("atg.config.url", server.configUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("atg.config.url");
    }

    @Test
    public void registerSucceedsWithConfigAndFailsWithout() {
        // A path the server does not serve makes the config fetch fail.
        System.setProperty("atg.config.url", server.url() + "/missing-config.xml");
        ATGSDK.register(activity, "pub-" + (++registrations), events);
        waitFor(() -> events.has("onRegisterFailed"));
        // not registered: no ad is requested
        ATGSDK.prefetchInterstitial();
        // Checked without waiting, so an unregistered prefetch reports unavailable at once.
        assertTrue(events.has("onInterstitialUnavailable"));

        System.setProperty("atg.config.url", server.configUrl());
        ATGSDK.register(activity, "pub-" + (++registrations), events);
        waitFor(() -> events.has("onRegisterSucceed"));
        // The failed attempt's path, /missing-config.xml, does not start with /config.xml, so
        // get(0) is the second registration and must carry its id.
        assertTrue(server.requests("/config.xml").get(0).contains("pub=pub-" + registrations));
    }

    @Test
    public void prefetchedVideoAdPlaysAndFiresItsPixels() {
        register();
        assertTrue(ATGSDK.prefetchInterstitial());
        waitFor(() -> events.has("onInterstitialPrefetchSucceed"));
        // the empty slot first reports itself, then the VAST ad loads through its wrapper
        assertEquals(1, server.requests("/empty?adId=203").size());
        assertTrue(server.requests("/adlist").get(0).contains("aid="));
        // The video is downloaded into the app's files directory before prefetch success is
        // reported.
        assertTrue(new File(activity.getFilesDir(), "ad.mp4").isFile());

        assertTrue(ATGSDK.showInterstitial());
        // Robolectric only records started activities, so the player is built by hand from this
        // intent; contentClass names the handler the player builds.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoAdContent.class.getName(), started.getStringExtra("contentClass"));
        ATGSDKPlayer player = Robolectric.buildActivity(ATGSDKPlayer.class, started).setup().get();
        VideoView video = find(player, VideoView.class);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertTrue(shadowVideo.getVideoURIString().endsWith("ad.mp4"));

        // The duration must be set before onPrepared, which starts the show and fires
        // onInterstitialWillShow.
        shadowVideo.setDuration(8000);
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertTrue(events.has("onInterstitialWillShow"));
        // skipAfter is 5 s: a countdown first, then the skip button
        ImageView skip = find(player, ImageView.class);
        TextView countdown = find(player, TextView.class);
        // At 2500 ms, 2500 ms of the 5 s remain and the text shows 3 seconds. Idling runs the
        // player's timed updates, while the reported position stays where seekTo put it.
        video.seekTo(2500);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("You can skip this Ad in 3 seconds.", countdown.getText().toString());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // Past the 5 s mark, so the skip button replaces the countdown.
        video.seekTo(6500);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A touch-up on the video counts as the ad click and opens the landing page, checked at
        // the end.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(events.has("onAdClicked"));
        // Completion closes the player and fires onInterstitialDidHide.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertTrue(events.has("onInterstitialDidHide"));
        assertTrue(player.isFinishing());

        waitForRequests("/imp?adId=201", "/vimp?from=wrapper", "/vimp?from=inline", "/vclk", "/clk?adId=201",
                "/landing.html", "/t?e=start", "/t?e=firstquartile", "/t?e=midpoint", "/t?e=thirdquartile",
                "/t?e=complete", "/ev?adId=201&kw=&event=start", "/ev?adId=201&kw=&event=complete");
        // The click's ACTION_VIEW intent is the next activity started after the player.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void videoAdErrorClosesItOnceWithoutCompletion() {
        register();
        // No prefetch first: showInterstitial fetches the ad itself, and still reports prefetch
        // success.
        assertTrue(ATGSDK.showInterstitial());
        waitFor(() -> events.has("onInterstitialPrefetchSucceed"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ATGSDKPlayer player = Robolectric.buildActivity(ATGSDKPlayer.class, started).setup().get();
        ShadowVideoView shadowVideo = shadowOf(find(player, VideoView.class));
        // Android's MediaPlayer calls the completion listener after an error whose listener
        // returns false. Wiring both of the view's listeners therefore shows whether the error was
        // handled.
        MediaPlayer media = new MediaPlayer();
        media.setOnErrorListener(shadowVideo.getOnErrorListener());
        media.setOnCompletionListener(shadowVideo.getOnCompletionListener());

        // the error is handled: closed once, and no completion follows it
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(1, events.count("onInterstitialDidHide"));
        assertTrue(player.isFinishing());
        // Gives any stray tracker request 300 ms to arrive before asserting there is none.
        sleepIdle(300);
        assertTrue(server.requests("/t?e=complete").isEmpty());
    }

    @Test
    public void playerWithoutItsContentClassCloses() {
        // no handler can be built: the player closes and is destroyed without one
        ActivityController<ATGSDKPlayer> player = Robolectric.buildActivity(ATGSDKPlayer.class, new Intent()).create();
        assertTrue(player.get().isFinishing());
        // Destroying a player that never built a handler must not throw.
        player.destroy();
    }

    @Test
    public void webAdShowsAndClosesWithItsButton() {
        register();
        server.serveInterstitialList("interstitials-web.xml");
        assertTrue(ATGSDK.showInterstitial());
        waitFor(() -> events.has("onInterstitialWillShow"));
        // refused while the ad is showing
        assertFalse(ATGSDK.showInterstitial());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerScreen.class.getName(), started.getStringExtra("contentClass"));
        ATGSDKPlayer player = Robolectric.buildActivity(ATGSDKPlayer.class, started).setup().get();
        WebView page = find(player, WebView.class);
        assertEquals(server.url() + "/interstitial.html", shadowOf(page).getLastLoadedUrl());

        // a tap on the page's link opens a window: the click, and only then
        assertFalse(events.has("onAdClicked"));
        // onCreateWindow is handed a message whose obj is a WebViewTransport, targeted at a
        // main-looper handler.
        Message window = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, page.new WebViewTransport());
        // isDialog false and isUserGesture true, as for a tap on a link.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, window);
        assertTrue(events.has("onAdClicked"));

        ImageView close = find(player, ImageView.class);
        // The close button starts hidden; waitFor idles until it appears.
        assertEquals(View.INVISIBLE, close.getVisibility());
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertTrue(events.has("onInterstitialDidHide"));
        assertTrue(player.isFinishing());
        waitForRequests("/imp?adId=202", "/clk?adId=202");
        // closed: interstitials are taken again
        assertTrue(ATGSDK.prefetchInterstitial());
        waitFor(() -> events.count("onInterstitialPrefetchSucceed") == 2);
    }

    @Test
    public void webAdClosesWhenTheScreenGoesOff() {
        register();
        server.serveInterstitialList("interstitials-web.xml");
        assertTrue(ATGSDK.showInterstitial());
        waitFor(() -> events.has("onInterstitialWillShow"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ATGSDKPlayer player = Robolectric.buildActivity(ATGSDKPlayer.class, started).setup().get();

        // the screen goes off: the ad closes as with its button
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to the player's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertTrue(events.has("onInterstitialDidHide"));
        // closed: interstitials are taken again
        assertTrue(ATGSDK.prefetchInterstitial());
        waitFor(() -> events.count("onInterstitialPrefetchSucceed") == 2);
    }

    @Test
    public void answersWithoutAnAdAreUnavailable() {
        register();
        // an answer with no body, and a list with no ad
        server.serveInterstitialList("missing.xml");
        server.serveBannerList("no-ads.xml");
        assertTrue(ATGSDK.showInterstitial());
        waitFor(() -> events.has("onInterstitialUnavailable"));
        // showBanner accepts the request; the missing ad is reported later as onBannerUnavailable.
        assertTrue(ATGSDK.showBanner(addBanner()));
        waitFor(() -> events.has("onBannerUnavailable"));
        assertFalse(events.has("onInterstitialWillShow") || events.has("onBannerWillShow"));
    }

    @Test
    public void bannerShowsRefreshesPausesAndHides() {
        register();
        ATGSDKBannerView banner = addBanner();
        assertTrue(ATGSDK.showBanner(banner));
        WebView ad = loadedBannerAd(banner, 1);
        assertTrue(events.has("onBannerWillShow"));
        // 50 is the height given in addBanner.
        assertEquals(50, banner.getLayoutParams().height);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("ATG banner ad"));
        // Simulates a tap on a link in the banner page: a click event and an ACTION_VIEW intent.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, server.url() + "/landing.html");
        assertTrue(events.has("onAdClicked"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        waitForRequests("/bimp?ad=101", "/bclk?ad=101");

        // reloadDuration is 10 s; the next list's first ad is skipped, its page ad is fetched
        server.serveBannerList("banners-second.xml");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ad = loadedBannerAd(banner, 2);
        assertEquals(server.url() + "/banner.html", shadowOf(ad).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("ATG page banner"));
        // The second ad sets the banner's height to 60.
        assertEquals(60, banner.getLayoutParams().height);
        waitForRequests("/bimp?ad=102");

        // In the background the 10 s refresh sends no list request, so the count stays at 2.
        ATGSDK.setActivityInForeground(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        sleepIdle(300);
        assertEquals(2, bannerListRequests());
        ATGSDK.setActivityInForeground(true);
        // Coming back to the foreground brings the third list request, which loadedBannerAd waits
        // for.
        loadedBannerAd(banner, 3);

        assertTrue(ATGSDK.hideBanner(banner));
        assertTrue(events.has("onBannerDidHide"));
        assertEquals(0, banner.getLayoutParams().height);
        assertEquals(0, banner.getChildCount());
        // After hiding, 20 s of clock bring no further list request, so the count stays at 3.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        sleepIdle(300);
        assertEquals(3, bannerListRequests());
    }

    @Test
    public void bannerAdWithoutTypeIsSkipped() {
        register();
        // the list's first ad has no type: it is skipped, the snippet after it is shown
        server.serveBannerList("banners-untyped.xml");
        ATGSDKBannerView banner = addBanner();
        assertTrue(ATGSDK.showBanner(banner));
        loadedBannerAd(banner, 1);
        assertTrue(events.has("onBannerWillShow"));
        // Only the typed ad's impression is sent, once.
        assertEquals(1, server.requests("/bimp?ad=101").size());
        assertTrue(server.requests("/bimp?ad=100").isEmpty());
    }

    private void register() {
        ATGSDK.register(activity, "pub-" + (++registrations), events);
        waitFor(() -> events.has("onRegisterSucceed"));
    }

    private ATGSDKBannerView addBanner() {
        ATGSDKBannerView banner = new ATGSDKBannerView(activity);
        // Width wraps content and height is 50 px; the tests compare against that height.
        activity.addContentView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50));
        // Robolectric leaves the window's app visibility off; the device would turn it on
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Lets the visibility change reach the banner before it is used.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return banner;
    }

    /** Waits for the n-th banner list request and its new page, then lets the page finish loading. */
    private WebView loadedBannerAd(ATGSDKBannerView banner, int n) {
        // Counted first, so the later wait needs a new impression and not an earlier one.
        int impressions = server.requests("/bimp").size();
        // Kept by reference: the wait below ends only when a new loadDataWithBaseURL call has
        // replaced this object. For n=2 the banner still holds page 1, so the wait needs both the
        // second list request and the new page.
        Object before = banner.getChildCount() > 0 ? shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL() : null;
        waitFor(() -> bannerListRequests() >= n && banner.getChildCount() > 0
                && shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL() != before);
        WebView ad = (WebView) banner.getChildAt(0);
        // Finishing the page load is what sends the banner impression.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, null);
        waitFor(() -> server.requests("/bimp").size() > impressions);
        return ad;
    }

    /**
     * Interstitial and banner lists share /adlist; only banner requests carry fmt=mma.
     */
    private int bannerListRequests() {
        int count = 0;
        for (String request : server.requests("/adlist")) {
            if (request.contains("fmt=mma")) count++;
        }
        return count;
    }

    private void waitForRequests(String... prefixes) {
        for (String prefix : prefixes) {
            waitFor(() -> !server.requests(prefix).isEmpty());
        }
    }

    /**
     * Idles by wall-clock time, not by looper time, so replies from other threads can arrive
     * meanwhile.
     */
    private static void sleepIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /**
     * Fails after 15 s of real time, listing every request and event to show where the flow
     * stopped.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; requests: " + server.requests() + ", events: " + events.names);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Breadth-first from the decor view, so the match nearest the root wins; throws if the
     * activity has none.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * has, count and add share one lock, so callbacks arriving on any thread are seen whole by the
     * polling test thread.
     */
    private static class Events implements ATGSDKListener {
        private final List<String> names = new ArrayList<>();

        synchronized boolean has(String name) {
            return names.contains(name);
        }

        synchronized int count(String name) {
            int count = 0;
            for (String each : names) if (each.equals(name)) count++;
            return count;
        }

        private synchronized void add(String name) {
            names.add(name);
        }

        @Override public void onRegisterSucceed() { add("onRegisterSucceed"); }
        @Override public void onRegisterFailed() { add("onRegisterFailed"); }
        @Override public void onBannerUnavailable() { add("onBannerUnavailable"); }
        @Override public void onBannerWillShow() { add("onBannerWillShow"); }
        @Override public void onBannerDidHide() { add("onBannerDidHide"); }
        @Override public void onInterstitialPrefetchSucceed() { add("onInterstitialPrefetchSucceed"); }
        @Override public void onInterstitialUnavailable() { add("onInterstitialUnavailable"); }
        @Override public void onInterstitialWillShow() { add("onInterstitialWillShow"); }
        @Override public void onInterstitialDidHide() { add("onInterstitialDidHide"); }
        @Override public void onAdClicked() { add("onAdClicked"); }
    }
}
