package com.dordezo.androidsdk.game;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordezo.androidsdk.DordezoTestSupport;
import com.dordezo.androidsdk.interfaces.AdCallbackInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays a served game as the app starts it: touches at raw screen coordinates, and what the
 * player and the host see.
 */
public class GamePlay implements AdCallbackInterface {
    /**
     * Exposes the test support, so tests can reach the server and the wait helpers.
     */
    public final DordezoTestSupport support;
    public Activity activity;
    public String completed;
    public boolean cancelled;
    public boolean error;

    public GamePlay(String gameType) throws Exception {
        support = new DordezoTestSupport(gameType);
    }

    /** Inits the SDK, loads the served game, shows it and sets up the activity it started. */
    public <T extends Activity> T start(Class<T> gameClass) {
        // This object is the callback, so completed, cancelled and error record what the game
        // reports.
        Intent intent = support.startGame(this);
        assertEquals(gameClass.getName(), intent.getComponent().getClassName());
        // frames run only as the clock is moved on, so looping animations don't keep the looper busy
        ShadowChoreographer.setPaused(true);
        T game = Robolectric.buildActivity(gameClass, intent).setup().get();
        activity = game;
        run(100);  // first layout
        return game;
    }

    /** Sends the game to the background and back, as leaving the app and returning do. */
    public void pauseAndResume() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause then resume, with no stop in between.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Lets ms pass, a frame every 16 ms (a paused Choreographer draws one frame an idle). */
    public void run(long ms) {
        // Steps of at most 16 ms, so run(40) idles 16, 16 and 8 ms.
        for (long t = 0; t < ms; t += 16) {
            support.idle(Math.min(16, ms - t));
        }
    }

    /** Runs frames until the screen shows the text; returns all the screen's text. */
    public String runUntilShown(String text, long maxMs) {
        // Checked before each step, so it returns at once when the text is already shown. The
        // failure message is all the screen's text.
        for (long t = 0; t < maxMs && !screenText().contains(text); t += 16) {
            support.idle(16);
        }
        assertTrue(screenText(), screenText().contains(text));
        return screenText();
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent to the decor view, so x and y are window coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // One frame after the up, so the tap's effect is laid out.
        run(16);
    }

    /** All texts on the screen, one a line. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Taps the middle of the text view showing exactly this text. */
    public void tapText(String text) {
        run(50);  // laid out
        // findText gives null when no view shows exactly this text.
        TextView view = findText(activity.getWindow().getDecorView(), text);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    private static TextView findText(View view, String text) {
        // The whole text must match. Views are searched depth first and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Texts are appended depth first, in view order.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The body of the evaluate request the server received. */
    public String evaluateRequest() {
        support.waitFor(() -> !support.server.received("evaluate").isEmpty(), "evaluate request");
        // Only the first evaluate request is returned.
        return support.server.received("evaluate").get(0);
    }

    /** Delivers the recorded tracking starts and waits until the server got all the events. */
    public void assertTracked(String... eventNames) {
        support.deliverTrackingEvents(eventNames);
    }

    @Override
    public void onAdComplete(String gameResultId) {
        completed = gameResultId;
    }

    @Override
    public void onAdError() {
        error = true;
    }

    @Override
    public void onAdCancelled() {
        cancelled = true;
    }
}
