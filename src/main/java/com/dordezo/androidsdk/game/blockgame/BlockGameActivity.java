/*
 * Runs a tile memory game inside an Android activity. The intro screen loops a keyframed demo
 * until the game starts. The landscape board then lights a path of nine tiles over a loaded image,
 * waits one second, hides the path, and lets the player trace it by touch against a ten-second
 * counter. The phases chain through animator end callbacks. Pause and resume keep each running
 * phase's elapsed time and current value in fields, where -1 means nothing is saved. Evaluation
 * turns the fault count into a message and a percentage from the match's answer distribution, and
 * the debrief sends a score of (10 − faults) / 10, floored at 0.
 */
package com.dordezo.androidsdk.game.blockgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.CounterTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.androidsdk.game.AbstractGameActivity;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.wap.dto.sdk.entities.BlockGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Inherits scale, offsetX, offsetY, rootLayout, adaption, gameSession, gameStarted and
 * introAnimSet, and overrides the phase hooks for the intro, game start, evaluation, debrief,
 * pause and resume.
 */
public class BlockGameActivity extends AbstractGameActivity {

    private static final Logger logger = new Logger(BlockGameActivity.class.getSimpleName());
    /**
     * Shown on the debrief screen; loaded in onDebrief.
     */
    private Bitmap logoBitmap;
    /**
     * Image behind the tiles, loaded in onGameStart and recycled in onDebrief when the board is
     * replaced.
     */
    private Bitmap mediaBitmap;
    /**
     * Indexes into tiles in display order: one tile per board row plus a second tile in one random
     * row, nine distinct entries in all.
     */
    private LinkedList<Integer> pattern;
    /**
     * Each phase animator is non-null only while its phase runs. onGamePaused reads its play time,
     * cancels it and sets it to null.
     */
    private ValueAnimator displayAnimator;
    private ValueAnimator waitingAnimator;
    private ValueAnimator counterAnimator;
    /**
     * Holds every tile view. Its touch listener is installed only when the counter phase starts.
     */
    private RelativeLayout tilesLayout;
    /**
     * Holds 36 tiles, filled row by row. Rows alternate 4 and 5 tiles, so each pair of rows spans
     * 9 indices: row 0 is 0..3, row 1 is 4..8 and row 2 is 9..12.
     */
    private LinkedList<BlockTile> tiles;
    private ImageView counterFill;
    private ImageView counterBackground;
    private CounterTextView counterText;
    /**
     * Full pixel height of the counter fill. The fill shrinks in proportion to counterValue /
     * 1000.
     */
    private int counterHeight;
    /**
     * Guard flags that let onDebrief and onGameEvaluation run their bodies only once.
     */
    private boolean resultSubmitted;
    private boolean debriefShown;
    /**
     * Set by evaluateTiles. A nonzero faultyCount also makes any later evaluateTiles call return
     * at once.
     */
    private int correctCount;
    private int faultyCount;
    /**
     * The counter runs from 1000 to 0 over 10000 ms, 100 units per second. This field holds the
     * value saved at a pause and is set back to 1000 once a resumed counter has read it.
     */
    private int counterValue = 1000;
    /**
     * Counter play time in ms summed over pauses, or -1 when the counter has not been paused.
     */
    private long counterElapsed = -1;
    /**
     * Pattern index where a resumed display phase continues.
     */
    private int displayValue = 0;
    /**
     * Display time in ms used before a pause, start delay included, or -1 when no display phase is
     * paused.
     */
    private long displayElapsed = -1;
    /**
     * Wait time in ms used before pauses, or -1. It is cleared only when the wait completes.
     */
    private long waitingElapsed = -1;

    /**
     * Builds the intro screen for the given orientation: title, skip button, a demo animation,
     * then the play button and logo. Translation keyframes below multiply by scale themselves,
     * because ObjectAnimator writes those values to the view directly.
     */
    @Override
    protected void onIntroLayout(boolean portrait) {

        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);
        // Scale and offsets are stored in the inherited fields before anything is placed, and the
        // keyframe closures below read scale.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        applyBackground(rootLayout, true, portrait);

        //title
        FontTextView textView = new FontTextView(this, fontName);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 100));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(textColor);
        textView.setText(R.string.blockGameTitle);
        // Both orientations use a single-line title; only the box size and position differ.
        if (portrait) {
            textView.setLines(1);
            placeView(rootLayout,textView,640,240,40,150);
        } else {
            textView.setLines(1);
            placeView(rootLayout,textView,1100,120,90,30);
        }

        addSkipButton(rootLayout,portrait);

        final RelativeLayout animationLayout = new RelativeLayout(this);
        // In landscape the demo container is shrunk to 80% around its centre, the default pivot.
        if ( portrait ) {
            placeView(rootLayout,animationLayout,720,480,0,450);
        } else {
            animationLayout.setScaleX(0.8f);
            animationLayout.setScaleY(0.8f);
            placeView(rootLayout,animationLayout,720,480,280,120);
        }

        // make new container for match making centered on timeline
        final RelativeLayout matchLayout = new RelativeLayout(this);
        // Starts transparent and fades in during the first 1280 ms of the loop. The end listener
        // never resets it, so it stays visible on later loops.
        matchLayout.setAlpha( 0 );
        placeViewAbsolute(animationLayout, matchLayout, 650, 390.5, 30, 0);

        ImageView matchContainerView = new ImageView(this);
        matchContainerView.setImageResource(R.drawable.introscreen_animation_match_making_container);
        // An animation colour of 0 leaves the drawable's own colours. Every tinted view below
        // repeats the same test; the red blocks, head and hand are never tinted.
        if ( adaption.getAnimationColor() != 0) {
            Drawable matchContainerViewDrawable = matchContainerView.getDrawable();
            DrawableCompat.setTint(matchContainerViewDrawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, matchContainerView, 650, 390.5,0,0);

        // animated blue blocks
        final ImageView blueBlockView1 = new ImageView(this);
        blueBlockView1.setAlpha( 0 );
        blueBlockView1.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView1Drawable = blueBlockView1.getDrawable();
            DrawableCompat.setTint(blueBlockView1Drawable, adaption.getAnimationColor());
        }
        // The seven blue blocks sit on a staggered grid. The red blocks from redBlockView1 on use
        // nearly the same positions, so they cover the blue ones as they fade in.
        placeViewAbsolute(matchLayout, blueBlockView1, 130, 110.1,-32,100);

        final ImageView blueBlockView2 = new ImageView(this);
        blueBlockView2.setAlpha( 0 );
        blueBlockView2.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView2Drawable = blueBlockView2.getDrawable();
            DrawableCompat.setTint(blueBlockView2Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView2, 130, 110.1,63,154.55);

        final ImageView blueBlockView3 = new ImageView(this);
        blueBlockView3.setAlpha( 0 );
        blueBlockView3.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView3Drawable = blueBlockView3.getDrawable();
            DrawableCompat.setTint(blueBlockView3Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView3, 130, 110.1,158,100);

        final ImageView blueBlockView4 = new ImageView(this);
        blueBlockView4.setAlpha( 0 );
        blueBlockView4.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView4Drawable = blueBlockView4.getDrawable();
            DrawableCompat.setTint(blueBlockView4Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView4, 130, 110.1,253,154.55);

        final ImageView blueBlockView5 = new ImageView(this);
        blueBlockView5.setAlpha( 0 );
        blueBlockView5.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView5Drawable = blueBlockView5.getDrawable();
            DrawableCompat.setTint(blueBlockView5Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView5, 130, 110.1,253,261.65);

        final ImageView blueBlockView6 = new ImageView(this);
        blueBlockView6.setAlpha( 0 );
        blueBlockView6.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView6Drawable = blueBlockView6.getDrawable();
            DrawableCompat.setTint(blueBlockView6Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView6, 130, 110.1,348.5,208.5);

        final ImageView blueBlockView7 = new ImageView(this);
        blueBlockView7.setAlpha( 0 );
        blueBlockView7.setImageResource(R.drawable.introscreen_animation_block_element_blue);
        if ( adaption.getAnimationColor() != 0) {
            Drawable blueBlockView7Drawable = blueBlockView7.getDrawable();
            DrawableCompat.setTint(blueBlockView7Drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(matchLayout, blueBlockView7, 130, 110.1,444,154.55);

        // animated red blocks
        final ImageView redBlockView1 = new ImageView(this);
        redBlockView1.setAlpha( 0 );
        redBlockView1.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView1, 130, 110.1,-32,100);

        final ImageView redBlockView2 = new ImageView(this);
        redBlockView2.setAlpha( 0 );
        redBlockView2.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView2, 130, 110.1,61,153.55);

        final ImageView redBlockView3 = new ImageView(this);
        redBlockView3.setAlpha( 0 );
        redBlockView3.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView3, 130, 110.1,154,100);

        final ImageView redBlockView4 = new ImageView(this);
        redBlockView4.setAlpha( 0 );
        redBlockView4.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView4, 130, 110.1,247,153.55);

        final ImageView redBlockView5 = new ImageView(this);
        redBlockView5.setAlpha( 0 );
        redBlockView5.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView5, 130, 110.1,247,259.65);

        final ImageView redBlockView6 = new ImageView(this);
        redBlockView6.setAlpha( 0 );
        redBlockView6.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView6, 130, 110.1,340.5,207.5);

        final ImageView redBlockView7 = new ImageView(this);
        redBlockView7.setAlpha( 0 );
        redBlockView7.setImageResource(R.drawable.introscreen_animation_block_element_red);
        placeViewAbsolute(matchLayout, redBlockView7, 130, 110.1,434,153.55);

        // head
        final ImageView head = new ImageView(this);
        head.setAlpha( 0 );
        head.setImageResource(R.drawable.introscreen_animation_head);
        // Stays transparent until its alpha keyframes fade it in and out in the first 2480 ms of
        // each loop.
        placeViewAbsolute(matchLayout, head, 81.15, 100,40,280);

        // icon timeline (with picture of dots)
        final ImageView animationTimelineDotted = new ImageView(this);
        animationTimelineDotted.setImageResource(R.drawable.introscreen_animation_timeline_dotted);
        if ( adaption.getAnimationColor() != 0) {
            Drawable animationTimelineDottedDrawable = animationTimelineDotted.getDrawable();
            DrawableCompat.setTint(animationTimelineDottedDrawable, adaption.getAnimationColor());
        }
        // The dotted and solid timelines share one position, so the dotted one shows through
        // wherever the solid one has shrunk away.
        placeViewAbsolute(animationLayout,animationTimelineDotted,650,4,30,420);

        final ImageView timelineView = new ImageView(this);
        // Pivot 0 makes the scaleX animation shrink the line toward its left end.
        timelineView.setPivotX(0);
        timelineView.setImageResource(R.drawable.introscreen_animation_timeline);
        if ( adaption.getAnimationColor() != 0) {
            Drawable timelineViewDrawable = timelineView.getDrawable();
            DrawableCompat.setTint(timelineViewDrawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout,timelineView,650,4,30,420);

        // make new container for timer centered on start position
        final RelativeLayout timerLayout = new RelativeLayout(this);
        // Centres the 40-unit timer box on the timeline's right end: 30 + 650 = 680, minus half of
        // 40, gives 660.
        placeViewAbsolute(animationLayout, timerLayout, 40, 40, 660, 420-17);

        // timer dot
        final ImageView timerDotView = new ImageView(this);
        timerDotView.setImageResource(R.drawable.introscreen_animation_timer_dot);
        if ( adaption.getAnimationColor() != 0) {
            Drawable timerDotViewDrawable = timerDotView.getDrawable();
            DrawableCompat.setTint(timerDotViewDrawable, adaption.getAnimationColor());
        }
        // A 10 × 10 dot at 15, 15 sits in the middle of the 40 × 40 timer box.
        placeViewAbsolute(timerLayout,timerDotView,10,10,15,15);

        // timer spark
        final ImageView timerSparkView = new ImageView(this);
        timerSparkView.setAlpha( 0 );
        timerSparkView.setImageResource(R.drawable.introscreen_animation_timer_spark);
        if ( adaption.getAnimationColor() != 0) {
            Drawable timerSparkViewDrawable = timerSparkView.getDrawable();
            DrawableCompat.setTint(timerSparkViewDrawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(timerLayout,timerSparkView,33,40,3.5,0);

        // timer text
        final ImageView timerTextView = new ImageView(this);
        timerTextView.setImageResource(R.drawable.introscreen_animation_timer_text);
        if ( adaption.getAnimationColor() != 0) {
            Drawable timerTextViewDrawable = timerTextView.getDrawable();
            DrawableCompat.setTint(timerTextViewDrawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout,timerTextView,50,39,630,430);

        // hand
        final ImageView handView = new ImageView(this);
        handView.setAlpha( 0 );
        handView.setImageResource(R.drawable.introscreen_animation_hand);
        // Starts invisible. Its alpha, scale and translation keyframes move it across the blocks
        // from 1920 ms on.
        placeViewAbsolute(animationLayout, handView, 78, 90, 40, 140);

        // start intro animation after 1000 ms, unless the game has started by then
        startTimedAnimation(1000/*ms*/, new CompleteListener() {
            @Override
            public void onComplete(String token) {
                if ( gameStarted ) {
                    return;
                }
                try {
                    // Shrinks the timeline from full width to nothing over 3160 ms, starting 2010
                    // ms into the loop.
                    ObjectAnimator animTimelineScaleX = createKeyframeAnimator(timelineView, "scaleX",
                            Keyframe.ofFloat(0f, 1.f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animTimelineScaleX.setDuration(3160);
                    animTimelineScaleX.setStartDelay(2010);

                    // Slides the timer left by 650 × scale, the timeline's width, so the dot
                    // follows the shrinking line's end.
                    ObjectAnimator animTimerLayoutSlideAway = createKeyframeAnimator(timerLayout, "translationX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (-650.f * scale))
                    );
                    animTimerLayoutSlideAway.setDuration(3160);
                    animTimerLayoutSlideAway.setStartDelay(2040);

                    // Pulses the spark between 1 and 0.5 in steps of 10/108 of 3160 ms, about 293
                    // ms each; the last step is 8/108.
                    ObjectAnimator animTimerSparkScaleX = createKeyframeAnimator(timerSparkView, "scaleX",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(10.f/108.f, 0.5f),
                            Keyframe.ofFloat(20.f/108.f, 1f),
                            Keyframe.ofFloat(30.f/108.f, 0.5f),
                            Keyframe.ofFloat(40.f/108.f, 1f),
                            Keyframe.ofFloat(50.f/108.f, 0.5f),
                            Keyframe.ofFloat(60.f/108.f, 1f),
                            Keyframe.ofFloat(70.f/108.f, 0.5f),
                            Keyframe.ofFloat(80.f/108.f, 1f),
                            Keyframe.ofFloat(90.f/108.f, 0.5f),
                            Keyframe.ofFloat(100.f/108.f, 1f),
                            Keyframe.ofFloat(1f, 0.5f)
                    );
                    animTimerSparkScaleX.setDuration(3160);
                    animTimerSparkScaleX.setStartDelay(2040);

                    ObjectAnimator animTimerSparkScaleY = createKeyframeAnimator(timerSparkView, "scaleY",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(10.f/108.f, 0.5f),
                            Keyframe.ofFloat(20.f/108.f, 1f),
                            Keyframe.ofFloat(30.f/108.f, 0.5f),
                            Keyframe.ofFloat(40.f/108.f, 1f),
                            Keyframe.ofFloat(50.f/108.f, 0.5f),
                            Keyframe.ofFloat(60.f/108.f, 1f),
                            Keyframe.ofFloat(70.f/108.f, 0.5f),
                            Keyframe.ofFloat(80.f/108.f, 1f),
                            Keyframe.ofFloat(90.f/108.f, 0.5f),
                            Keyframe.ofFloat(100.f/108.f, 1f),
                            Keyframe.ofFloat(1f, 0.5f)
                    );
                    animTimerSparkScaleY.setDuration(3160);
                    animTimerSparkScaleY.setStartDelay(2040);

                    ObjectAnimator animTimerSparkAlpha = createKeyframeAnimator(timerSparkView, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    // A 1 ms fade at 2040 ms switches the spark on just as the timer starts to
                    // slide.
                    animTimerSparkAlpha.setStartDelay(2040);
                    animTimerSparkAlpha.setDuration(1);


                    // No start delay, so the match container fades in over the first 1280 ms of
                    // every run.
                    ObjectAnimator animMatchLayoutAlpha = createKeyframeAnimator(matchLayout, "alpha",
                            Keyframe.ofFloat(0f, 0),
                            Keyframe.ofFloat(1f, 1)
                    );
                    animMatchLayoutAlpha.setDuration(1280);

                    // Every blue block fades in over 560 ms and out over 600 ms, for example
                    // 56/224 × 2240 = 560 and (224 − 164)/224 × 2240 = 600. Each later block
                    // starts later by as much as its duration is shorter, so all of them are gone
                    // together at 2480 ms (240 + 2240 = 680 + 1800 = 2480).
                    ObjectAnimator animBlueBlockView1Alpha = createKeyframeAnimator(blueBlockView1, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/224.f, 1f),
                            Keyframe.ofFloat(164.f/224.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView1Alpha.setDuration(2240);
                    animBlueBlockView1Alpha.setStartDelay(240);

                    ObjectAnimator animBlueBlockView2Alpha = createKeyframeAnimator(blueBlockView2, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/216.f, 1f),
                            Keyframe.ofFloat(156.f/216.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView2Alpha.setDuration(2160);
                    animBlueBlockView2Alpha.setStartDelay(320);

                    ObjectAnimator animBlueBlockView3Alpha = createKeyframeAnimator(blueBlockView3, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/208.f, 1f),
                            Keyframe.ofFloat(148.f/208.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView3Alpha.setDuration(2080);
                    animBlueBlockView3Alpha.setStartDelay(400);

                    ObjectAnimator animBlueBlockView4Alpha = createKeyframeAnimator(blueBlockView4, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/204.f, 1f),
                            Keyframe.ofFloat(144.f/204.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView4Alpha.setDuration(2040);
                    animBlueBlockView4Alpha.setStartDelay(440);

                    ObjectAnimator animBlueBlockView5Alpha = createKeyframeAnimator(blueBlockView5, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/196.f, 1f),
                            Keyframe.ofFloat(136.f/196.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView5Alpha.setDuration(1960);
                    animBlueBlockView5Alpha.setStartDelay(520);

                    ObjectAnimator animBlueBlockView6Alpha = createKeyframeAnimator(blueBlockView6, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/188.f, 1f),
                            Keyframe.ofFloat(128.f/188.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView6Alpha.setDuration(1880);
                    animBlueBlockView6Alpha.setStartDelay(600);

                    ObjectAnimator animBlueBlockView7Alpha = createKeyframeAnimator(blueBlockView7, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(56.f/180.f, 1f),
                            Keyframe.ofFloat(120.f/180.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animBlueBlockView7Alpha.setDuration(1800);
                    animBlueBlockView7Alpha.setStartDelay(680);

                    // Red blocks each fade in over 560 ms, one after another from 2560 ms to 3720
                    // ms. They keep full alpha until the end listener hides them.
                    ObjectAnimator animRedBlockView1Alpha = createKeyframeAnimator(redBlockView1, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView1Alpha.setDuration(560);
                    animRedBlockView1Alpha.setStartDelay(2560);

                    ObjectAnimator animRedBlockView2Alpha = createKeyframeAnimator(redBlockView2, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView2Alpha.setDuration(560);
                    animRedBlockView2Alpha.setStartDelay(2760);

                    ObjectAnimator animRedBlockView3Alpha = createKeyframeAnimator(redBlockView3, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView3Alpha.setDuration(560);
                    animRedBlockView3Alpha.setStartDelay(2960);

                    ObjectAnimator animRedBlockView4Alpha = createKeyframeAnimator(redBlockView4, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView4Alpha.setDuration(560);
                    animRedBlockView4Alpha.setStartDelay(3080);

                    ObjectAnimator animRedBlockView5Alpha = createKeyframeAnimator(redBlockView5, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView5Alpha.setDuration(560);
                    animRedBlockView5Alpha.setStartDelay(3360);

                    ObjectAnimator animRedBlockView6Alpha = createKeyframeAnimator(redBlockView6, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView6Alpha.setDuration(560);
                    animRedBlockView6Alpha.setStartDelay(3520);

                    ObjectAnimator animRedBlockView7Alpha = createKeyframeAnimator(redBlockView7, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animRedBlockView7Alpha.setDuration(560);
                    animRedBlockView7Alpha.setStartDelay(3720);

                    // The head reaches full alpha at 640 ms, dims to 0.3 at 1280 ms, is back at
                    // 1880 ms and gone at 2480 ms, together with the blue blocks.
                    ObjectAnimator animHeadAlpha = createKeyframeAnimator(head, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(64.f/248.f, 1f),
                            Keyframe.ofFloat(128.f/248.f, 0.3f),
                            Keyframe.ofFloat(188.f/248.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animHeadAlpha.setDuration(2480);

                    // The hand is fully visible from 2320 ms (1920 + 10/93 × 3720) to 5240 ms and
                    // gone at 5640 ms. That is the latest end in the set, so it sets the loop
                    // length.
                    ObjectAnimator animHandAlpha = createKeyframeAnimator(handView, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(10.f/93.f, 1f),
                            Keyframe.ofFloat(83.f/93.f, 1f),
                            Keyframe.ofFloat(1f, 0f)
                    );
                    animHandAlpha.setDuration(3720);
                    animHandAlpha.setStartDelay(1920);

                    // Scale dips to 0.9 at 3000 ms (2920 + 2/40 × 1600) and again at 4200 ms (2920
                    // + 32/40 × 1600), each returning to 1 shortly after.
                    ObjectAnimator animHandScaleX = createKeyframeAnimator(handView, "scaleX",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(2.f/40.f, 0.9f),
                            Keyframe.ofFloat(10.f/40.f, 1f),
                            Keyframe.ofFloat(30.f/40.f, 1f),
                            Keyframe.ofFloat(32.f/40.f, 0.9f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animHandScaleX.setDuration(1600);
                    animHandScaleX.setStartDelay(2920);

                    ObjectAnimator animHandScaleY = createKeyframeAnimator(handView, "scaleY",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(2.f/40.f, 0.9f),
                            Keyframe.ofFloat(10.f/40.f, 1f),
                            Keyframe.ofFloat(30.f/40.f, 1f),
                            Keyframe.ofFloat(32.f/40.f, 0.9f),
                            Keyframe.ofFloat(1f, 1f)
                    );
                    animHandScaleY.setDuration(1600);
                    animHandScaleY.setStartDelay(2920);

                    // The hand moves over 1480 ms from 2640 ms. Keyframes fall at 240, 640 and
                    // 1040 ms (24/148 × 1480 = 240) and it ends 490 × scale to the right.
                    ObjectAnimator animHandTranslationX = createKeyframeAnimator(handView, "translationX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(24.f/148.f, (float) (65.f * scale)),
                            Keyframe.ofFloat(64.f/148.f, (float) (265.f * scale)),
                            Keyframe.ofFloat(104.f/148.f, (float) (330.f * scale)),
                            Keyframe.ofFloat(1f, (float) (490.f * scale))
                    );
                    animHandTranslationX.setDuration(1480);
                    animHandTranslationX.setStartDelay(2640);

                    // Vertical keyframes add points at 440 and 880 ms between the horizontal ones,
                    // so the path bends up and down while moving right.
                    ObjectAnimator animHandTranslationY = createKeyframeAnimator(handView, "translationY",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(24.f/148.f, (float) (54.f * scale)),
                            Keyframe.ofFloat(44.f/148.f, (float) (10.f * scale)),
                            Keyframe.ofFloat(64.f/148.f, (float) (50.f * scale)),
                            Keyframe.ofFloat(88.f/148.f, (float) (170.f * scale)),
                            Keyframe.ofFloat(104.f/148.f, (float) (130.f * scale)),
                            Keyframe.ofFloat(1f, (float) (50.f * scale))
                    );
                    animHandTranslationY.setDuration(1480);
                    animHandTranslationY.setStartDelay(2640);

                    // Bound to the main looper so the restart below runs on the UI thread, after
                    // the end callback has returned.
                    final Handler handler = new Handler(getMainLooper());

                    // Kept in the inherited field. The restart runnable checks that field and
                    // stops looping once it is null.
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(
                            animMatchLayoutAlpha,
                            animTimerSparkAlpha,
                            animTimelineScaleX, animTimerLayoutSlideAway, animTimerSparkScaleX, animTimerSparkScaleY,
                            animBlueBlockView1Alpha, animBlueBlockView2Alpha, animBlueBlockView3Alpha, animBlueBlockView4Alpha, animBlueBlockView5Alpha, animBlueBlockView6Alpha, animBlueBlockView7Alpha,
                            animRedBlockView1Alpha, animRedBlockView2Alpha, animRedBlockView3Alpha, animRedBlockView4Alpha, animRedBlockView5Alpha, animRedBlockView6Alpha, animRedBlockView7Alpha,
                            animHeadAlpha,
                            animHandAlpha, animHandScaleX, animHandScaleY, animHandTranslationX, animHandTranslationY
                    );

                    // On each end, puts back the views whose animations finish away from their
                    // starting look, then starts the set again, so the demo repeats.
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                logger.debug("intro animation restart!");

                                timelineView.setScaleX(1);
                                timerSparkView.setAlpha(0);
                                timerLayout.setTranslationX(0);
                                redBlockView1.setAlpha(0);
                                redBlockView2.setAlpha(0);
                                redBlockView3.setAlpha(0);
                                redBlockView4.setAlpha(0);
                                redBlockView5.setAlpha(0);
                                redBlockView6.setAlpha(0);
                                redBlockView7.setAlpha(0);
                                handView.setTranslationX(0);
                                handView.setTranslationY(0);

                                // The restart is posted rather than called inside this listener,
                                // so the set is not restarted from within its own end callback.
                                final Runnable restartRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if ( introAnimSet != null ) {
                                            introAnimSet.start();
                                        }
                                    }
                                };

                                handler.post(restartRunnable);
                            } catch (Exception e) {
                                logger.error("Exception in restarting intro animation", e);
                            }
                        }
                    });

                    introAnimSet.start();
                } catch ( Exception e ) {
                    logger.error("Exception in intro animation", e);
                }
            }
        });

        // Added last, so in this RelativeLayout the play button and logo are drawn above the demo.
        addPlayButton(rootLayout, portrait, false);
        addDordezoLogo(rootLayout,portrait);
    }

    @Override
    protected void onGameStart() {
        // The game board is laid out for landscape only, whatever orientation the intro used, so
        // scale factors are requested with portrait false.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.com_dordezo_empty_layout);
        // Builds the board, counter and pattern, then starts the display phase and reports the ad
        // display start.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;
        rootLayout = findViewById(R.id.dordezo_background);
        applyBackground(rootLayout,false,false);

        // The game image is read from the storage directory under the hash of its URL with a
        // ".wag" suffix and requested at the scaled 1280 × 720 size.
        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        mediaBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag",(int)(1280*scale),(int)(720*scale));
        logger.debug("media size after loading is " + mediaBitmap.getWidth() + "x" + mediaBitmap.getHeight());

        ImageView backgroundImage = new ImageView(this);
        backgroundImage.setImageBitmap(mediaBitmap);
        // The image and the tile layout take the same 1122 × 632 rectangle at 45, 44, so tile
        // positions count from the image's corner.
        placeView(rootLayout,backgroundImage,1122,632,45,44);

        tilesLayout = new RelativeLayout(this);
        placeView(rootLayout,tilesLayout,1122,632,45,44);

        tiles = new LinkedList<BlockTile>();
        int tilesInRow;
        // Eight rows of 4, 5, 4, 5 … tiles give 36 tiles, added to tiles in the index order that
        // pattern uses.
        for (int row = 0; row < 8; row++) {
            if ( row%2 == 0 ) { // even rows (0,2,...) has 4 tiles
                tilesInRow = 4;
            } else { // odd rows (1,3,...) has 5 tiles
                tilesInRow = 5;
            }
            for (int col = 0; col < tilesInRow; col++) {

                BlockTile tile = new BlockTile(this);
                tiles.add(tile);
                ImageView tileView = tile.getView();
                // An ImageView uses the image matrix set below only with the MATRIX scale type.
                tileView.setScaleType( ImageView.ScaleType.MATRIX );

                // Each tile box is 204 × 176 design units, scaled to pixels.
                int elementWidth = (int) (204 * scale);
                int elementHeight = (int) (176 * scale);

                // scale image keeping ratio
                Bitmap sourceBitmap = ((BitmapDrawable)tileView.getDrawable()).getBitmap();
                int w1 = sourceBitmap.getWidth();
                int h1 = sourceBitmap.getHeight();
                RectF src = new RectF(0.f,0.f,w1,h1);
                RectF dst = new RectF(0.f,0.f,elementWidth,elementHeight);

                Matrix matrix = tileView.getImageMatrix();
                // CENTER fits the whole bitmap inside the box, keeping its aspect ratio, and
                // centres it.
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                tileView.setImageMatrix(matrix);

                // Rows run along x, each 0.75 × 204 = 153 units right of the one before, starting
                // at −102. For example, row 3 gives (2.25 − 0.5) × 204 = 357.
                int elementPosX = (int)((row * 0.75 - 0.5) * 204);
                int elementPosY = 0;
                // Five-tile rows start 88 units, half a tile height, above four-tile rows, so
                // neighbouring rows interlock. The odd-row tile k sits between even-row tiles k −
                // 1 and k; for example col 2 of a 5-tile row is at 2 × 176 − 124 = 228.
                if ( tilesInRow == 4 ) {
                    elementPosY = col * 176 - 36;
                } else {
                    elementPosY = col * 176 - 124;
                }
                // Middle point = layout corner (45, 44) + tile position + half the tile (102, 88),
                // plus the offsets, all times scale. It is compared with raw touch coordinates.
                // With zero offsets and scale 1, row 0 col 0 gives (45, 96).
                tile.setMiddlePoint(new Point((int) (scale * (offsetX + 45 + elementPosX + 102)), (int) (scale * (offsetY + 44 + elementPosY + 88))));

                if ( row == 0 && col == 0 ) {
                    logger.debug("middlepointX " + tile.getMiddlePoint().x);
                    logger.debug("middlepointY " + tile.getMiddlePoint().y);
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( (int)(204*scale),(int)(176*scale) );
                // Margins are the scaled tile position; row 0 and the top tiles of each row get
                // negative margins.
                lp.setMargins((int) (elementPosX * scale), (int) (elementPosY * scale), 0, 0);
                tileView.setLayoutParams(lp);

                // Tile Elements
                tilesLayout.addView(tileView);
            }
        }

        // set counter
        counterBackground = new ImageView(this);
        // A resource id of 0 from adaption falls back to the default drawable; the counter colour
        // below works the same way.
        if ( adaption.getCounterBackgroundPortraitResourceId() != 0 ) {
            counterBackground.setImageResource(adaption.getCounterBackgroundPortraitResourceId());
        } else {
            counterBackground.setImageResource(R.drawable.game_counter_background_portrait);
        }
        // With the skip button shown at y 20, the counter's background, fill and text all move
        // down by 30 units.
        if ( DordezoSDK.getDordezoApplication().skipButtonEnabled ) {
            placeView(rootLayout, counterBackground, 40, 632, 1200, 74);
        } else {
            placeView(rootLayout, counterBackground, 40, 632, 1200, 44);
        }

        // set counter fill/color
        counterFill = new ImageView(this);
        if ( adaption.getCounterColorResourceId() != 0 ) {
            counterFill.setBackgroundResource(adaption.getCounterColorResourceId());
        } else {
            counterFill.setBackgroundResource(R.color.com_dordezo_counter_color);
        }

        if ( DordezoSDK.getDordezoApplication().skipButtonEnabled ) {
            // The fill sits 5 units inside the background on each side: 30 × 622 inside 40 × 632.
            placeView(rootLayout, counterFill, 30, 622, 1205, 79);
        } else {
            placeView(rootLayout, counterFill, 30, 622, 1205, 49);
        }

        // Read once here, after placeView has given the fill its layout params. The counter update
        // scales the fill against this value.
        counterHeight = counterFill.getLayoutParams().height;

        // set counter value
        counterText = new CounterTextView(this,fontName);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(scale*25));
        counterText.setGravity(Gravity.CENTER);
        counterText.setTextColor(Color.WHITE);
        if ( DordezoSDK.getDordezoApplication().skipButtonEnabled ) {
            placeView(rootLayout, counterText, 40,40, 1200,661);
        } else {
            // The 40 × 40 value label sits at the bottom of the counter bar.
            placeView(rootLayout, counterText, 40,40, 1200,631);
        }

        if ( DordezoSDK.getDordezoApplication().skipButtonEnabled ) {
            ImageView skipButton = createSkipButton();
            placeView(rootLayout, skipButton, 40, 40, 1200, 20);
        }

        // The pattern must exist before startDisplayAnimation, which reads pattern.size().
        generatePattern();

        startDisplayAnimation();

        onAdDisplayStarted();
    }

    /**
     * The pattern holds one tile index per row (8) plus one extra tile in a random row, so it
     * always has 9 entries. The early finish check in evaluateTiles counts up to 9.
     */
    private void generatePattern() {
        pattern = new LinkedList<Integer>();

        // Random source for the starting tile, the doubled row and every step direction.
        SecureRandom random = new SecureRandom();

        // −1 tells nextPatternPosition that row 0 has no previous position.
        int nextPosition = -1;
        // Picks the row, 0..7, that gets the second tile.
        int doubleColumnIndex1 = random.nextInt(8);
        logger.debug("doubleColumnIndex1 " + doubleColumnIndex1);
        for ( int row = 0; row < 8; row++ ) {
            nextPosition = nextPatternPosition(random,nextPosition,row);
            logger.debug("calculatedNextPosition " + nextPosition);

            // The second tile is appended right after its row's first tile. Its position becomes
            // the base for the next row, so the path continues from it.
            if ( doubleColumnIndex1 == row ) {
                nextPosition = pickDoubleTilePosition(random, nextPosition,row);
                logger.debug("calculatedDoubleElement " +nextPosition );
            }
        }
    }

    /**
     * Appends row's tile to pattern and returns that tile's position within its row for the next
     * call. From an odd row at position k, an even row takes k − 1 (at least 0) or k (at most 3).
     * From an even row at j, an odd row takes j or j + 1. Either way the tile touches the previous
     * one in the staggered layout.
     */
    private int nextPatternPosition(SecureRandom random, int nextPosition, int row) {
        if (nextPosition == -1) {
            // Row 0 starts at index 0, so its position 0..3 is also the tile index.
            nextPosition = random.nextInt(4);
            pattern.add(nextPosition);
            return nextPosition;
        }
        int tilePosition = -1;
        boolean nextRight = random.nextBoolean();
        if ( row%2 == 0 ) { // even rows (0,2,...) has 4 tiles
            if ( nextRight ) {
                nextPosition--;
                if ( nextPosition < 0 ) {
                    nextPosition = 0;
                }
            } else {
                if ( nextPosition > 3 ) {
                    nextPosition = 3;
                }
            }
            // Index = (row / 2) × 9 + position; for example row 2 at position 1 is index 10.
            tilePosition = (row/2)*9 + nextPosition;
        } else { // odd rows (1,3,...) has 5 tiles
            if ( !nextRight ) {
                nextPosition++;
            }
            // Odd rows follow the 4 tiles of the even row before them; for example row 3 at
            // position 4 is 9 + 4 + 4 = 17.
            tilePosition = (row/2)*9 + 4 + nextPosition;
        }
        pattern.add(tilePosition);
        return nextPosition;
    }

    /**
     * Adds a tile one position left or right of the last pattern entry in the same row, moving the
     * index by the same step. Out-of-range steps are reflected by 2: −1 becomes 1, and 4 in a
     * 4-tile row (5 in a 5-tile row) becomes 2 (3). The step is always ±1, so the new tile never
     * repeats the first.
     */
    private int pickDoubleTilePosition(SecureRandom random, int nextPosition, int row) {
        int tilePosition = pattern.getLast();

        boolean nextRight = random.nextBoolean();
        if ( nextRight ) {
            nextPosition--;
            tilePosition--;
        } else {
            nextPosition++;
            tilePosition++;
        }

        if (nextPosition < 0) {
            nextPosition += 2;
            tilePosition += 2;
        }

        if ( row%2 == 0 ) { // even rows (0,2,...) has 4 tiles
            if ( nextPosition > 3) {
                nextPosition -= 2;
                tilePosition -= 2;
            }
        } else { // odd rows (1,3,...) has 5 tiles
            if ( nextPosition > 4) {
                nextPosition -= 2;
                tilePosition -= 2;
            }
        }

        pattern.add(tilePosition);

        return nextPosition;
    }

    /**
     * Lights the pattern tiles in order, one per animated value, from displayValue to the last
     * index. A fresh run takes a 500 ms delay plus 4500 ms, 5000 ms in all. On resume, an elapsed
     * time under 500 keeps the rest of the delay and the full 4500 ms; otherwise the remaining
     * 5000 − elapsed ms run, for example 2500 ms after pausing 2500 ms in.
     */
    private void startDisplayAnimation() {
        // IntEvaluator truncates, so with linear timing indices 0..7 each last 4500 / 8 = 562.5
        // ms, and index 8 appears only on the final frame.
        displayAnimator = ValueAnimator.ofInt(displayValue,pattern.size()-1);
        if ( displayElapsed == -1 ) {
            displayAnimator.setDuration(4500L);
            displayAnimator.setStartDelay(500L);
        } else {
            if (displayElapsed < 500L) {
                displayAnimator.setDuration(4500L);
                displayAnimator.setStartDelay(500L - displayElapsed);
            } else {
                displayAnimator.setDuration(5000L - displayElapsed);
            }
        }
        displayAnimator.setInterpolator(new LinearInterpolator());

        displayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int iteratorValue = (Integer) (animation.getAnimatedValue());
                BlockTile animatedTile = tiles.get(pattern.get(iteratorValue));
                // Skips setState on the frames where the value stays on a tile that is already
                // lit.
                if (animatedTile.getState() != TileState.CORRECT){
                    animatedTile.setState(TileState.CORRECT);
                }
            }
        });

        // onGamePaused removes this listener before cancelling, so a pause never starts the wait
        // early.
        displayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startWaitingAnimation();
            }
        });

        displayAnimator.start();
    }

    private void startWaitingAnimation() {
        // Clearing displayAnimator and displayElapsed here means a pause or resume in a later
        // phase is not taken for a running display phase.
        displayAnimator = null;
        displayElapsed = -1;
        // Waits whatever is left of the 1000 ms; after 300 ms used before a pause, 700 ms remain.
        // The returned animator is kept so onGamePaused can read and cancel it.
        waitingAnimator = startTimedAnimation(1000-waitingElapsed, new CompleteListener() {
            @Override
            public void onComplete(String token) {
                waitingAnimator = null;
                waitingElapsed = -1;
                startCounterAnimation();
            }
        });
    }

    private void startCounterAnimation() {
        // Counts from counterValue to 0 over 10000 ms, or over the time left after pauses. For
        // example, a pause after 4000 ms at value 600 resumes from 600 over 6000 ms.
        counterAnimator = ValueAnimator.ofInt(counterValue,0);
        if ( counterElapsed == -1 ) {
            counterAnimator.setDuration(10000L);
        } else {
            counterAnimator.setDuration(10000L - counterElapsed);
        }
        counterAnimator.setInterpolator(new LinearInterpolator());

        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) (animation.getAnimatedValue());
                // The label shows value / 100 in whole units, for example 730 shows "7", and is
                // rewritten only on frames whose value is a multiple of 10.
                if ( animatedValue%10 == 0 ) {
                    counterText.setText("" + (animatedValue/100));
                }
                // The fill height is proportional to the value; with counterHeight 622, a value of
                // 250 gives 155.
                int height = (int) (animatedValue * (counterHeight / 1000.0));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) counterFill.getLayoutParams();
                layoutParams.height = height;
                // The top margin grows by the lost height so the fill shrinks from the top and
                // keeps its bottom fixed. The base (offsetY + 79 or 49) × scale matches the fill's
                // y in onGameStart.
                if ( DordezoSDK.getDordezoApplication().skipButtonEnabled ) {
                    layoutParams.topMargin = (int) ((offsetY + 79) * scale + (counterHeight - height));
                } else {
                    layoutParams.topMargin = (int) ((offsetY + 49) * scale + (counterHeight - height));
                }
                counterFill.setLayoutParams(layoutParams);

                counterBackground.invalidate();
            }
        });

        // Runs when the time is up. The early finish and pauses remove this listener before
        // cancelling, so it does not fire for them.
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                counterAnimator = null;
                displayGameEvaluation();
            }
        });

        // The pattern tiles are reset to DEFAULT only after the display phase, so the player has
        // to repeat the path from memory. A counter resumed after a pause keeps the touched tiles.
        counterAnimator.start();

        if ( counterElapsed == -1 ) {
            for ( int i = 0; i < pattern.size(); i++ ) {
                tiles.get(pattern.get(i)).setState(TileState.DEFAULT);
            }
        }

        // Returning true makes the layout receive every event of a gesture, so down, move and up
        // each select the nearest tile and a drag marks every tile along its way. Raw screen
        // coordinates match the screen-based middle points.
        tilesLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int rawX = (int) event.getRawX();
                logger.verbose("rawX " + rawX );
                int rawY = (int)event.getRawY();
                logger.verbose("rawY " + rawY);

                selectNearestTile(rawX,rawY);
                return true;
            }
        });
    }

    /**
     * Finds the tile whose middle point is nearest the touch by checking all of them; strict <
     * keeps the lower index on a tie. Any touch picks some tile, even one far from the board.
     * Pattern tiles become CORRECT and trigger the early check; any other tile becomes FAULTY.
     */
    private void selectNearestTile(int rawX, int rawY) {
        int nearest = -1;
        // Starting at Double.MAX_VALUE guarantees the first tile is taken before any comparison.
        double currentDistance = Double.MAX_VALUE;
        for ( int i = 0; i < tiles.size(); i++ ) {
            Point middlePoint = tiles.get(i).getMiddlePoint();
            double distance = distanceBetween(rawX,rawY,middlePoint.x,middlePoint.y);
            if ( distance < currentDistance ) {
                nearest = i;
                currentDistance = distance;
            }
        }

        // nearest stays −1 only when tiles is empty.
        if ( nearest != -1 ) {
            if ( pattern.contains(nearest) ) {

                tiles.get(nearest).setState(TileState.CORRECT);
                // test game finished early if all required correct tiles are touched
                evaluateTiles(false);
            } else {
                tiles.get(nearest).setState(TileState.FAULTY);
            }
        }
    }

    /**
     * With fullEvaluation false, counts only touched pattern tiles, to end the game early. With
     * true, it sets the final counts. Only full mode makes faultyCount nonzero, and once it has,
     * later calls return at once and keep those counts.
     */
    private void evaluateTiles(boolean fullEvaluation) {
        if (faultyCount != 0) {
            return;
        }
        correctCount = 0;
        faultyCount = 0;

        // no full evaluation, just check if all correct
        if ( !fullEvaluation ) {
            // The counter start set the pattern tiles back to DEFAULT, so only touches make them
            // CORRECT. Nine distinct entries means a count of 9 covers the whole path.
            for ( int i = 0; i < pattern.size(); i++ ) {
                switch ( tiles.get(pattern.get(i)).getState() ) {
                    case CORRECT:
                        correctCount++;
                        break;
                    case DEFAULT:
                        break;
                    case FAULTY:
                        break;
                }
            }
            // check correct count and stop game animation when 9 correct fields are reached
            if ( correctCount == 9 ) {
                // Listeners are removed first so cancelling does not also run the counter's end
                // listener, which would call displayGameEvaluation a second time.
                counterAnimator.removeAllListeners();
                counterAnimator.cancel();
                displayGameEvaluation();
            }
        }

        // full evaluation, count correct and faulty tiles
        else {
            // Every tile is counted. CORRECT tiles are touched pattern tiles; faults are touched
            // non-pattern tiles plus pattern tiles left DEFAULT. For example, 7 of 9 path tiles
            // and 1 wrong tile give correct 7 and faulty 3.
            for (int i = 0; i < tiles.size(); i++) {
                switch (tiles.get(i).getState()) {
                    case CORRECT:
                        correctCount++;
                        break;
                    case DEFAULT:
                        if (pattern.contains(i)) { // untouched pattern tiles count as faulty
                            faultyCount++;
                        }
                        break;
                    case FAULTY:
                        faultyCount++;
                        break;
                }
            }
        }

        logger.debug("set faultyTiles to " + faultyCount);
    }

    /**
     * Euclidean distance in pixels; the squared terms are summed in int before the square root.
     */
    private double distanceBetween(int x1, int y1, int x2, int y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    @Override
    protected void onGameEvaluation() {
        // Runs once, whether the counter ran out or the path was completed early.
        if (debriefShown) {
            return;
        }
        debriefShown = true;

        onAdDisplayFinished();

        // black overlay that blocks clicks
        RelativeLayout evaluationLayout = new RelativeLayout(this);
        evaluationLayout.setBackgroundResource(R.color.com_dordezo_black_overlay);
        evaluationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks
            }
        });
        // The overlay covers the whole screen including the offset margins: 1280 + 2 × offsetX
        // wide, starting at −offsetX.
        placeView(rootLayout,evaluationLayout,1280 + offsetX*2,720 + offsetY*2,0 - offsetX,0 - offsetY);

        // Sets the correctCount and faultyCount read by the message below and by onDebrief.
        evaluateTiles(true);


        // Index 10 is always read, so the distribution must have at least 11 entries.
        Double distribution[] = this.gameSession.match.getGameAnswerDistribution();

        logger.debug("distribution length " + distribution.length);

        boolean smiley = faultyCount <= 4;
        double sum = 0;
        // Sums entries from 10 − faults up to 10. Two faults add entries 8, 9 and 10; twelve
        // faults clamp the start to 0 and add all of them. A sum of 0.173 gives 17, and anything
        // that rounds below 1 is shown as 1.
        int start = 10 - faultyCount;
        if ( start < 0 ) {
            start = 0;
        }
        int end = 10;
        for ( int i = end; i >= start; i-- ) {
            sum += distribution[i];
        }
        int betterThanPercent = (int) (Math.round(100.0 * sum));
        if ( betterThanPercent < 1 ) {
            betterThanPercent = 1;
        }

        // The debrief text takes the fault count and the percentage as its two format arguments,
        // and the smiley flag picks the message variant.
        addEvaluationMessage(evaluationLayout, smiley, String.format(getResources().getString(R.string.blockGameDebriefText), faultyCount, betterThanPercent), false);

        // The evaluation message stays for 2000 ms before the debrief replaces it.
        startTimedAnimation(2000/*ms*/, new CompleteListener() {
            @Override
            public void onComplete(String token) {
                displayDebrief();
            }
        });
    }

    @Override
    protected void onDebrief() {
        if ( resultSubmitted ) {
            return;
        }
        resultSubmitted = true;

        // The game image is no longer needed once the board is replaced below.
        mediaBitmap.recycle();

        setContentView(R.layout.com_dordezo_empty_layout);
        GameResultDto gameResultDto = gameSession.match.getGameResultDto();
        // Marks the result as played, not cancelled, and attaches the tile counts; the total is
        // all 36 tiles.
        gameResultDto.setCanceled(false);

        BlockGameAnswerDto blockGameAnswerDto = new BlockGameAnswerDto();
        blockGameAnswerDto.setCorrect(correctCount);
        blockGameAnswerDto.setFailed(faultyCount);
        blockGameAnswerDto.setTotal(tiles.size());

        gameResultDto.setGameAnswerDto(blockGameAnswerDto);

        logger.debug("faultyTiles " + faultyCount);

        // Score = max(0, 10 − faults) / 10: 3 faults give 0.7, and 10 or more give 0.
        double score = 10 - faultyCount;

        logger.debug("score " + score);
        score = (score < 0 ? 0 : score) / 10;

        logger.debug("score final " + score);

        gameResultDto.setScore(score);

        // send score
        sendEvaluateRequest(gameResultDto);

        // setContentView replaced the view tree, so the background view is found again.
        rootLayout = findViewById(R.id.dordezo_background);
        applyBackground(rootLayout,false,false);

        String logoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
        // The logo is read the same way as the game image, by the hash of its URL.
        logoBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(logoUrl) + ".wag",(int)(720*scale),(int)(1280*scale));

        ImageView logoView = new ImageView(this);
        logoView.setImageBitmap(logoBitmap);
        placeView(rootLayout,logoView,1280,720,0,0);
        addDebriefSkipButton(true,true);

        // click action on layout
        if (bannerEvents == null || bannerEvents.isEmpty()) {
        } else {
            // The debrief screen reacts to touches only when banner events exist.
            View.OnTouchListener touchListener = createTouchListener(false);
            rootLayout.setOnTouchListener(touchListener);
        }
    }

    @Override
    protected void onGameFinished() {
    }

    @Override
    protected void onGamePaused() {
        // For each running phase, adds its play time to any time saved before and, for display and
        // counter, saves the current value. Listeners are removed before cancel, because cancel
        // calls onAnimationEnd, which would otherwise start the next phase.
        super.onGamePaused();
        if (displayAnimator != null && displayAnimator.isRunning()) {
            // Play time counts from the end of the start delay, so the delay is added.
            if ( displayElapsed != -1 ) {
                // For example, a pause 2000 ms after a 500 ms delay saves 2500 and the index being
                // lit.
                displayElapsed += displayAnimator.getCurrentPlayTime() + displayAnimator.getStartDelay();
            } else {
                displayElapsed = displayAnimator.getCurrentPlayTime() + displayAnimator.getStartDelay();
            }
            displayValue = (int)(displayAnimator.getAnimatedValue());
            displayAnimator.removeAllListeners();
            displayAnimator.cancel();
            displayAnimator = null;
            logger.debug("displayAnimation was running, stopping it");
        }

        if (counterAnimator != null && counterAnimator.isRunning()) {
            if ( counterElapsed != -1 ) {
                // For example, a pause after 4000 ms of counting saves 4000 and value 600.
                counterElapsed += counterAnimator.getCurrentPlayTime();
            } else {
                counterElapsed = counterAnimator.getCurrentPlayTime();
            }
            counterValue = (int)(counterAnimator.getAnimatedValue());
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            logger.debug("counterAnimation was running, stopping it");
        }

        if (waitingAnimator != null && waitingAnimator.isRunning()) {
            if ( waitingElapsed != -1 ) {
                waitingElapsed += waitingAnimator.getCurrentPlayTime();
            } else {
                waitingElapsed = waitingAnimator.getCurrentPlayTime();
            }

            waitingAnimator.removeAllListeners();
            waitingAnimator.cancel();
            waitingAnimator = null;
            logger.debug("waitingAnimation was running, stopping it");
        }
    }

    @Override
    protected void onGameResumed() {
        // Restarts whichever phase has saved state. startWaitingAnimation clears displayElapsed
        // once the display ends.
        if ( displayElapsed != -1 ) {
            logger.debug("resuming displayAnimation");
            startDisplayAnimation();
            // Reset after startDisplayAnimation has read it, so a later fresh display would begin
            // at index 0.
            displayValue = 0; // reset
        }

        // counterElapsed is not reset, so time counted after this resume is added to it on the
        // next pause.
        if ( counterValue != 1000 && counterElapsed != -1) {
            logger.debug("resuming counterAnimation");
            startCounterAnimation();
            counterValue = 1000; // reset
        }

        // waitingElapsed is not reset after resuming, so it also holds the time the wait had used
        // before a later pause; the wait's end clears it.
        if ( waitingElapsed != -1 ) {
            logger.debug("resuming waitingAnimation");
            startWaitingAnimation();
        }
    }
}
