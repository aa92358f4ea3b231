/*
 * Plays the rubber game on a 1280 x 720 landscape screen. setUp starts the activity, checks the
 * question text and taps GO without running the clock, so each test sets its own timing. Tests rub
 * the picture and answer, pause right after GO, or leave the question unanswered until it times
 * out. Each test then checks the screen text, the evaluate request and the completion value.
 */
package com.dordezo.androidsdk.game.rubbergame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.dordezo.androidsdk.game.GamePlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class RubberGameActivityTest {
    private GamePlay play;

    @Before
    public void setUp() throws Exception {
        play = new GamePlay("RubberGame");
        play.start(RubberGameActivity.class);
        assertTrue(play.screenText().contains("Which colour is the picture?"));
        play.tap(642, 623);  // GO
    }

    @After
    public void tearDown() {
        play.support.stop();
    }

    @Test
    public void rightAnswerAfterRubbing() {
        play.run(2500);
        // One drag from (300, 300) through (450, 350) to (600, 300) is the rubbing.
        play.touch(MotionEvent.ACTION_DOWN, 300, 300);
        play.touch(MotionEvent.ACTION_MOVE, 450, 350);
        play.touch(MotionEvent.ACTION_MOVE, 600, 300);
        play.touch(MotionEvent.ACTION_UP, 600, 300);
        // The answer captions are on screen only on the question screen, so "Yellow" marks its
        // arrival.
        play.runUntilShown("Yellow", 12000);  // the question screen
        play.tapText("Blue");
        play.runUntilShown("Right! 8% of players knew it.", 1000);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // The request records the tapped caption, whether it was correct, and score 1.0.
        assertTrue(evaluate, evaluate.contains("\"answer\":{\"caption\":\"Blue\",\"correct\":true}") && evaluate.contains("\"score\":1.0"));
        play.tap(1228, 52);  // debrief skip
        assertNotNull(play.completed);
        play.assertTracked("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_DISPLAY_FINISHED");
    }

    @Test
    public void pausedInTheGameAfterAQuickGo() {
        // GO was tapped within the intro's first second
        play.run(2500);
        play.pauseAndResume();
        play.run(100);
        assertFalse(play.screenText(), play.screenText().contains("Which colour is the picture?"));
    }

    @Test
    public void unansweredQuestionTimesOutToTheDebrief() {
        // No touch happens, so the game moves on to the question alone within 14000.
        play.runUntilShown("Yellow", 14000);
        // 7100 runs past the question's time limit and into the debrief.
        play.run(7100);
        assertFalse(play.screenText().contains("Sorry"));  // no evaluation on a timeout
        String evaluate = play.evaluateRequest();
        // A timeout sends a request with no answer field and score 0.0.
        assertTrue(evaluate, !evaluate.contains("\"answer\"") && evaluate.contains("\"score\":0.0"));
        play.tap(1228, 52);
        assertNotNull(play.completed);
    }
}
