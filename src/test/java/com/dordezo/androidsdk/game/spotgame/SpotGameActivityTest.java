/*
 * Plays the spot game, whose intro video is driven by hand because Robolectric's media player
 * fires no events by itself. setUp taps GO, finds the first VideoView in the window, and fires its
 * prepared listener with a player of 8000 ms. It then runs 8100 and fires its completion listener,
 * which leads to the question screen. Tests answer right, answer wrong, change the answer quickly,
 * pause after GO, or pause during the debrief. Each test then checks the evaluate request, the
 * completion value, the tracked events or the errors the test server received.
 */
package com.dordezo.androidsdk.game.spotgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dordezo.androidsdk.game.GamePlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class SpotGameActivityTest {
    private GamePlay play;

    @Before
    public void setUp() throws Exception {
        play = new GamePlay("SpotGame");
        play.start(SpotGameActivity.class);
        assertTrue(play.screenText().contains("Which colour was the video?"));
        play.tap(642, 623);  // GO

        // the 8 s video plays to its end (the player is Robolectric's; its events are fired here)
        VideoView video = find(play.activity.getWindow().getDecorView());
        // Registers an 8000 ms duration for the data source "video" with the shadow player. This
        // has to come before setDataSource and prepare below, which use that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video");
        player.prepare();
        // Firing the view's own prepared listener with this player starts playback the way a real
        // prepare would.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Running 8100 moves past the 8 s length before completion is fired, so the quartile
        // events asserted in rightAnswer have time to be tracked.
        play.run(8100);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        play.runUntilShown("Yellow", 100);  // the question screen
    }

    @After
    public void tearDown() {
        play.support.stop();
    }

    @Test
    public void rightAnswer() {
        play.tapText("Blue");
        play.runUntilShown("Right! 8% of players knew it.", 1000);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        assertTrue(evaluate, evaluate.contains("\"answer\":{\"caption\":\"Blue\",\"correct\":true}") && evaluate.contains("\"score\":1.0"));
        play.tap(1228, 52);  // debrief skip
        assertNotNull(play.completed);
        // This list adds fullscreen and quartile events to the ones the other games track, because
        // this game plays video.
        play.assertTracked("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_ENTER_FULLSCREEN",
                "AD_DISPLAY_FIRST_QUARTILE", "AD_DISPLAY_MIDPOINT", "AD_DISPLAY_THIRD_QUARTILE", "AD_DISPLAY_FINISHED");
    }

    @Test
    public void wrongAnswer() {
        play.tapText("Red");
        play.runUntilShown("Sorry, that was wrong.", 1000);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        assertTrue(evaluate, evaluate.contains("\"answer\":{\"caption\":\"Red\",\"correct\":false}") && evaluate.contains("\"score\":0.0"));
        play.tap(1228, 52);
        assertNotNull(play.completed);
    }

    @Test
    public void wrongAnswerTappedAfterARightOne() {
        play.tapText("Blue");
        play.tapText("Red");  // within the 500 ms before the evaluation
        play.runUntilShown("Sorry, that was wrong.", 1000);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // The later tap wins: the request records Red and score 0.0, though Blue came first.
        assertTrue(evaluate, evaluate.contains("\"answer\":{\"caption\":\"Red\",\"correct\":false}") && evaluate.contains("\"score\":0.0"));
    }

    @Test
    public void pausedAtTheQuestionAfterAQuickGo() {
        // GO was tapped within the intro's first second
        play.pauseAndResume();
        // After the pause, the question must still appear within 100 and still accept an answer.
        play.runUntilShown("Yellow", 100);
        play.tapText("Blue");
        play.runUntilShown("Right! 8% of players knew it.", 1000);
    }

    @Test
    public void pausedBeforeTheDebriefVideoIsPrepared() {
        play.tapText("Blue");
        play.run(2600);  // evaluation, then the debrief with its looping video
        play.pauseAndResume();
        play.tap(1228, 52);
        assertNotNull(play.completed);
        // Waits for background work so any error report would already have reached the test server
        // before it is checked as empty.
        play.support.awaitBackgroundWork();
        assertEquals(List.of(), play.support.server.received("error"));
    }

    /**
     * Searches depth first, returning the first VideoView found in child order, or null if the
     * tree holds none.
     */
    private static VideoView find(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
