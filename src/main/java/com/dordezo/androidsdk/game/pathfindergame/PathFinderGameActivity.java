/*
 * Runs a path-tracing mini-game: an intro screen loops a demonstration animation, and the game
 * screen previews a route over a downloaded image, then lets the player retrace it by dragging a
 * cursor before scoring the attempt. onGameStart loads the image and builds the views, preparePath
 * turns layout ratios into pixel points, and three animators then chain in order: the path
 * preview, a short wait, and a countdown during which touches are recorded. Touching above the
 * image, or the countdown ending, leads to onGameEvaluation, which fills gaps between touches,
 * computes a 0 to 100 score and hands over to onDebrief for the result and end card. Pausing
 * stores each running animator's played time and current value in fields so that resuming restarts
 * it where it stopped.
 */
package com.dordezo.androidsdk.game.pathfindergame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.ButtonTextView;
import com.dordezo.androidsdk.views.CounterTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.androidsdk.game.AbstractGameActivity;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.PercentageGameAnswerDto;
import com.dordezo.wap.entities.match.AfterGameScreen;

import java.util.LinkedList;
import java.util.List;

public class PathFinderGameActivity extends AbstractGameActivity {

    private Logger logger = new Logger(PathFinderGameActivity.class.getSimpleName());

    /**
     * Percentage result from computeScore, from 0 to 100; onDebrief sends it as the answer
     * percentage and, divided by 100, as the result score.
     */
    private int score;

    /**
     * Set by the first evaluation so that onGameEvaluation runs its body only once per round and
     * the countdown's end listener no longer schedules another evaluation.
     */
    private boolean finished = false;

    /**
     * Decoded game image; onDebrief reuses it on the standard end card, or overwrites it with the
     * logo image for a premium end card.
     */
    private Bitmap mediaBitmap;
    private View mediaView;
    /**
     * Touch positions in pixels relative to the top-left of the image area, in arrival order;
     * interpolatePoints inserts midpoints into this list before scoring.
     */
    private List<Point> hitPoints;
    /**
     * Route points in pixels within the image area, built from PathLayout ratios; pathPointVisited
     * keeps one flag per entry at the same index.
     */
    private List<Point> pathPoints;
    private List<Boolean> pathPointVisited;
    private List<View> circleViews;
    /**
     * Indices into pathPoints at which the preview draws a circle.
     */
    private List<Integer> pathHitIndices;

    /**
     * Built in onGameStart but attached to the root layout only in startPlayPhase, so touches
     * during the preview and the wait are not recorded.
     */
    private View.OnTouchListener touchListener;

    private ImageView cursorView;
    /**
     * True between an accepted ACTION_DOWN and the next ACTION_UP; while it is true, a further
     * ACTION_DOWN neither moves the cursor nor records a point.
     */
    private boolean dragging;
    /**
     * Last raw screen coordinates of the finger, used both to place the cursor and as input to
     * recordTouch.
     */
    private int touchX;
    private int touchY;
    /**
     * Image height in pixels; it sets hitDistanceThreshold and is the divisor of the vertical
     * coverage ratio in computeScore.
     */
    private int pathContainerHeight;

    private ValueAnimator counterAnimator;
    private ValueAnimator waitingAnimator;
    private ValueAnimator pathAnimator;

    /**
     * Start value of the countdown, which runs from here down to 0; onGamePaused stores the value
     * reached, and onGameResumed puts back 1000 after restarting from it.
     */
    private int counterRemaining = 1000;
    /**
     * Milliseconds of countdown already played across pauses, or -1 before the first pause; a
     * resumed countdown lasts 16000 minus this value.
     */
    private long counterElapsed = -1;
    /**
     * Milliseconds of the wait already played before a pause, or -1 when none is stored.
     */
    private long waitingElapsed = -1;
    /**
     * Animated value at which the path preview restarts after a pause; 0 on the first run.
     */
    private int pathIndex = 0;
    /**
     * Milliseconds of path preview already played before pauses, or -1 when nothing is stored; the
     * preview's end listener resets it.
     */
    private long pathElapsed = -1;
    /**
     * Pixel width of the full counter bar, read right after placeView so the bar can be shrunk in
     * proportion to the remaining count.
     */
    private int counterFullWidth;
    /**
     * Screen y range of the image: touches between pathTop and pathBottom are recorded, touches
     * above pathTop end the round, and touches below pathBottom are ignored.
     */
    private int pathTop;
    private int pathBottom;
    /**
     * Pixel spacing used twice: interpolation stops once no gap between consecutive touches
     * exceeds it, and a touch counts as correct within four times this distance of a route point.
     */
    private double hitDistanceThreshold;

    private ImageView counterBackground;
    private ImageView counterBar;
    private CounterTextView counterText;

    private CounterTextView instructionText;

    /**
     * Builds the intro screen with title, skip button, play button and logo, plus a looping
     * demonstration in which a path is revealed from the bottom up with a dot following its top
     * edge, then revealed again in red with a hand following it.
     */
    @Override
    protected void onIntroLayout(boolean portrait) {
        // The intro is laid out in the orientation it arrives in; portrait selects the portrait
        // placement, and the other branch uses a wider, shallower arrangement.
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);
        // Scale and offsets are recomputed for the orientation passed in, and every placeView and
        // placeViewAbsolute call below relies on these fields.
        ScaleFactors factors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = factors.scale;
        offsetX = factors.offsetX;
        offsetY = factors.offsetY;
        applyBackground(rootLayout, true, portrait);

        FontTextView titleText = new FontTextView(this, fontName);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100 * scale));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setTextColor(textColor);
        titleText.setText(R.string.pathFinderGameTitle);
        if (portrait) {
            titleText.setLines(1);
            placeView(rootLayout, titleText, 640, 240, 40, 150);
        } else {
            titleText.setLines(1);
            placeView(rootLayout, titleText, 1100, 120, 90, 30);
        }

        addSkipButton(rootLayout, portrait);

        RelativeLayout animContainerView = new RelativeLayout(this);
        if (portrait) {
            placeView(rootLayout, animContainerView, 720, 480, 0, 420);
        } else {
            placeView(rootLayout, animContainerView, 720, 480, 280, 130);
            animContainerView.setScaleX(0.8f);
            animContainerView.setScaleY(0.8f);
        }

        // container
        ImageView container = new ImageView(this);
        // A non-zero animation color tints the container, dotted path, blue path and timer dot;
        // the red path, head, hand and swap circle keep their own colors.
        container.setImageResource(R.drawable.introscreen_animation_match_making_container);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(container.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animContainerView, container, 650, 390.8, 30, 20);

        // dotted path
        final ImageView dottedPath = new ImageView(this);
        // Starts invisible; anim2 fades it in and out again.
        dottedPath.setAlpha(0f);
        dottedPath.setImageResource(R.drawable.introscreen_animation_path_blue_dotted);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(dottedPath.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animContainerView, dottedPath, 172.95, 389, 268.525, 20.9);

        // blue path
        final RelativeLayout bluePathContainer = new RelativeLayout(this);
        // Created with zero height; the reveal animation grows it upward from the bottom of the
        // path, while the image inside keeps its screen position because its top margin moves the
        // opposite way.
        placeViewAbsolute(animContainerView, bluePathContainer, 172.95, 0, 268.525, 20.9);
        final ImageView bluePath = new ImageView(this);
        // MATRIX scale type with the matrix set below draws the bitmap at the full 172.95 by 389
        // size whatever the container's current height, so shrinking the container crops the path
        // instead of squeezing it.
        bluePath.setScaleType(ImageView.ScaleType.MATRIX);
        bluePath.setImageResource(R.drawable.introscreen_animation_path_blue);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bluePath.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(bluePathContainer, bluePath, 172.95, 389, 0, 0);
        Bitmap bluePathBitmap = ((BitmapDrawable) bluePath.getDrawable()).getBitmap();
        int bluePathWidth = bluePathBitmap.getWidth();
        int bluePathHeight = bluePathBitmap.getHeight();
        int scaledBluePathWidth = (int) (172.95 * scale);
        final int scaledBluePathHeight = (int) (389 * scale);
        RectF bluePathOriginPort = new RectF(0, 0, bluePathWidth, bluePathHeight);
        RectF bluePathDestPort = new RectF(0, 0, scaledBluePathWidth, scaledBluePathHeight);
        Matrix matrix = bluePath.getImageMatrix();
        // CENTER fit maps the bitmap's pixel size onto the scaled rectangle while keeping its
        // aspect ratio.
        matrix.setRectToRect(bluePathOriginPort, bluePathDestPort, Matrix.ScaleToFit.CENTER);
        bluePath.setImageMatrix(matrix);

        // red path
        final RelativeLayout redPathContainer = new RelativeLayout(this);
        placeViewAbsolute(animContainerView, redPathContainer, 172.95, 0, 268.525, 20.9);
        final ImageView redPath = new ImageView(this);
        redPath.setScaleType(ImageView.ScaleType.MATRIX);
        redPath.setImageResource(R.drawable.introscreen_animation_path_red);
        placeViewAbsolute(redPathContainer, redPath, 172.95, 389, 0, 0);
        matrix = redPath.getImageMatrix();
        // Reuses the blue path's rectangles, so the red bitmap is mapped as if it had the blue
        // bitmap's pixel size.
        matrix.setRectToRect(bluePathOriginPort, bluePathDestPort, Matrix.ScaleToFit.CENTER);
        redPath.setImageMatrix(matrix);

        // head
        final ImageView head = new ImageView(this);
        // Starts invisible; anim5 pulses it over the first 2480 ms of each loop.
        head.setAlpha(0f);
        head.setImageResource(R.drawable.introscreen_animation_head);
        placeViewAbsolute(animContainerView, head, 81.15, 100, 60, 280);

        // timer dot
        final ImageView timerDot = new ImageView(this);
        // Same matrix approach as the paths, mapping the dot bitmap onto a 20 by 20 scaled square.
        timerDot.setScaleType(ImageView.ScaleType.MATRIX);
        timerDot.setImageResource(R.drawable.introscreen_animation_timer_dot);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timerDot.getDrawable(), adaption.getAnimationColor());
        }
        Bitmap timerDotBitmap = ((BitmapDrawable) timerDot.getDrawable()).getBitmap();
        int timerDotWidth = timerDotBitmap.getWidth();
        int timerDotHeight = timerDotBitmap.getHeight();
        int scaledTimerDotWidth = (int) (20 * scale);
        int scaledTimerDotHeight = (int) (20 * scale);
        RectF timerDotOriginPort = new RectF(0, 0, timerDotWidth, timerDotHeight);
        RectF timerDotDestPort = new RectF(0, 0, scaledTimerDotWidth, scaledTimerDotHeight);
        matrix = timerDot.getImageMatrix();
        matrix.setRectToRect(timerDotOriginPort, timerDotDestPort, Matrix.ScaleToFit.CENTER);
        timerDot.setImageMatrix(matrix);
        placeViewAbsolute(animContainerView, timerDot, 20, 20, 260.295, 398);

        // hand
        final RelativeLayout handContainer = new RelativeLayout(this);
        // Holds the swap circle and the hand so that one translation and one top margin move both
        // together.
        placeViewAbsolute(animContainerView, handContainer, 78, 100, 260, 390);
        final ImageView swapCircle = new ImageView(this);
        swapCircle.setAlpha(0f);
        swapCircle.setImageResource(R.drawable.introscreen_animation_swap_circle);
        placeViewAbsolute(handContainer, swapCircle, 30, 30, 2, 0);
        final ImageView hand = new ImageView(this);
        hand.setAlpha(0f);
        hand.setImageResource(R.drawable.introscreen_animation_hand);
        placeViewAbsolute(handContainer, hand, 78, 90, 0, 5);

        // The intro animation waits 1000 ms, so it starts after the layout has been shown, unless
        // the game has started by then.
        startTimedAnimation(1000, new CompleteListener() {

            @Override
            public void onComplete(String id) {
                if (gameStarted) {
                    return;
                }
                try {
                    // The animated value runs from 1 at the start to 0 at the end, and the update
                    // listener turns it into margins. With a scaled height of 389 px, a value of
                    // 0.25 gives a margin of 97 px, so the container starts 97 px below the path
                    // top and is 292 px tall, showing the lower three quarters.
                    ObjectAnimator anim0 = createKeyframeAnimator(bluePath, "alphaX",
                            Keyframe.ofFloat(0.0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim0.setDuration(1280);
                    anim0.setStartDelay(0);
                    anim0.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            try {
                                int newMargin = (int) (((float) animation.getAnimatedValue()) * scaledBluePathHeight);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bluePathContainer.getLayoutParams();
                                // Moving the container's top down by the margin while shortening
                                // it by the same amount keeps its bottom fixed at 20.9 units plus
                                // the full path height.
                                params.topMargin = (int) (20.9 * scale) + newMargin;
                                params.height = scaledBluePathHeight - newMargin;
                                bluePathContainer.setLayoutParams(params);
                                params = (RelativeLayout.LayoutParams) bluePath.getLayoutParams();
                                // A negative margin equal to the container's shift keeps the image
                                // in the same place on screen while the container crops it.
                                params.topMargin = -newMargin;
                                bluePath.setLayoutParams(params);
                                params = (RelativeLayout.LayoutParams) timerDot.getLayoutParams();
                                // The dot's vertical position tracks the top edge of the revealed
                                // part, so it climbs as the path grows.
                                params.topMargin = newMargin + (int) (10 * scale);
                                timerDot.setLayoutParams(params);
                            } catch (Exception e) {
                                logger.error("Exception in intro animation", e);
                            }
                        }
                    });

                    // Fades the fully revealed blue path out between 1720 and 2600 ms.
                    ObjectAnimator anim1 = createKeyframeAnimator(bluePathContainer, "alpha",
                            Keyframe.ofFloat(0.0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim1.setDuration(880);
                    anim1.setStartDelay(1720);

                    // Fades in until 1280 ms (0.744 of 1720), when the blue reveal finishes, then
                    // fades out by 1720 ms.
                    ObjectAnimator anim2 = createKeyframeAnimator(dottedPath, "alpha",
                            Keyframe.ofFloat(0.0f, 0f),
                            Keyframe.ofFloat(0.74418604f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim2.setDuration(1720);
                    anim2.setStartDelay(0);

                    ObjectAnimator anim5 = createKeyframeAnimator(head, "alpha",
                            Keyframe.ofFloat(0.0f, 0f),
                            Keyframe.ofFloat(0.2580645f, 1f),
                            Keyframe.ofFloat(0.516129f, 0.3f),
                            Keyframe.ofFloat(0.7580645f, 1f),
                            Keyframe.ofFloat(1.0f, 0f)
                    );
                    anim5.setDuration(2480);
                    anim5.setStartDelay(0);

                    // anim910 applies this same keyframe table to the hand container, so the hand
                    // follows the same horizontal track during the red reveal that the dot follows
                    // during the blue one.
                    ObjectAnimator anim34 = createKeyframeAnimator(timerDot, "translationX",
                            Keyframe.ofFloat(0.00f, (float) (10.77 * scale)),
                            Keyframe.ofFloat(0.05f, (float) (52.07 * scale)),
                            Keyframe.ofFloat(0.10f, (float) (92.76 * scale)),
                            Keyframe.ofFloat(0.15f, (float) (124.48 * scale)),
                            Keyframe.ofFloat(0.20f, (float) (149.62 * scale)),
                            Keyframe.ofFloat(0.25f, (float) (159.79 * scale)),
                            Keyframe.ofFloat(0.30f, (float) (169.36 * scale)),
                            Keyframe.ofFloat(0.35f, (float) (158.59 * scale)),
                            Keyframe.ofFloat(0.40f, (float) (128.28 * scale)),
                            Keyframe.ofFloat(0.45f, (float) (78.40 * scale)),
                            Keyframe.ofFloat(0.50f, (float) (41.89 * scale)),
                            Keyframe.ofFloat(0.55f, (float) (17.36 * scale)),
                            Keyframe.ofFloat(0.60f, (float) (4.19 * scale)),
                            Keyframe.ofFloat(0.65f, (float) (4.19 * scale)),
                            Keyframe.ofFloat(0.70f, (float) (22.74 * scale)),
                            Keyframe.ofFloat(0.75f, (float) (81.39 * scale)),
                            Keyframe.ofFloat(0.80f, (float) (129.27 * scale)),
                            Keyframe.ofFloat(0.85f, (float) (142.43 * scale)),
                            Keyframe.ofFloat(0.90f, (float) (138.84 * scale)),
                            Keyframe.ofFloat(0.95f, (float) (122.09 * scale)),
                            Keyframe.ofFloat(1.00f, (float) (99.34 * scale))
                    );
                    anim34.setDuration(1280);
                    anim34.setStartDelay(0);
                    // Fades the dot out over the same 1720 to 2600 ms window as the blue
                    // container.
                    ObjectAnimator anim44 = createKeyframeAnimator(timerDot, "alpha",
                            Keyframe.ofFloat(0.0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim44.setDuration(880);
                    anim44.setStartDelay(1720);

                    // Same reveal as anim0 but for the red path, starting at 3000 ms, with the
                    // hand container following the top edge instead of the dot.
                    ObjectAnimator anim12 = createKeyframeAnimator(redPath, "alphaX",
                            Keyframe.ofFloat(0.0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim12.setDuration(1280);
                    anim12.setStartDelay(3000);
                    anim12.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            try {
                                int newMargin = (int) (((float) animation.getAnimatedValue()) * scaledBluePathHeight);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) redPathContainer.getLayoutParams();
                                params.topMargin = (int) (20.9 * scale) + newMargin;
                                params.height = scaledBluePathHeight - newMargin;
                                redPathContainer.setLayoutParams(params);
                                params = (RelativeLayout.LayoutParams) redPath.getLayoutParams();
                                params.topMargin = -newMargin;
                                redPath.setLayoutParams(params);
                                params = (RelativeLayout.LayoutParams) handContainer.getLayoutParams();
                                params.topMargin = newMargin + (int) (2 * scale);
                                handContainer.setLayoutParams(params);
                            } catch (Exception e) {
                                logger.error("Exception in intro animation", e);
                            }
                        }
                    });

                    // Fades the red path out from 4680 to 5560 ms; this is the last animation to
                    // end, so each loop of the set lasts 5560 ms.
                    ObjectAnimator anim13 = createKeyframeAnimator(redPathContainer, "alpha",
                            Keyframe.ofFloat(0.0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    anim13.setDuration(880);
                    anim13.setStartDelay(4680);

                    // Fades the hand in from 1920 to 2320 ms, before the red reveal starts moving
                    // it.
                    ObjectAnimator anim6 = createKeyframeAnimator(hand, "alpha",
                            Keyframe.ofFloat(0.0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    anim6.setDuration(400);
                    anim6.setStartDelay(1920);

                    // Shows the swap circle from 2920 ms, fully visible between about 3320 and
                    // 4200 ms, and gone by 4600 ms.
                    ObjectAnimator anim7 = createKeyframeAnimator(swapCircle, "alpha",
                            Keyframe.ofFloat(0.0f, 0f),
                            Keyframe.ofFloat(0.23809524f, 1f),
                            Keyframe.ofFloat(0.7619048f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    anim7.setDuration(1680);
                    anim7.setStartDelay(2920);

                    ObjectAnimator anim910 = createKeyframeAnimator(handContainer, "translationX",
                            Keyframe.ofFloat(0.00f, (float) (10.77 * scale)),
                            Keyframe.ofFloat(0.05f, (float) (52.07 * scale)),
                            Keyframe.ofFloat(0.10f, (float) (92.76 * scale)),
                            Keyframe.ofFloat(0.15f, (float) (124.48 * scale)),
                            Keyframe.ofFloat(0.20f, (float) (149.62 * scale)),
                            Keyframe.ofFloat(0.25f, (float) (159.79 * scale)),
                            Keyframe.ofFloat(0.30f, (float) (169.36 * scale)),
                            Keyframe.ofFloat(0.35f, (float) (158.59 * scale)),
                            Keyframe.ofFloat(0.40f, (float) (128.28 * scale)),
                            Keyframe.ofFloat(0.45f, (float) (78.40 * scale)),
                            Keyframe.ofFloat(0.50f, (float) (41.89 * scale)),
                            Keyframe.ofFloat(0.55f, (float) (17.36 * scale)),
                            Keyframe.ofFloat(0.60f, (float) (4.19 * scale)),
                            Keyframe.ofFloat(0.65f, (float) (4.19 * scale)),
                            Keyframe.ofFloat(0.70f, (float) (22.74 * scale)),
                            Keyframe.ofFloat(0.75f, (float) (81.39 * scale)),
                            Keyframe.ofFloat(0.80f, (float) (129.27 * scale)),
                            Keyframe.ofFloat(0.85f, (float) (142.43 * scale)),
                            Keyframe.ofFloat(0.90f, (float) (138.84 * scale)),
                            Keyframe.ofFloat(0.95f, (float) (122.09 * scale)),
                            Keyframe.ofFloat(1.00f, (float) (99.34 * scale))
                    );
                    anim910.setDuration(1280);
                    anim910.setStartDelay(3000);

                    // Handler on the main looper, used to start the set again after the current
                    // run has ended.
                    final Handler mainHandler = new Handler(PathFinderGameActivity.this.getMainLooper());
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(anim0, anim1, anim2, anim5, anim34, anim12, anim13, anim44, anim6, anim7, anim910);
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                // Puts back every view the animations leave changed before the
                                // next loop: both containers collapsed to zero height and opaque
                                // again, the dot opaque, the hand hidden and the hand container
                                // returned to no translation and a 390-unit top margin.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bluePathContainer.getLayoutParams();
                                params.height = 0;
                                bluePathContainer.setLayoutParams(params);
                                bluePathContainer.setAlpha(1f);
                                timerDot.setAlpha(1f);
                                params = (RelativeLayout.LayoutParams) redPathContainer.getLayoutParams();
                                params.height = 0;
                                redPathContainer.setLayoutParams(params);
                                redPathContainer.setAlpha(1f);
                                hand.setAlpha(0f);
                                handContainer.setTranslationX(0);
                                params = (RelativeLayout.LayoutParams) handContainer.getLayoutParams();
                                params.topMargin = (int) (390 * scale);
                                handContainer.setLayoutParams(params);

                                // Posting the restart defers it until this end callback has
                                // returned instead of starting the set from inside its own
                                // listener; the restart is skipped once introAnimSet is null.
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (introAnimSet != null) {
                                            introAnimSet.start();
                                        }
                                    }
                                };

                                mainHandler.post(r);
                            } catch (Exception e) {
                                logger.error("Exception in restarting intro animation", e);
                            }
                        }
                    });

                    introAnimSet.start();
                } catch (Exception e) {
                    logger.error("Exception in intro animation", e);
                }
            }

        });

        addPlayButton(rootLayout, portrait, true);

        addDordezoLogo(rootLayout, portrait);
    }

    /**
     * Locks portrait, lays out the counter, instruction, finish line, image and cursor, then
     * either aborts when the image file is missing or cannot be decoded, or starts the ad display
     * and the path preview. Scale factors are recomputed for portrait because the intro may have
     * been laid out in landscape.
     */
    @Override
    protected void onGameStart() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        ScaleFactors factors = LayoutBuilder.getScaleFactors(this, true);
        scale = factors.scale;
        offsetX = factors.offsetX;
        offsetY = factors.offsetY;
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);
        applyBackground(rootLayout, false, true);

        // COUNTER
        counterBackground = new ImageView(this);
        if (adaption.getCounterBackgroundLandscapeResourceId() != 0) {
            counterBackground.setImageResource(adaption.getCounterBackgroundLandscapeResourceId());
        } else {
            counterBackground.setImageResource(R.drawable.game_counter_background_landscape);
        }
        placeView(rootLayout, counterBackground, 700, 40, 11, 26);
        counterBar = new ImageView(this);
        if (DordezoSDK.getDordezoApplication().nativeAdaption.getCounterColorResourceId() != 0) {
            counterBar.setBackgroundResource(DordezoSDK.getDordezoApplication().nativeAdaption.getCounterColorResourceId());
        } else {
            counterBar.setBackgroundResource(R.color.com_dordezo_counter_color);
        }
        placeView(rootLayout, counterBar, 690, 30, 16, 31);
        // Width after placeView's scaling; a count of 1000 on the countdown maps to this width.
        counterFullWidth = counterBar.getLayoutParams().width;
        counterText = new CounterTextView(this, fontName);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * scale));
        counterText.setGravity(Gravity.START);
        counterText.setGravity(Gravity.CENTER_VERTICAL);
        counterText.setTextColor(Color.WHITE);
        placeView(rootLayout, counterText, 40, 40, 30, 26);

        instructionText = new CounterTextView(this, fontName);
        instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (29 * scale));
        instructionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        instructionText.setTextColor(textColor);
        instructionText.setText(R.string.pathFinderGameText1);
        placeView(rootLayout, instructionText, 424, 76, 155, 98);

        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            placeView(rootLayout, createSkipButton(), 30, 30, 660, 31);
        }

        ImageView finishLineView = new ImageView(this);
        if (adaption.getPathfinderFinishLineResourceId() != 0) {
            finishLineView.setImageResource(adaption.getPathfinderFinishLineResourceId());
        } else {
            finishLineView.setImageResource(R.drawable.game_pathfinder_finishline);
        }
        // The finish line spans y 170 to 190, directly above the image's top edge at 190, which is
        // pathTop; moving the finger past it ends the round in recordTouch.
        placeView(rootLayout, finishLineView, 80, 20, 320, 170);

        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        // The image is expected in the storage directory under the hashed media URL with a .wag
        // extension.
        String path = DiskStorage.getStorageDir(this)
                + "/" + UrlHasher.hash(mediaUrl) + ".wag";
        // A missing file is reported at CRITICAL level and the game is aborted without showing the
        // ad.
        if (!DiskStorage.fileExists(path)) {
            logger.error("Pathfinder, media didn't exist on HD");
            RequestDispatcher.queueErrorLog(LogLevel.CRITICAL, "Pathfinder, media didn't exist on HD", "mediaUrl " + gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl(), gameSession.match.getGameResultDto().getId(), null);
            abortGame();
        } else {
            // Decoded to fit 600 by 900 scaled units, the same size as the image view placed
            // below.
            mediaBitmap = BitmapLoader.load(path, (int) (600 * scale), (int) (900 * scale));
            if (mediaBitmap == null) {
                logger.error("Pathfinder, couldn't decode Bitmap from HD");
                RequestDispatcher.queueErrorLog(LogLevel.CRITICAL, "Pathfinder, couldn't decode Bitmap from HD", "mediaUrl " + gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl(), gameSession.match.getGameResultDto().getId(), null);
                // An undecodable file is also reported as not displayable before the game aborts.
                onNotDisplayable();
                abortGame();
            } else {
                logger.debug("media size after loading is " + mediaBitmap.getWidth() + "x" + mediaBitmap.getHeight());

                mediaView = new ImageView(this);
                ((ImageView) mediaView).setImageBitmap(mediaBitmap);

                // Screen y of the image's top and bottom edges, matching its placement at 190 with
                // height 900 and including offsetY in scaled units; with scale 1.5 and offsetY 0
                // they are 285 and 1635.
                pathTop = (int) (offsetY * scale + 190 * scale);
                pathBottom = (int) (offsetY * scale + 1090 * scale);
                placeView(rootLayout, mediaView, 600, 900, 60, 190);

                cursorView = new ImageView(this);
                if (adaption.getPathfinderCursorResourceId() != 0) {
                    cursorView.setImageResource(adaption.getPathfinderCursorResourceId());
                } else {
                    cursorView.setImageResource(R.drawable.game_pathfinder_cursor);
                }
                // The cursor starts below the image (top 1135, past its bottom edge at 1090), so a
                // trace begins under the route and runs upward toward the finish line.
                placeView(rootLayout, cursorView, 100, 100, 310, 1135);
                touchListener = new View.OnTouchListener() {

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (!dragging) {
                                        logger.debug("started drag");
                                        touchX = (int) event.getRawX();
                                        touchY = (int) event.getRawY();
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
                                        // Centers the cursor on the finger by subtracting half its
                                        // size from the raw screen coordinates.
                                        params.leftMargin = touchX - params.width / 2;
                                        params.topMargin = touchY - params.height / 2;
                                        cursorView.setLayoutParams(params);
                                        // May end the round at once if the touch lands above the
                                        // image.
                                        recordTouch(touchX, touchY);
                                        dragging = true;
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    logger.debug("released");
                                    // Lifting the finger only ends the drag; touches already
                                    // recorded stay in hitPoints.
                                    dragging = false;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Moves are recorded whether or not dragging is set.
                                    touchX = (int) event.getRawX();
                                    touchY = (int) event.getRawY();
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
                                    params.leftMargin = touchX - params.width / 2;
                                    params.topMargin = touchY - params.height / 2;
                                    cursorView.setLayoutParams(params);
                                    recordTouch(touchX, touchY);

                                    break;

                                default:
                                    break;
                            }
                            // Returning true keeps the rest of the gesture coming to this
                            // listener; after an exception the error is logged and false is
                            // returned.
                            return true;
                        } catch (Exception e) {
                            logger.error("error within moving of the ball!", e);
                            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within moving of the ball!", "", e, gameSession.match.getGameResultDto().getId(), null);
                        }
                        return false;
                    }

                };
                // Marks the ad display as started before the preview begins.
                onAdDisplayStarted();
                preparePath();
            }
        }
    }

    /**
     * Creates the per-round lists, converts each PathLayout point from ratios of the image size to
     * pixels inside the image, and starts the preview. It must run after mediaView has been
     * placed, since both sizes come from its layout params.
     */
    private void preparePath() {
        hitPoints = new LinkedList<>();
        pathPoints = new LinkedList<>();
        pathPointVisited = new LinkedList<>();
        pathContainerHeight = mediaView.getLayoutParams().height;
        int pathContainerWidth = mediaView.getLayoutParams().width;

        // Integer division happens before widening to double: a 900 px image gives 18, and any
        // height under 50 px gives 0.
        hitDistanceThreshold = (pathContainerHeight / (50));

        logger.debug("pathContainerHeight " + pathContainerHeight);
        logger.debug("pathContainerWidth " + pathContainerWidth);

        PathLayout pathLayout = new PathLayout();
        for (int i = 0; i < pathLayout.getPoints().size(); i++) {
            // Example: xRatio 0.5 on a 600 px wide image gives x 300; coordinates are relative to
            // the image's top-left, like those stored in hitPoints.
            int x = (int) (pathLayout.getPoints().get(i).xRatio * pathContainerWidth);
            int y = (int) (pathLayout.getPoints().get(i).yRatio * pathContainerHeight);
            pathPoints.add(new Point(x, y));
            pathPointVisited.add(false);
        }
        pathHitIndices = pathLayout.getHitIndices();
        circleViews = new LinkedList<>();
        startPathAnimation();
    }


    /**
     * Steps an integer linearly from pathIndex to the last point index over 5000 ms less the time
     * already played, drawing a circle the first time each hit index is reached. After a pause it
     * restarts from the stored index and time.
     */
    private void startPathAnimation() {
        pathAnimator = ValueAnimator.ofInt(pathIndex, pathPoints.size() - 1);
        pathAnimator.setDuration(5000 - pathElapsed);
        pathAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                logger.debug("pathAnimator finished");
                // Runs only when the preview completes, since onGamePaused removes listeners
                // before cancelling; it clears the stored time and hands over to the wait.
                pathAnimator = null;
                pathElapsed = -1;
                startWaitingAnimation();
            }
        });
        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Reverses the index so the preview runs from the last route point back to the
                // first; with 40 points a value of 0 maps to index 39 and 39 maps to 0.
                int index = pathPoints.size() - 1 - (int) animation.getAnimatedValue();
                logger.verbose("index " + index);
                // Several frames can yield the same index; the visited flag keeps it to one circle
                // per hit index.
                if (!pathPointVisited.get(index) && pathHitIndices.contains(index)) {
                    int diameter = (int) (62 * scale);
                    View circle = new View(PathFinderGameActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, diameter);
                    int x = pathPoints.get(index).x;
                    int y = pathPoints.get(index).y;
                    // Centers the 62-unit circle on the point: horizontally the image's left of 60
                    // plus offsetX minus the 31-unit radius, vertically pathTop minus the radius.
                    params.setMargins(x + (int) ((offsetX + 60 - 31) * scale), y + pathTop - (int) (31 * scale), 0, 0);
                    logger.verbose("added view at " + params.leftMargin + " " + params.topMargin);

                    if (adaption.getPathfinderCircleResourceId() != 0) {
                        circle.setBackgroundResource(adaption.getPathfinderCircleResourceId());
                    } else {
                        circle.setBackgroundResource(R.drawable.game_pathfinder_circle);
                    }
                    circle.setLayoutParams(params);
                    rootLayout.addView(circle);
                    // Kept so that startPlayPhase can hide the circles.
                    circleViews.add(circle);
                    pathPointVisited.set(index, true);
                }
            }
        });
        pathAnimator.setInterpolator(new LinearInterpolator());
        pathAnimator.start();
    }

    /**
     * Waits between the preview and play for 1000 ms less any time already waited before a pause,
     * then starts the play phase.
     */
    private void startWaitingAnimation() {
        waitingAnimator = startTimedAnimation(1000 - waitingElapsed, new CompleteListener() {
            @Override
            public void onComplete(String id) {
                logger.debug("waitingAnimation finished");
                waitingAnimator = null;
                startPlayPhase();
            }
        });
    }

    /**
     * Enables touch input, hides the preview circles so the route is traced without them, switches
     * the instruction text and starts the countdown.
     */
    private void startPlayPhase() {
        rootLayout.setOnTouchListener(touchListener);
        for (int i = 0; i < circleViews.size(); i++) {
            circleViews.get(i).setVisibility(View.GONE);
            pathPointVisited.set(i, false);
        }
        instructionText.setText(R.string.pathFinderGameText2);

        startCounterAnimation();
    }

    /**
     * Counts an integer from counterRemaining down to 0 linearly over 16 seconds, or over what is
     * left of them after a pause.
     */
    private void startCounterAnimation() {
        counterAnimator = ValueAnimator.ofInt(counterRemaining, 0);
        if (counterElapsed != -1) {
            counterAnimator.setDuration(16000 - counterElapsed);
        } else {
            counterAnimator.setDuration(16000);
        }
        counterAnimator.setInterpolator(new LinearInterpolator());

        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int remaining = (int) animation.getAnimatedValue();
                // The label is updated only on values divisible by 5 and shows remaining / 66 + 1,
                // so 1000 shows 16, 660 shows 11 and 0 shows 1.
                if (remaining % 5 == 0) {
                    counterText.setText("" + (remaining / 66 + 1));
                }
                // Bar width is proportional to the count: with a 690 px full width, 500 remaining
                // gives 345 px.
                int newWidth = (int) (((double) remaining) * (((double) counterFullWidth) / 1000));
                ViewGroup.LayoutParams params = counterBar.getLayoutParams();
                params.width = newWidth;
                counterBar.setLayoutParams(params);
                counterBackground.invalidate();
            }
        });
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // When time runs out before any evaluation, the result appears 500 ms later;
                // onGameEvaluation's finished flag also keeps a second call from running its body.
                if (!finished) {
                    counterAnimator = null;
                    startTimedAnimation(500, new CompleteListener() {
                        @Override
                        public void onComplete(String id) {
                            displayGameEvaluation();
                        }
                    });
                }
            }
        });
        counterAnimator.start();
    }

    /**
     * Classifies a raw touch by its screen y: above the image it ends the round at once, inside
     * the image it is stored in image coordinates, below the image it is dropped.
     */
    private void recordTouch(int currentTouchX, int currentTouchY) {
        logger.debug("x: " + currentTouchX + "; y: " + currentTouchY);
        if (currentTouchY < pathTop) {
            // Listeners are removed first because cancel would otherwise run the end listener
            // while finished is still false and schedule a second evaluation.
            if (counterAnimator != null && counterAnimator.isRunning()) {
                counterAnimator.removeAllListeners();
                counterAnimator.cancel();
            }
            displayGameEvaluation();
        } else if (currentTouchY >= pathTop && currentTouchY <= pathBottom) {
            // Shifts into image coordinates using the same left edge as the circles; x 400 with
            // offsetX 0 and scale 1 gives 340.
            int newX = (int) (currentTouchX - (offsetX + 60) * scale);
            int newY = currentTouchY - pathTop;
            hitPoints.add(new Point(newX, newY));
        }
    }

    /**
     * Densifies the trace before scoring by repeatedly splitting the widest gap between
     * consecutive touches at its midpoint, until no gap exceeds hitDistanceThreshold or more than
     * 500 splits have been made. Fast strokes, whose touches arrive far apart, and jumps between
     * separate strokes both become points along the straight line between their ends.
     */
    private void interpolatePoints() {
        long ms = System.currentTimeMillis();
        logger.debug("hitElements count :" + hitPoints.size());

        // interpolate
        LinkedList<Double> distances = new LinkedList<>();
        // distances[i] holds the gap between points i and i + 1; an empty or single-point list has
        // no gaps, so the loop below stops at once with max 0.
        for (int i = 0; i < (hitPoints.size() - 1); i++) {
            distances.add(i, distance(hitPoints.get(i), hitPoints.get(i + 1)));
        }
        int loops = 0;
        while (true) {
            int pos = 0;
            double max = 0;
            for (int i = 0; i < distances.size(); i++) {
                // Strict comparison keeps the first of several equal gaps.
                if (distances.get(i) > max) {
                    max = distances.get(i);
                    pos = i;
                }
            }
            if (max <= hitDistanceThreshold || loops > 500) {
                break;
            } else {
                // Integer midpoint; (10,100) and (30,140) give (20,120), splitting a gap of about
                // 44.7 into two of about 22.4.
                int intX = (hitPoints.get(pos + 1).x + hitPoints.get(pos).x) / 2;
                int intY = (hitPoints.get(pos + 1).y + hitPoints.get(pos).y) / 2;
                Point intPoint = new Point(intX, intY);
                hitPoints.add(pos + 1, intPoint);
                double newDistance1 = distance(hitPoints.get(pos), hitPoints.get(pos + 1));
                distances.set(pos, newDistance1);
                // Both halves are given the length measured for the first half, keeping distances
                // aligned one entry per gap after the insertion.
                distances.add(pos + 1, newDistance1);
            }
            loops++;
        }
        logger.debug("hitElements count after interpolation :" + hitPoints.size());
        logger.debug("took : " + (System.currentTimeMillis() - ms));
        // Scores the list as it stands after interpolation.
        computeScore();
    }

    /**
     * Euclidean distance in pixels, with the squared terms computed in int before the square root.
     */
    private double distance(Point p0, Point p1) {
        return Math.sqrt((p0.x - p1.x) * (p0.x - p1.x) + (p0.y - p1.y) * (p0.y - p1.y));
    }

    /**
     * The score is the share of touches near the route, scaled down by how much of the image's
     * height the touches span.
     */
    private void computeScore() {
        List<Point> correctPoints = new LinkedList<>();
        List<Point> faultyPoints = new LinkedList<>();
        // Zero or one touch scores 0, which also keeps the division below from having a zero
        // denominator.
        if (hitPoints.size() <= 1) {
            score = 0;
        } else {
            int min = Integer.MAX_VALUE;
            int max = 0;
            // a touched point is correct when it lies close to any point of the path
            for (int i = 0; i < hitPoints.size(); i++) {
                for (int j = 0; j < pathPoints.size(); j++) {
                    // With an 18 px threshold, a touch up to 72 px from any route point is
                    // correct.
                    if (distance(pathPoints.get(j), hitPoints.get(i)) <= hitDistanceThreshold * 4) {
                        if (!correctPoints.contains(hitPoints.get(i))) {
                            correctPoints.add(hitPoints.get(i));
                        }
                    }
                }
                if (!correctPoints.contains(hitPoints.get(i))) {
                    faultyPoints.add(hitPoints.get(i));
                }
                // Tracks the highest and lowest y among all touches, interpolated ones included.
                max = (max < hitPoints.get(i).y) ? hitPoints.get(i).y : max;
                min = (hitPoints.get(i).y < min) ? hitPoints.get(i).y : min;
            }

            logger.debug("correct " + correctPoints.size());
            logger.debug("faulty " + faultyPoints.size());
            logger.debug("min " + min);
            logger.debug("max " + max);
            logger.debug("points height " + (max - min));
            logger.debug("pathContainerHeight height " + pathContainerHeight);
            // Vertical coverage capped at 1: touches spanning 450 px of a 900 px image give 0.5.
            double ratioFactor = (max - min) / (double) pathContainerHeight;
            if (ratioFactor > 1) {
                ratioFactor = 1;
            }
            logger.debug("ratiofactor " + ratioFactor);


            // Coverage 0.5 with 80 correct of 100 touches gives 0.5 * 100 * 0.8 = 40; the cast
            // truncates any fraction.
            score = (int) (ratioFactor * 100 * (double) correctPoints.size() / (double) (correctPoints.size() + faultyPoints.size()));
        }
    }

    /**
     * Runs once per round: ends the ad display, covers the screen with an overlay, scores the
     * trace, shows a won or lost message with how the score ranks, and moves to the debrief after
     * 2000 ms.
     */
    @Override
    protected void onGameEvaluation() {
        if (!finished) {

            finished = true;
            onAdDisplayFinished();

            RelativeLayout overlay = new RelativeLayout(this);
            overlay.setBackgroundResource(R.color.com_dordezo_black_overlay);
            // The empty click listener makes the overlay take clicks, so views underneath no
            // longer receive them.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Sized and shifted by the layout offsets so it also covers the margins outside the
            // 720 by 1280 area.
            placeView(rootLayout, overlay, (720 + 2 * offsetX), (1280 + 2 * offsetY), (0 - offsetX), (0 - offsetY));

            interpolatePoints();

            Double[] distribution = gameSession.match.getGameAnswerDistribution();
            logger.debug("distribution length " + distribution.length);

            boolean won = true;
            // A score of 50 or more counts as won.
            if (score < 50) {
                won = false;
            }

            double share = 0;
            int percent;
            // score / 10 is integer division before the rounding, so 47 gives decile 4 and 100
            // gives 10.
            int decile = Math.round(score / 10);
            // Sums the distribution entries from the player's decile up to index 10, so the array
            // must have at least 11 entries.
            for (int i = 10; i >= decile; i--) {
                share += distribution[i];
            }
            // Turned into a whole percentage with a floor of 1: a sum of 0.352 gives 35 and 0.003
            // gives 1.
            percent = (int) Math.round(100 * share);
            if (percent < 1) {
                percent = 1;
            }
            String resultText = String.format(getResources().getString(R.string.pathFinderResultText), score, percent);
            addEvaluationMessage(overlay, won, resultText, true);

            startTimedAnimation(2000, new CompleteListener() {
                @Override
                public void onComplete(String id) {
                    displayDebrief();
                }
            });
        }
    }


    /**
     * Reports the result, then shows either a premium end card (a full-screen logo image on black)
     * or the standard one (the game image above a footer with an action button and logo); touch
     * handling is attached only when banner events exist.
     */
    @Override
    protected void onDebrief() {
        setContentView(R.layout.com_dordezo_empty_layout);

        GameResultDto r = gameSession.match.getGameResultDto();
        // Marks the match as played, storing the score as the answer percentage and as a fraction,
        // so 73 becomes 0.73.
        r.setCanceled(false);
        PercentageGameAnswerDto dto = new PercentageGameAnswerDto();
        dto.setPercentage(score);
        logger.debug("set percentage to " + score);
        r.setGameAnswerDto(dto);
        r.setScore((double) score / 100d);
        sendEvaluateRequest(r);

        rootLayout = findViewById(R.id.dordezo_background);

        // Shadows the field; this listener comes from createTouchListener and stays null when
        // there are no banner events.
        View.OnTouchListener touchListener = null;
        if (bannerEvents != null && !bannerEvents.isEmpty()) {
            touchListener = createTouchListener(true);
        }

        if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().isPremiumEndcard()) {
            rootLayout.setBackgroundResource(R.color.com_dordezo_black);

            String url = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
            // Overwrites mediaBitmap with the logo, loaded from storage under the hashed logo URL
            // at full-screen size.
            mediaBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this)
                            + "/" + UrlHasher.hash(url) + ".wag",
                    (int) (720 * scale),
                    (int) (1280 * scale));
            View v = new ImageView(this);
            ((ImageView) v).setImageBitmap(mediaBitmap);
            placeView(rootLayout, v, 720, 1280, 0, 0);

            if (touchListener != null) {
                rootLayout.setOnTouchListener(touchListener);
            }
        } else {
            applyBackground(rootLayout, false, true);

            mediaView = new ImageView(this);
            ((ImageView) mediaView).setImageBitmap(mediaBitmap);
            // Placed at 147, so its 900-unit height ends at 1047, where the footer begins.
            placeView(rootLayout, mediaView, 600, 900, 60, 147);

            RelativeLayout endcardFooter = new RelativeLayout(this);
            if (adaption.getEndcardFooterColorResourceId() != 0) {
                endcardFooter.setBackgroundResource(adaption.getEndcardFooterColorResourceId());
            } else {
                endcardFooter.setBackgroundResource(R.color.com_dordezo_white);
            }
            // The footer reaches past both sides by offsetX and past the bottom edge by offsetY.
            placeView(rootLayout, endcardFooter, (720 + 2 * offsetX), (233 + offsetY), (0 - offsetX), 1047);

            ButtonTextView downloadButton = new ButtonTextView(this, fontName);
            downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (50 * scale));
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_play_font_color));
            downloadButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            // The button reads download for an app-download screen and more for any other screen,
            // then is uppercased.
            if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen() == AfterGameScreen.APP_DOWNLOAD) {
                downloadButton.setText(R.string.download);
            } else {
                downloadButton.setText(R.string.more);
            }
            downloadButton.setText(downloadButton.getText().toString().toUpperCase());
            downloadButton.setPadding(0, 0, 0, 0);

            if (adaption.getIntroPlayButtonPortraitResourceId() != 0) {
                downloadButton.setBackgroundResource(adaption.getIntroPlayButtonPortraitResourceId());
            } else {
                downloadButton.setBackgroundResource(R.drawable.introscreen_button_play_portrait_default);
            }
            addPressEffect(downloadButton);
            // With game info present, addDebriefInfo places the button; otherwise it sits inside
            // the footer just below the image.
            if (gameSession.match.getGameDto().getGameInfoDto() != null) {
                addDebriefInfo(downloadButton, true);
            } else {
                placeView(rootLayout, downloadButton, 546, 127, 87, 1075);
            }

            ImageView dordezoButton = new ImageView(this);
            if (adaption.isDordezoLogoWhite()) {
                dordezoButton.setImageResource(R.drawable.introscreen_image_dordezo_logo_light);
            } else {
                dordezoButton.setImageResource(R.drawable.introscreen_image_dordezo_logo);
            }
            placeView(rootLayout, dordezoButton, 165, 22, 277.5, 1238);

            // The image and the button share the same banner touch listener.
            if (touchListener != null) {
                mediaView.setOnTouchListener(touchListener);
                downloadButton.setOnTouchListener(touchListener);
            }

        }
        addDebriefSkipButton(false, false);
    }

    /**
     * Stops whichever of the three animators is running and stores its played time and value so
     * onGameResumed can continue it; listeners are removed before cancel so the end listeners,
     * which would start the next phase, do not run.
     */
    @Override
    protected void onGamePaused() {
        if (counterAnimator != null && counterAnimator.isRunning()) {
            if (counterElapsed != -1) {
                // getCurrentPlayTime counts only from the last start, so earlier runs are added
                // on: pausing after 6000 ms and again after 4000 more gives 10000.
                counterElapsed += counterAnimator.getCurrentPlayTime();
            } else {
                counterElapsed = counterAnimator.getCurrentPlayTime();
            }
            // The countdown resumes from this value; pausing at 6000 of 16000 ms leaves about 625.
            counterRemaining = (int) counterAnimator.getAnimatedValue();
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            logger.debug("counterAnimation was running, stopping it");
        }

        if (waitingAnimator != null && waitingAnimator.isRunning()) {
            if (waitingElapsed != -1) {
                waitingElapsed += waitingAnimator.getCurrentPlayTime();
            } else {
                waitingElapsed = waitingAnimator.getCurrentPlayTime();
            }

            waitingAnimator.removeAllListeners();
            waitingAnimator.cancel();
            waitingAnimator = null;
            logger.debug("waitingAnimation was running, stopping it");
        }

        if (pathAnimator != null && pathAnimator.isRunning()) {
            if (pathElapsed != -1) {
                pathElapsed += pathAnimator.getCurrentPlayTime();
            } else {
                pathElapsed = pathAnimator.getCurrentPlayTime();
            }
            // The preview resumes from this index with the remaining time.
            pathIndex = (int) pathAnimator.getAnimatedValue();
            pathAnimator.removeAllListeners();
            pathAnimator.cancel();
            pathAnimator = null;
            logger.debug("pathAnimator was running, stopping it");
        }
    }

    /**
     * Restarts the animators that onGamePaused stopped, each from its stored value and with its
     * remaining time.
     */
    @Override
    protected void onGameResumed() {
        // counterRemaining goes back to 1000 only after startCounterAnimation has used it as the
        // start value, while counterElapsed keeps the total played time for the next pause.
        if (counterRemaining != 1000 && counterElapsed != -1) {
            logger.debug("resuming counterAnimation");
            startCounterAnimation();
            counterRemaining = 1000;
        }

        // waitingElapsed is cleared only after startWaitingAnimation has read it for the duration.
        if (waitingElapsed != -1) {
            logger.debug("resuming waitingAnimation");
            startWaitingAnimation();
            waitingElapsed = -1;
        }

        // pathElapsed stays set until the preview ends, when its end listener clears it.
        if (pathElapsed != -1) {
            logger.debug("resuming pathAnimation");
            startPathAnimation();
        }
    }
}
