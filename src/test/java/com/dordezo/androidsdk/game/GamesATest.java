/*
 * Plays five served games from start to end as the host app would. start builds a new
 * DordezoTestSupport for one game type, lets the SDK init and load the game, takes the game Intent
 * that showRewardedAd returns, builds the activity through an ActivityController and presses GO
 * when the game has one. Time then moves through run in 16 ms steps, with the Choreographer paused
 * so animations advance only with the looper clock. Touches and clicks go straight to views found
 * by predicate search or read from private fields through reflection. finishAndCheck checks the
 * evaluate body, the single callback and the tracking events, and stop waits for background work
 * before the server shuts down.
 */
package com.dordezo.androidsdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.DordezoTestSupport;
import com.dordezo.androidsdk.game.blockgame.BlockGameActivity;
import com.dordezo.androidsdk.game.blockgame.BlockTile;
import com.dordezo.androidsdk.game.bubbleblastergame.BubbleBlasterGameActivity;
import com.dordezo.androidsdk.game.communityquestgame.CommunityQuestGameActivity;
import com.dordezo.androidsdk.game.finddifferencesgame.FindDifferencesGameActivity;
import com.dordezo.androidsdk.game.matchmakingmemorygame.Card;
import com.dordezo.androidsdk.game.matchmakingmemorygame.MatchMakingMemoryGameActivity;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Plays Block, BubbleBlaster, CommunityQuest, FindDifferences and MatchMakingMemory as the app
 * starts them (served by the stand-in, loaded, showRewardedAd), by touches, to their end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamesATest {

    /**
     * Set by start; it stays null if a test fails before start, which is why stop checks it.
     */
    private DordezoTestSupport support;
    /**
     * Kept so that pauseAndResume works on the lifecycle of the activity under test.
     */
    private ActivityController<? extends AbstractGameActivity> controller;
    /**
     * Callbacks in arrival order, as "complete <id>", "error" or "cancelled", so tests can check
     * both their count and their kind.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Given to startGame for every game, so all callbacks land in calls.
     */
    private final AdCallbackInterface callback = new AdCallbackInterface() {
        @Override
        public void onAdComplete(String gameResultId) {
            calls.add("complete " + gameResultId);
        }

        @Override
        public void onAdError() {
            calls.add("error");
        }

        @Override
        public void onAdCancelled() {
            calls.add("cancelled");
        }
    };

    // frames run as the looper's clock goes on, so that the looping intro animations end an idle
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        // Matches run's 16 ms step, so each step falls due for one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void stop() {
        if (support != null) {
            support.stop();
        }
    }

    @Test
    public void blockRightPathFinishesAtOnce() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        // 6100 is 5000 ms of the path, 1000 ms of waiting and 100 ms to spare.
        run(6100); // 5 s showing the path, 1 s wait
        touchThePath(game);
        assertShows(game, "0 wrong tiles. You beat 8% of players.");
        finishAndCheck(game, "\"correct\":9", "\"failed\":0", "\"total\":36", "\"score\":1.0");
    }

    @Test
    public void blockWrongTileCountsWithTheMissedOne() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        run(6100);
        // The private list of path tile indices; this test takes the first eight and leaves the
        // last one untouched.
        List<Integer> pattern = field(game, "pattern");
        for (int i = 0; i < 8; i++) {
            touchTile(game, pattern.get(i));
        }
        // The smallest index that is not on the path: with a path starting [0, 1, 5, ...], wrong
        // becomes 2.
        int wrong = 0;
        while (pattern.contains(wrong)) {
            wrong++;
        }
        touchTile(game, wrong);
        run(10100); // the counter runs out
        assertShows(game, "2 wrong tiles. You beat 30% of players.");
        // Two fails: the tap on the wrong tile plus the path tile never touched.
        finishAndCheck(game, "\"correct\":8", "\"failed\":2", "\"score\":0.8");
    }

    @Test
    public void blockStartedInTheIntrosFirstSecondStaysInTheGameOnResume() throws Exception {
        // start has already pressed GO, so the pause below comes 1500 ms after it.
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path"); // GO at once
        run(1500);
        pauseAndResume();
        // search returns null when no Button labelled GO is in the window, meaning the resume did
        // not bring the intro back.
        assertEquals(null, search(game.getWindow().getDecorView(), v -> v instanceof Button && "GO".contentEquals(((Button) v).getText())));
    }

    @Test
    public void blockPausedAtThePathsFirstTileShowsTheRest() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        run(700); // the first tile of the path is showing
        pauseAndResume();
        // 700 + 5900 = 6600 ms in all before touching, more than the 6100 an unpaused run needs.
        run(5900);
        touchThePath(game);
        assertShows(game, "0 wrong tiles. You beat 8% of players.");
    }

    @Test
    public void blockPausedWhileThePathShowsKeepsItsTime() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        run(1000);
        pauseAndResume();
        // 1000 + 5100 = 6100 ms, the same total as with no pause.
        run(5100); // 5 s showing the path, 1 s wait, as without the pause
        touchThePath(game);
        assertShows(game, "0 wrong tiles. You beat 8% of players.");
    }

    @Test
    public void blockPausedWhileTouchingKeepsTheTouchedTiles() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        run(6100);
        List<Integer> pattern = field(game, "pattern");
        for (int i = 0; i < 4; i++) {
            touchTile(game, pattern.get(i));
        }
        pauseAndResume();
        // The taps continue from index 4 after the resume, and the result still has no wrong
        // tiles.
        for (int i = 4; i < pattern.size(); i++) {
            touchTile(game, pattern.get(i));
        }
        assertShows(game, "0 wrong tiles. You beat 8% of players.");
    }

    @Test
    public void blockPausedInTheWaitThenInTheCounterRunsOneCounter() throws Exception {
        BlockGameActivity game = start("BlockGame", BlockGameActivity.class, "Remember the path");
        run(5500); // in the wait after the path
        pauseAndResume();
        // 5500 + 3600 = 9100 ms after GO.
        run(3600); // 3 s into the counter
        pauseAndResume();
        run(1000);
        // 9100 + 1000 = 10100 ms after GO; a single counter that started at the 6000 ms mark reads
        // 6 at this point.
        assertEquals("6", ((TextView) field(game, "counterText")).getText().toString());
    }

    @Test
    public void bubbleBlasterCountsThePoppedBubbles() throws Exception {
        BubbleBlasterGameActivity game = start("BubbleBlasterGame", BubbleBlasterGameActivity.class, "Pop the bubbles");
        // The first VideoView under rootLayout in depth-first order.
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        MediaPlayer player = preparedPlayer(12000); // three bubbles
        // The test calls the recorded prepared listener itself, with a player whose duration it
        // chose.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        ViewGroup bubbles = field(game, "bubbleLayer");
        // Every 500 ms of the 12 s video it clicks each visible bubble, so each bubble shown is
        // popped within 500 ms.
        for (int t = 0; t < 12000; t += 500) {
            run(500);
            for (int i = 0; i < bubbles.getChildCount(); i++) {
                if (bubbles.getChildAt(i).getVisibility() == View.VISIBLE) {
                    bubbles.getChildAt(i).performClick();
                }
            }
        }
        // The video end is delivered by hand once its time has passed.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertShows(game, "You popped 3 of 3 bubbles. You beat 8% of players.");
        finishAndCheck(game, "\"total\":3", "\"correct\":3", "\"failed\":0", "\"score\":1.0");
        // These tracking events are expected in addition to those checked by finishAndCheck.
        assertHits("AD_ENTER_FULLSCREEN", "AD_DISPLAY_MIDPOINT");
    }

    @Test
    public void bubbleBlasterWithNoHits() throws Exception {
        BubbleBlasterGameActivity game = start("BubbleBlasterGame", BubbleBlasterGameActivity.class, "Pop the bubbles");
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        MediaPlayer player = preparedPlayer(12000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // No clicks, so all 3 bubbles are missed: 0 correct and 3 failed.
        run(12000);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertShows(game, "You popped 0 of 3 bubbles. You beat 100% of players.");
        finishAndCheck(game, "\"total\":3", "\"correct\":0", "\"failed\":3", "\"score\":0.0");
    }

    @Test
    public void bubbleBlasterPausedWhileTheVideoLoads() throws Exception {
        BubbleBlasterGameActivity game = start("BubbleBlasterGame", BubbleBlasterGameActivity.class, "Pop the bubbles");
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        // The pause comes before onPrepared, while the video is still loading.
        pauseAndResume();
        MediaPlayer player = preparedPlayer(12000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        run(12000);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertShows(game, "You popped 0 of 3 bubbles. You beat 100% of players.");
        finishAndCheck(game, "\"total\":3", "\"correct\":0", "\"score\":0.0");
    }

    @Test
    public void bubbleBlasterPausedBeforeTheEndCardVideoLoads() throws Exception {
        BubbleBlasterGameActivity game = start("BubbleBlasterGame", BubbleBlasterGameActivity.class, "Pop the bubbles");
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        MediaPlayer player = preparedPlayer(12000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        run(12000);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        // 2100 ms brings up the end card before the pause.
        run(2100); // the end card
        pauseAndResume();
        support.awaitBackgroundWork();
        // The message lists any error bodies, and the list must be empty: pausing at this point
        // logs no error.
        assertTrue(support.server.received("error").toString(), support.server.received("error").isEmpty());
    }

    @Test
    public void communityQuestAnswerThenVideoThenShare() throws Exception {
        CommunityQuestGameActivity game = start("CommunityQuestGame", CommunityQuestGameActivity.class, "Which do you like more?");
        // The option tagged "0" is the one the evaluate body later names "Blue".
        find(game.rootLayout, v -> "0".equals(v.getTag())).performClick();
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        MediaPlayer player = preparedPlayer(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        run(8000);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertShows(game, "62%");
        finishAndCheck(game, "\"caption\":\"Blue\"", "\"score\":1.0");
    }

    @Test
    public void communityQuestPausedBeforeTheEndCardIsPrepared() throws Exception {
        CommunityQuestGameActivity game = start("CommunityQuestGame", CommunityQuestGameActivity.class, "Which do you like more?");
        find(game.rootLayout, v -> "0".equals(v.getTag())).performClick();
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        MediaPlayer player = preparedPlayer(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        run(8000);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertShows(game, "62%");
        pauseAndResume();
        finishAndCheck(game, "\"caption\":\"Blue\"", "\"score\":1.0");
        support.awaitBackgroundWork();
        // The SDK sent no error request for the pause after the end card.
        assertEquals(List.of(), support.server.received("error"));
    }

    @Test
    public void communityQuestSkippedInTheVideo() throws Exception {
        // start only checks that some text contains "Red", an option's label, on the intro screen.
        CommunityQuestGameActivity game = start("CommunityQuestGame", CommunityQuestGameActivity.class, "Red");
        // Enabled after start and before the video, so the overlay offers the skip button.
        DordezoSDK.getDordezoApplication().skipButtonEnabled = true;
        find(game.rootLayout, v -> "1".equals(v.getTag())).performClick();
        VideoView video = find(game.rootLayout, VideoView.class::isInstance);
        shadowOf(video).getOnPreparedListener().onPrepared(preparedPlayer(8000));
        run(1000);
        // A down touch at (600, 300) on the video shows the overlay that holds the skip button.
        touch(video, MotionEvent.ACTION_DOWN, 600, 300); // shows the overlay
        // An exact class match, so only a plain Button and no subclass of it is clicked.
        find(game.rootLayout, v -> v.getClass() == Button.class).performClick();
        assertEquals(List.of("cancelled"), calls);
        assertTrue(game.isFinishing());
        assertHits("AD_SKIP");
        // Skipping cancels without sending any result.
        assertTrue(support.server.received("evaluate").isEmpty());
    }

    @Test
    public void findDifferencesAllFiveThenContinue() throws Exception {
        FindDifferencesGameActivity game = start("FindDifferencesGame", FindDifferencesGameActivity.class, "Find the differences");
        // Another 100 ms so topImage has its size and position, which x and y read.
        run(100); // lays the game out
        View picture = field(game, "topImage");
        // Positions as fractions of the picture's width and height, each tapped once.
        float[][] differences = {{0.2f, 0.3f}, {0.7f, 0.2f}, {0.5f, 0.5f}, {0.3f, 0.8f}, {0.8f, 0.7f}};
        for (float[] d : differences) {
            tapPicture(game, picture, d[0], d[1]);
        }
        find(game.rootLayout, v -> v instanceof TextView && "CONTINUE".contentEquals(((TextView) v).getText())).performClick();
        run(600);
        assertShows(game, "You found 5 differences. You beat 8% of players.");
        finishAndCheck(game, "\"total\":5", "\"correct\":5", "\"differences\":[{", "\"score\":1.0");
    }

    @Test
    public void findDifferencesDraggedMarkerCountsWhenTimeRunsOut() throws Exception {
        FindDifferencesGameActivity game = start("FindDifferencesGame", FindDifferencesGameActivity.class, "Find the differences");
        run(100);
        View picture = field(game, "topImage");
        // Taps near two corners place markers away from the differences.
        tapPicture(game, picture, 0.05f, 0.05f);
        tapPicture(game, picture, 0.95f, 0.05f);
        // drag the first marker onto a difference
        View root = game.rootLayout;
        // The drag goes to rootLayout: DOWN on the first marker, MOVE and UP on the point (0.2,
        // 0.3).
        touch(root, MotionEvent.ACTION_DOWN, x(picture, 0.05f), y(picture, 0.05f));
        touch(root, MotionEvent.ACTION_MOVE, x(picture, 0.2f), y(picture, 0.3f));
        touch(root, MotionEvent.ACTION_UP, x(picture, 0.2f), y(picture, 0.3f));
        // 23600 is 2000 + 21000 + 500 ms, plus 100 ms to spare.
        run(23600); // 2 + 21 s counter, 0.5 s wait
        assertShows(game, "You found 1 differences. You beat 95% of players.");
        // One difference out of five gives a score of 0.2.
        finishAndCheck(game, "\"correct\":1", "\"score\":0.2");
    }

    @Test
    public void findDifferencesPausedWhileCountingEndsInTime() throws Exception {
        FindDifferencesGameActivity game = start("FindDifferencesGame", FindDifferencesGameActivity.class, "Find the differences");
        run(8000);
        pauseAndResume();
        // 8000 + 15600 = 23600 ms, the same as an unpaused run.
        run(15600); // the rest of the 2 + 21 s, 0.5 s wait
        assertShows(game, "You found 0 differences.");
    }

    @Test
    public void findDifferencesPausedBeforeTheCounterRunsCountsDown() throws Exception {
        FindDifferencesGameActivity game = start("FindDifferencesGame", FindDifferencesGameActivity.class, "Find the differences");
        run(1000); // in the 2 s before the counter runs
        pauseAndResume();
        run(3000);
        assertEquals("18", ((TextView) field(game, "counterText")).getText().toString());
        // 1000 + 3000 + 20600 = 24600 ms in all.
        run(20600);
        assertShows(game, "You found 0 differences.");
    }

    @Test
    public void memoryAllPairsFound() throws Exception {
        MatchMakingMemoryGameActivity game = start("MatchMakingMemoryGame", MatchMakingMemoryGameActivity.class, "Find the pairs");
        // 3100 ms covers the preview before the cards can be tapped.
        run(3100); // preview
        Card[] cards = field(game, "cards");
        // Pairs card i with card i + 4, which relies on where the served game places its twins.
        for (int i = 0; i < 4; i++) {
            tapCard(cards[i]);
            tapCard(cards[i + 4]);
        }
        run(1000);
        assertShows(game, "You found 4 pairs. You beat 8% of players.");
        finishAndCheck(game, "\"amountOfPairs\":4", "\"failedAttempts\":0", "\"totalAttempts\":4", "\"correct\":4", "\"score\":1.0");
    }

    @Test
    public void memoryMismatchTurnsBackAndTimeRunsOut() throws Exception {
        MatchMakingMemoryGameActivity game = start("MatchMakingMemoryGame", MatchMakingMemoryGameActivity.class, "Find the pairs");
        run(3100);
        Card[] cards = field(game, "cards");
        tapCard(cards[0]);
        tapCard(cards[1]);
        // 600 ms lets the mismatched cards turn back, so tapping card 0 again makes it the first
        // flipped card.
        run(600); // both turn back
        tapCard(cards[0]);
        assertEquals(cards[0], field(game, "firstFlippedCard"));
        run(20600);
        assertShows(game, "You found 0 pairs. You beat 100% of players.");
        // One mismatched pair is one failed attempt; the lone flip of card 0 is not an attempt.
        finishAndCheck(game, "\"failedAttempts\":1", "\"totalAttempts\":1", "\"correct\":0", "\"score\":0.0");
    }

    @Test
    public void memoryLastPairInTheWaitAfterTheCounter() throws Exception {
        MatchMakingMemoryGameActivity game = start("MatchMakingMemoryGame", MatchMakingMemoryGameActivity.class, "Find the pairs");
        run(3100);
        Card[] cards = field(game, "cards");
        for (int i = 0; i < 3; i++) {
            tapCard(cards[i]);
            tapCard(cards[i + 4]);
        }
        // 3100 + 20100 ms: the counter has run out and the half-second wait is still running.
        run(20100); // the counter has run out, the half second wait runs
        tapCard(cards[3]);
        tapCard(cards[7]);
        run(1000);
        // The pair matched during that wait still counts.
        assertShows(game, "You found 4 pairs.");
    }

    @Test
    public void debriefSkipTappedTwiceCompletesOnce() throws Exception {
        MatchMakingMemoryGameActivity game = start("MatchMakingMemoryGame", MatchMakingMemoryGameActivity.class, "Find the pairs");
        // 3100 + 20600 + 2100 = 25800 ms.
        run(3100 + 20600 + 2100); // preview, the counter runs out, the debrief
        // The skip button is the plain Button whose layout width is 60 times scale.
        int skipSize = (int) (60 * game.scale);
        View skip = find(game.rootLayout, v -> v.getClass() == Button.class && v.getLayoutParams().width == skipSize);
        skip.performClick();
        skip.performClick();
        // The second click adds no callback, so calls has exactly one entry.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("complete "));
    }

    @Test
    public void debriefSkipCompletesAGameTheSdkHasDropped() throws Exception {
        MatchMakingMemoryGameActivity game = start("MatchMakingMemoryGame", MatchMakingMemoryGameActivity.class, "Find the pairs");
        run(3100 + 20600 + 2100);
        // The SDK no longer holds the game, as it is after a new init or resetSDK.
        DordezoSDK.getDordezoApplication().appGames.clear(); // as a new init or resetSDK leaves it
        int skipSize = (int) (60 * game.scale);
        find(game.rootLayout, v -> v.getClass() == Button.class && v.getLayoutParams().width == skipSize).performClick();
        assertEquals(1, calls.size());
        // Skip still completes the game once and closes the activity.
        assertTrue(game.isFinishing());
    }

    // the app's way in: the stand-in serves the game, the SDK loads it and showRewardedAd starts it
    private <T extends AbstractGameActivity> T start(String gameType, Class<T> type, String introText) throws Exception {
        // The constructor clears the SDK's static state and starts a server serving gameType.
        support = new DordezoTestSupport(gameType);
        Intent intent = support.startGame(callback);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() moves the activity through create, start and resume.
        controller = Robolectric.buildActivity(type, intent).setup();
        T game = type.cast(controller.get());
        assertShows(game, introText);
        // CommunityQuest opens with its question and has no GO button.
        if (!(game instanceof CommunityQuestGameActivity)) {
            find(game.rootLayout, v -> v instanceof Button && "GO".contentEquals(((Button) v).getText())).performClick();
        }
        return game;
    }

    // the app goes to the background and comes back
    private void pauseAndResume() {
        // Pause then resume on the same controller, as leaving and reopening the app does.
        controller.pause();
        controller.resume();
    }

    // evaluation, debrief, the evaluate request with the answers, debrief skip, callback, tracking
    private void finishAndCheck(AbstractGameActivity game, String... answers) {
        // 2100 ms for the evaluation and the debrief to appear.
        run(2100);
        support.waitFor(() -> !support.server.received("evaluate").isEmpty(), "evaluate");
        String evaluate = support.server.received("evaluate").get(0);
        for (String answer : answers) {
            assertTrue(evaluate + " has " + answer, evaluate.contains(answer));
        }
        int skipSize = (int) (60 * game.scale);
        find(game.rootLayout, v -> v.getClass() == Button.class && v.getLayoutParams().width == skipSize).performClick();
        assertEquals(1, calls.size());
        // The callback's result id must appear in the evaluate body, tying the callback to the
        // result sent.
        assertTrue(calls.get(0).length() > "complete ".length() && evaluate.contains(calls.get(0).substring("complete ".length())));
        assertTrue(game.isFinishing());
        // deliverTrackingEvents fails on a timeout if any of these events never reaches the
        // server.
        assertHits("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_DISPLAY_FINISHED");
    }

    // the clock goes on a frame at a time, each step running the frames and timers that fall due
    private static void run(long ms) {
        // Steps are at most 16 ms: run(100) makes six steps of 16 and one of 4.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
        }
    }

    private void assertHits(String... events) {
        support.deliverTrackingEvents(events);
    }

    private void assertShows(AbstractGameActivity game, String text) {
        List<String> texts = new ArrayList<>();
        // The predicate always returns false, so search visits every view just to collect texts.
        search(game.getWindow().getDecorView(), v -> {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
            return false;
        });
        assertTrue(text + " in " + texts + ", calls " + calls, texts.stream().anyMatch(shown -> shown.contains(text)));
    }

    private static MediaPlayer preparedPlayer(int durationMs) throws Exception {
        // Registering media info under the same name lets the shadow player prepare() and report
        // the duration, e.g. "video12000" lasts 12000 ms.
        DataSource source = DataSource.toDataSource("video" + durationMs);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video" + durationMs);
        player.prepare();
        return player;
    }

    private void touchThePath(BlockGameActivity game) throws Exception {
        List<Integer> pattern = field(game, "pattern");
        for (int index : pattern) {
            touchTile(game, index);
        }
    }

    private void touchTile(BlockGameActivity game, int index) throws Exception {
        List<BlockTile> tiles = field(game, "tiles");
        Point middle = tiles.get(index).getMiddlePoint();
        // Only ACTION_DOWN is sent, at the tile's middle point, to tilesLayout.
        touch(field(game, "tilesLayout"), MotionEvent.ACTION_DOWN, middle.x, middle.y);
    }

    private static void tapPicture(AbstractGameActivity game, View picture, float fx, float fy) {
        touch(game.rootLayout, MotionEvent.ACTION_DOWN, x(picture, fx), y(picture, fy));
        touch(game.rootLayout, MotionEvent.ACTION_UP, x(picture, fx), y(picture, fy));
    }

    private static float x(View picture, float fraction) {
        // left + fraction × width: with left 40 and width 1000, a fraction of 0.2 gives 240.
        return picture.getLeft() + fraction * picture.getWidth();
    }

    private static float y(View picture, float fraction) {
        return picture.getTop() + fraction * picture.getHeight();
    }

    private static void tapCard(Card card) throws Exception {
        // The card's private view receives the click.
        View view = field(card, "view");
        view.performClick();
    }

    // raw coordinates are the event's own, as on a full-screen window
    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // obtain sets the event's coordinates to x and y, which serve as the raw ones too.
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View view, Predicate<View> match) {
        View found = search(view, match);
        // Fails the test when no view matches, instead of returning null.
        assertTrue("no such view", found != null);
        return (V) found;
    }

    private static View search(View view, Predicate<View> match) {
        // Depth-first, parent before children, and the first match wins.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
