/*
 * Plays the one-handed bandit game end to end through the GamePlay harness under Robolectric on a
 * 1280 x 720 landscape screen. It checks the score text shown, the evaluate request sent and the
 * events tracked. setUp starts the activity and expects the intro text, and each test then enters
 * play through go(). The stopped-reels test finds reels tagged 1 to 3 in the background container
 * and times each press with offset(). tearDown stops the harness support so the next test starts
 * fresh.
 */
package com.dordezo.androidsdk.game.onehandedbanditgame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.game.GamePlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class OneHandedBanditGameActivityTest {
    private GamePlay play;

    @Before
    public void setUp() throws Exception {
        play = new GamePlay("OneHandedBanditGame");
        play.start(OneHandedBanditGameActivity.class);
        assertTrue(play.screenText().contains("Stop the reels"));
    }

    private void go() {
        // The tap point is in screen pixels, near the centre bottom of the 1280 x 720 layout.
        play.tap(642, 623);  // GO
        play.run(1000);
    }

    @After
    public void tearDown() {
        play.support.stop();
    }

    @Test
    public void reelsStoppedAlignedScoreHigh() {
        go();
        View container = play.activity.findViewById(com.dordezo.androidsdk.R.id.dordezo_background);
        for (int i = 1; i <= 3; i++) {
            View reel = container.findViewWithTag(i);
            // watch the reel and press it when its symbols line up
            while (offset(reel) > 0.03) {
                play.run(1);
            }
            // The presses land on each reel's centre: x = 305 + (i - 1) * 300 gives 305, 605 and
            // 905, at y 360, half the screen height.
            play.touch(MotionEvent.ACTION_DOWN, 305 + (i - 1) * 300, 360);
            play.touch(MotionEvent.ACTION_UP, 305 + (i - 1) * 300, 360);
        }
        String shown = play.runUntilShown("Score: ", 16000);
        // Two outcomes are accepted, score 100 with 8% or score 90 with 18%, because a press only
        // waits until a reel is within 0.03 of alignment.
        assertTrue(shown, shown.matches("(?s).*Score: (100|90)\\. You beat (8|18)% of players\\..*"));
        // Every test here runs 2100 after the result shows, before it reads the evaluate request.
        play.run(2100);
        String evaluate = play.evaluateRequest();
        assertTrue(evaluate, evaluate.contains("\"type\":\"AlignmentGameAnswer\"") && evaluate.matches(".*\"score\":(1\\.0|0\\.9).*"));

        play.tap(1228, 52);  // debrief skip
        assertNotNull(play.completed);
        // The completion value handed back must appear inside the evaluate request body.
        assertTrue(evaluate.contains(play.completed));
        play.assertTracked("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_DISPLAY_FINISHED");
    }

    @Test
    public void reelsLeftSpinningScoreZero() {
        go();
        play.runUntilShown("Score: 0. You beat 100% of players.", 16000);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // Unstopped reels report 0.5 each, the largest value offset() can return, so the score is
        // 0.0.
        assertTrue(evaluate, evaluate.contains("\"offsets\":\"0.5,0.5,0.5\"") && evaluate.contains("\"score\":0.0"));
        play.tap(1228, 52);
        assertNotNull(play.completed);
        assertFalse(play.cancelled);
    }

    @Test
    public void pausedInTheGameAfterAQuickGo() {
        go();  // within the intro's first second
        play.pauseAndResume();
        play.run(100);
        assertFalse(play.screenText(), play.screenText().contains("Stop the reels"));
    }

    @Test
    public void skippedInGame() {
        // the flag DordezoSDK.init takes from Options.isGameSkipButtonEnabled()
        DordezoSDK.getDordezoApplication().skipButtonEnabled = true;
        go();
        play.tap(1220, 40);  // the in-game skip button
        assertTrue(play.cancelled);
        assertTrue(play.activity.isFinishing());
        play.assertTracked("AD_SKIP");
        // A skip ends the game without any evaluate request reaching the test server.
        assertTrue(play.support.server.received("evaluate").isEmpty());
    }

    /**
     * Gives how far a reel is from alignment, as a fraction of its height from 0 to 0.5. The
     * double % 1 maps negative shifts into [0, 1). Example: translationY -97 with height 100 gives
     * -0.97, then 0.03, then min(0.03, 0.97) = 0.03.
     */
    private static double offset(View reel) {
        double f = (reel.getTranslationY() / reel.getHeight() % 1 + 1) % 1;
        return Math.min(f, 1 - f);
    }
}
