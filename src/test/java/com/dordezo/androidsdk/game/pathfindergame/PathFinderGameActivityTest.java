/*
 * Plays the path finder game on a portrait screen taller than its design, so every touch adds the
 * 80 px page offset. setUp taps GO and waits for the trace prompt. One test traces the path from
 * PathLayout point by point to the finish and expects a score in the nineties. Another checks a
 * pause right after GO. A third drags a stray line and waits for the counter to run out at score
 * 0. The helpers x() and y() map the layout's ratios onto the 600 x 900 media at x 60.
 */
package com.dordezo.androidsdk.game.pathfindergame;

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

import java.util.List;

// a screen taller than the design, so the page sits 80 px down (offsetY 80)
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w720dp-h1440dp-port-mdpi")
public class PathFinderGameActivityTest {
    private static final int TOP = 80 + 190;  // the media's top on the screen; it is 600 x 900 at x 60
    private GamePlay play;

    @Before
    public void setUp() throws Exception {
        play = new GamePlay("PathFinderGame");
        play.start(PathFinderGameActivity.class);
        assertTrue(play.screenText().contains("Follow the path"));
        // GO sits at 1120 in design pixels, so it is shifted down by the same 80.
        play.tap(360, 80 + 1120);  // GO
        // Waits up to 6500 for the prompt, so touches only start once tracing is possible.
        play.runUntilShown("Now trace it with your finger.", 6500);
    }

    @After
    public void tearDown() {
        play.support.stop();
    }

    @Test
    public void pathTracedToTheFinish() {
        // A fresh PathLayout gives the same points the game uses. Tracing starts at the last point
        // and moves toward index 0.
        List<PathLayout.PathPoint> points = new PathLayout().getPoints();
        PathLayout.PathPoint start = points.get(points.size() - 1);
        play.touch(MotionEvent.ACTION_DOWN, x(start), y(start));
        for (int i = points.size() - 2; i >= 0; i--) {
            PathLayout.PathPoint from = points.get(i + 1);
            PathLayout.PathPoint to = points.get(i);
            for (int step = 1; step <= 4; step++) {
                // Each segment is crossed in four equal moves. For example, going from x 60 to x
                // 660 gives moves at 210, 360, 510 and 660.
                play.touch(MotionEvent.ACTION_MOVE, x(from) + (x(to) - x(from)) * step / 4, y(from) + (y(to) - y(from)) * step / 4);
            }
        }
        play.touch(MotionEvent.ACTION_MOVE, 360, TOP - 40);  // over the finish line: ends at once
        // Only 100 is allowed because crossing the finish ends the game at once.
        String shown = play.runUntilShown("Score: ", 100);
        assertTrue(shown, shown.matches("(?s).*Score: 9\\d\\. You beat 18% of players\\..*"));
        play.run(2100);
        String evaluate = play.evaluateRequest();
        // The request must agree with the screen: score 0.9x paired with percentage 9x.
        assertTrue(evaluate, evaluate.matches(".*\"score\":0\\.9\\d,\"gameAnswerDto\":\\{\"type\":\"PercentageGameAnswer\",\"percentage\":9\\d}.*"));
        play.tap(668, 80 + 52);  // debrief skip
        assertNotNull(play.completed);
        play.assertTracked("GAME_INTRO_STARTED", "AD_IMPRESSION", "AD_DISPLAY_STARTED", "AD_DISPLAY_FINISHED");
    }

    @Test
    public void pausedInTheGameAfterAQuickGo() {
        // GO was tapped within the intro's first second
        play.pauseAndResume();
        play.run(100);
        assertFalse(play.screenText(), play.screenText().contains("Follow the path"));
    }

    @Test
    public void strayTraceScoresZeroWhenTheCounterEnds() {
        // The stray trace runs straight up at x 655, 5 px inside the media's right edge at 660. It
        // starts at TOP + 880 and moves in 20 px steps down to TOP + 40, then lifts at TOP + 20.
        play.touch(MotionEvent.ACTION_DOWN, 655, TOP + 880);
        for (int y = TOP + 860; y > TOP + 20; y -= 20) {
            play.touch(MotionEvent.ACTION_MOVE, 655, y);
        }
        play.touch(MotionEvent.ACTION_UP, 655, TOP + 20);
        // Up to 17000 is allowed so the game's counter can run out on its own.
        play.runUntilShown("Score: 0. You beat 100% of players.", 17000);
        play.run(2100);
        assertTrue(play.evaluateRequest().contains("\"percentage\":0}"));
    }

    /**
     * Maps a ratio onto the media: xRatio 0.5 gives 60 + 300 = 360, the middle of the 720-wide
     * screen.
     */
    private static float x(PathLayout.PathPoint p) {
        return (float) (60 + p.xRatio * 600);
    }

    private static float y(PathLayout.PathPoint p) {
        // yRatio 0 gives TOP (270) and yRatio 1 gives 1170.
        return (float) (TOP + p.yRatio * 900);
    }
}
