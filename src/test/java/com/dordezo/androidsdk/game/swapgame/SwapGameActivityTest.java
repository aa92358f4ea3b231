/*
 * Drives the swap puzzle through GamePlay on a fixed 1280x720 dp landscape screen. setUp starts
 * SwapGameActivity, checks the intro text, taps GO and runs the clock past the countdown, so every
 * test begins on a live, shuffled board. The tests then either drag each piece home, pause and
 * resume at once, or leave the board alone. Each result is checked against the text shown, the
 * JSON of the evaluate request and, when solved, the tracked events. tearDown stops the support
 * object GamePlay holds.
 */
package com.dordezo.androidsdk.game.swapgame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.game.GamePlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w1280dp-h720dp-land-mdpi")
public class SwapGameActivityTest {
    private GamePlay play;

    @Before
    public void setUp() throws Exception {
        play = new GamePlay("SwapGame");
        play.start(SwapGameActivity.class);
        assertTrue(play.screenText().contains("Put the picture together"));
        play.tap(642, 623);  // GO
        play.run(4500);      // countdown
    }

    @After
    public void tearDown() {
        play.support.stop();
    }

    @Test
    public void piecesSwappedIntoPlaceSolveThePuzzle() {
        View board = play.activity.findViewById(R.id.dordezo_background);
        // Slots run 0 to 11 across a 4-column, 3-row grid, and each piece is tagged with the
        // Integer of its home slot.
        for (int slot = 0; slot < 12; slot++) {
            // the piece that belongs in this slot is dragged onto the piece lying there
            View piece = board.findViewWithTag(slot);
            // Centre of the piece where it lies now, which an earlier swap in this loop may have
            // changed.
            float x = piece.getLeft() + piece.getWidth() / 2f;
            float y = piece.getTop() + piece.getHeight() / 2f;
            // Centre of the home cell; for slot 6 the column is 6%4=2, giving 44+562+140=746, and
            // the row is 6/4=1, giving 44+211+105=360.
            float toX = 44 + (slot % 4) * 281 + 140;
            float toY = 44 + (slot / 4) * 211 + 105;
            if (x != toX || y != toY) {
                // Dropping onto the piece in the home cell swaps the two. The 400 ms run lets the
                // swap settle before the next slot's position is read, and since slots are filled
                // in order, no later drag moves a finished piece.
                play.touch(MotionEvent.ACTION_DOWN, x, y);
                play.touch(MotionEvent.ACTION_MOVE, toX, toY);
                play.touch(MotionEvent.ACTION_UP, toX, toY);
                play.run(400);
            }
        }
        // solved: the evaluation shows at once, long before the counter ends
        play.runUntilShown("12 pieces in place. You beat 8% of players.", 500);
        // Gives the game time to send its evaluation before evaluateRequest is read.
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // Solved means all 12 correct, score 1.0, and each piece at its own slot index in orders.
        assertTrue(evaluate, evaluate.contains("\"type\":\"OrderingGameAnswer\",\"correct\":12") && evaluate.contains("\"score\":1.0")
                && evaluate.contains("\"orders\":\"0,1,2,3,4,5,6,7,8,9,10,11\""));
        play.tap(1228, 52);  // debrief skip
        assertNotNull(play.completed);
        play.assertTracked("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_DISPLAY_FINISHED");
    }

    @Test
    public void pausedInThePuzzleAfterAQuickGo() {
        // GO was tapped within the intro's first second
        play.pauseAndResume();
        play.run(100);
        // The intro must not return after the pause.
        assertFalse(play.screenText(), play.screenText().contains("Put the picture together"));
    }

    @Test
    public void untouchedPuzzleEndsWithTheCounter() {
        // the answer names the slot each piece was shuffled into
        View board = play.activity.findViewById(R.id.dordezo_background);
        StringBuilder orders = new StringBuilder();
        for (int piece = 0; piece < 12; piece++) {
            View view = board.findViewWithTag(piece);
            // Slot index from the piece's top-left using integer division; for left 606 and top
            // 255 the row is 211/211=1 and the column is 562/281=2, giving slot 1*4+2=6.
            orders.append(piece == 0 ? "" : ",").append((view.getTop() - 44) / 211 * 4 + (view.getLeft() - 44) / 281);
        }
        // Allows up to 24 s for the counter to run out without any move.
        String shown = play.runUntilShown("pieces in place", 24000);
        Matcher m = Pattern.compile("(\\d+) pieces in place").matcher(shown);
        assertTrue(m.find());
        int correct = Integer.parseInt(m.group(1));
        // The shuffled board must start unsolved.
        assertTrue(correct < 12);
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // No piece was moved, so the answer must hold the positions recorded before the wait.
        assertTrue(evaluate, evaluate.contains("\"correct\":" + correct + ",\"orders\":\"" + orders + "\""));
        play.tap(1228, 52);
        assertNotNull(play.completed);
    }
}
