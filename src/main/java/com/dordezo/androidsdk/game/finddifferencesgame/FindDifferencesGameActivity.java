/*
 * Runs a find-the-differences game. onIntroLayout builds an instruction screen with a looping demo
 * animation. onGameStart locks portrait, splits one downloaded image into two stacked halves and
 * lets the player place up to five markers by touch. Each marker is mirrored at the same
 * image-relative spot on both halves and can be dragged; clickPoints, topMarkers and bottomMarkers
 * share one index. A 23-second counter, or the continue button after five markers, leads to
 * displayGameEvaluation; onGameEvaluation scores the markers and schedules displayDebrief, and
 * onDebrief sends the result. onGamePaused and onGameResumed save and restore the counter and wait
 * timers.
 */
package com.dordezo.androidsdk.game.finddifferencesgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.DifferenceMatcher;
import com.dordezo.androidsdk.service.DiskStorage;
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
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.wap.dto.sdk.entities.FindDifferencesGameDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.PositionDto;
import com.dordezo.wap.dto.sdk.entities.PositioningGameAnswerDto;

import java.util.LinkedList;
import java.util.List;

/**
 * The find differences game activity can be used to start a find differences game.
 */
public class FindDifferencesGameActivity
        extends AbstractGameActivity {

    private static final Logger logger = new Logger(FindDifferencesGameActivity.class.getSimpleName());

    /**
     * topImage and bottomImage are both 720x405 design units; touches on either are converted to
     * coordinates local to the image hit, so one Point describes the same spot on both.
     */
    private ImageView topImage;
    private ImageView bottomImage;
    /**
     * topMarkers, bottomMarkers and clickPoints grow together in handleTouchDown and hold at most
     * five entries each, one per placed marker.
     */
    private List<ImageView> topMarkers;
    private List<ImageView> bottomMarkers;
    private List<Point> clickPoints;
    /**
     * Five placeholder circles in a row under the images; the one at index n is hidden when marker
     * n + 1 is placed, so the visible ones show how many markers remain.
     */
    private View[] circleViews;
    /**
     * Index into all three marker lists of the marker a drag moves; set on each handled touch
     * down.
     */
    private int activeCircleIndex;
    /**
     * Side length in pixels of a marker, 90 design units times scale; also the side of the square
     * hit area around a touch.
     */
    private int circleSize;
    /**
     * True between a handled ACTION_DOWN and the following ACTION_UP; only then do moves
     * reposition a marker.
     */
    private boolean dragging = false;
    /**
     * Number of correct differences, the matcher score divided by 20 in onGameEvaluation; reported
     * in onDebrief.
     */
    private int correctCount = 0;
    /**
     * Marker positions as fractions of the image size, built in onGameEvaluation and sent as the
     * answer in onDebrief.
     */
    private LinkedList<PositionDto> touchedPositions;
    /**
     * Counter value the next startCounter animates down from: 1000 is a full bar, and after a
     * pause it holds the saved value.
     */
    private int counterProgress = 1000;
    /**
     * Milliseconds of the 23000 ms counter already used across pauses, start delay included; -1
     * until the first pause that stops the counter.
     */
    private long counterElapsed = -1;
    /**
     * Milliseconds of the evaluation wait used before a pause; -1 when there is nothing to resume.
     */
    private long waitElapsed = -1;
    /**
     * Running counter and wait animators, null when not running; onGamePaused reads their play
     * time before cancelling them.
     */
    private ValueAnimator counterAnimator;
    private ValueAnimator waitAnimator;
    /**
     * Halves of the downloaded image, shown during play and recycled in onDebrief.
     */
    private Bitmap topHalfBitmap;
    private Bitmap bottomHalfBitmap;
    private Bitmap logoBitmap;
    private ImageView counterBar;
    /**
     * Full counter bar width in pixels; each update sets the bar to this width times progress /
     * 1000.
     */
    private int counterMaxWidth;
    private CounterTextView counterText;
    private ImageView counterBackground;
    private ButtonTextView continueButton;
    /**
     * Set by the first onGameEvaluation, so the evaluation runs once and a counter ending later
     * does not start the wait timer.
     */
    private boolean resultShown;

    /**
     * Builds the instruction screen for either orientation; scale and offsets are taken from
     * LayoutBuilder for that orientation before any view is placed with them.
     */
    @Override
    protected void onIntroLayout(boolean portraitMode) {

        setContentView(R.layout.com_dordezo_empty_layout);

        rootLayout = findViewById(R.id.dordezo_background);
        ScaleFactors factors = LayoutBuilder.getScaleFactors(this, portraitMode);
        scale = factors.scale;
        offsetX = factors.offsetX;
        offsetY = factors.offsetY;

        applyBackground(rootLayout, true, portraitMode);

        FontTextView titleText = new FontTextView(this, fontName);
        // Text size of 100 design units converted to pixels, e.g. 50 px at scale 0.5.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100.0 * scale));
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(textColor);
        titleText.setText(R.string.findDifferencesGameTitle);
        // Portrait gives the title two lines in a narrow, taller box; landscape fits it on one
        // wide line.
        if (portraitMode) {
            titleText.setLines(2);
            placeView(rootLayout, titleText, 640, 240, 40, 150);
        } else {
            titleText.setLines(1);
            placeView(rootLayout, titleText, 1100, 120, 90, 30);
        }
        addSkipButton(rootLayout, portraitMode);

        // background
        RelativeLayout backgroundLayout = new RelativeLayout(this);
        // The demo area keeps its 720x480 size and only moves: under the title in portrait,
        // further right and higher in landscape.
        if (portraitMode)
            placeView(rootLayout, backgroundLayout, 720, 480, 0, 420);
        else
            placeView(rootLayout, backgroundLayout, 720, 480, 280, 180);

        final ImageView introImage = new ImageView(this);
        introImage.setAlpha(0f);
        introImage.setImageResource(R.drawable.introscreen_animation_image_find_differences);
        // A colour of 0 leaves the drawable untinted, any other value tints it; the same check
        // repeats for each demo drawable except the markers, the click effect and the hand.
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = introImage.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        // Left and right picture placeholders sit side by side at x 30 and 360; both start
        // transparent and fade in.
        placeViewAbsolute(backgroundLayout, introImage, 320, 194, 30, 45);

        final ImageView rightIntroImage = new ImageView(this);
        rightIntroImage.setAlpha(0f);
        rightIntroImage.setImageResource(R.drawable.introscreen_animation_image_find_differences);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = rightIntroImage.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(backgroundLayout, rightIntroImage, 320, 194, 360, 45);

        // timeline dotted
        ImageView timelineDotted = new ImageView(this);
        timelineDotted.setImageResource(R.drawable.introscreen_animation_timeline_dotted);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = timelineDotted.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(backgroundLayout, timelineDotted, 650, 4, 30, 250);

        // The solid timeline lies over the dotted one at the same spot, so the dotted line shows
        // through as the solid one shrinks.
        final ImageView timeline = new ImageView(this);
        // With the pivot at the left edge, the scaleX animation shrinks the line toward its left
        // end.
        timeline.setPivotX(0);
        timeline.setImageResource(R.drawable.introscreen_animation_timeline);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = timeline.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(backgroundLayout, timeline, 650, 4, 30, 250);

        // Groups the timer dot and spark so one translation moves both; x 660 centres the 40-wide
        // box on the timeline's right end at 680.
        final RelativeLayout timerLayout = new RelativeLayout(this);
        placeViewAbsolute(backgroundLayout, timerLayout, 40, 40, 680 - 20, 233);

        // timer dot
        ImageView timerDot = new ImageView(this);
        timerDot.setImageResource(R.drawable.introscreen_animation_timer_dot);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = timerDot.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(timerLayout, timerDot, 10, 10, 15, 15);

        // timer spark
        final ImageView timerSpark = new ImageView(this);
        timerSpark.setAlpha(0f);
        timerSpark.setImageResource(R.drawable.introscreen_animation_timer_spark);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = timerSpark.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        // At x 3.5 the 33-wide spark is centred in the 40-wide timer box.
        placeViewAbsolute(timerLayout, timerSpark, 33, 40, 3.5, 0);

        // timer text
        ImageView timerText = new ImageView(this);
        timerText.setImageResource(R.drawable.introscreen_animation_timer_text);
        if (adaption.getAnimationColor() != 0) {
            Drawable drawable = timerText.getDrawable();
            DrawableCompat.setTint(drawable, adaption.getAnimationColor());
        }
        placeViewAbsolute(backgroundLayout, timerText, 50, 39, 680 - 50, 260);

        // marker 1
        ImageView mark1 = new ImageView(this);
        // The five marker images in the right picture start hidden; their start delays below set
        // the order in which they appear.
        mark1.setAlpha(0f);
        mark1.setImageResource(R.drawable.introscreen_animation_find_differences_marker);
        placeViewAbsolute(backgroundLayout, mark1, 40, 40, 430, 80);

        // marker 2
        ImageView mark2 = new ImageView(this);
        mark2.setAlpha(0f);
        mark2.setImageResource(R.drawable.introscreen_animation_find_differences_marker);
        placeViewAbsolute(backgroundLayout, mark2, 40, 40, 450, 140);

        // marker 3
        ImageView mark3 = new ImageView(this);
        mark3.setAlpha(0f);
        mark3.setImageResource(R.drawable.introscreen_animation_find_differences_marker);
        placeViewAbsolute(backgroundLayout, mark3, 40, 40, 590, 140);

        // marker 4
        ImageView mark4 = new ImageView(this);
        mark4.setAlpha(0f);
        mark4.setImageResource(R.drawable.introscreen_animation_find_differences_marker);
        placeViewAbsolute(backgroundLayout, mark4, 40, 40, 530, 50);

        // marker 5
        ImageView mark5 = new ImageView(this);
        mark5.setAlpha(0f);
        mark5.setImageResource(R.drawable.introscreen_animation_find_differences_marker);
        placeViewAbsolute(backgroundLayout, mark5, 40, 40, 625, 50);

        // click effect
        final ImageView clickEffect = new ImageView(this);
        clickEffect.setAlpha(0f);
        clickEffect.setImageResource(R.drawable.introscreen_animation_click_effect);
        // The click effect sits near the spot where the hand stops.
        placeViewAbsolute(backgroundLayout, clickEffect, 106, 76, 610 - 20, 40 - 20);

        // hand
        final ImageView hand = new ImageView(this);
        hand.setAlpha(0f);
        hand.setImageResource(R.drawable.introscreen_animation_hand);
        // The hand starts at (620, 210) in demo units and moves by (9, -153) to (629, 57), close
        // to mark5 at (625, 50), which appears after the tap.
        placeViewAbsolute(backgroundLayout, hand, 78, 90, 640 - 20, 230 - 20);

        // The intro animation begins 1000 ms after the layout is built, unless the game has
        // started by then.
        startTimedAnimation(1000, new CompleteListener() {
            @Override
            public void onComplete(String animationName) {
                if (gameStarted)
                    return;
                try {
                    // All animators run in one set, each with its own start delay, so the delays
                    // are offsets from the start of the set; the pictures fade in and rise 25
                    // units by 1160 ms.
                    ObjectAnimator introAnimX = createKeyframeAnimator(introImage, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    introAnimX.setStartDelay(160);
                    introAnimX.setDuration(1000);

                    ObjectAnimator introAnimY = createKeyframeAnimator(introImage, "translationY", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, (float) (-25.0 * scale)));
                    introAnimY.setStartDelay(160);
                    introAnimY.setDuration(1000);

                    ObjectAnimator rightIntroAnimX = createKeyframeAnimator(rightIntroImage, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    rightIntroAnimX.setStartDelay(0);
                    rightIntroAnimX.setDuration(1000);

                    ObjectAnimator rightIntroAnimY = createKeyframeAnimator(rightIntroImage, "translationY", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, (float) (-25.0 * scale)));
                    rightIntroAnimY.setDuration(1000);

                    // From 1200 ms and for 2160 ms the timeline shrinks to 20 % of its 650 width,
                    // losing 520 units; this is why the timer box moves left by exactly 520 and
                    // stays on the line's right end.
                    ObjectAnimator timelineAnimScaleX = createKeyframeAnimator(timeline, "scaleX", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(1, 0.2f));
                    timelineAnimScaleX.setDuration(2160);
                    timelineAnimScaleX.setStartDelay(1200);

                    ObjectAnimator timerLayoutAnimTranslateX = createKeyframeAnimator(timerLayout, "translationX", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, (float) (-520 * scale)));
                    timerLayoutAnimTranslateX.setDuration(2160);
                    timerLayoutAnimTranslateX.setStartDelay(1200);

                    // Keyframe fractions step by 200/2160 (0.0926), so the spark alternates
                    // between full and half size every 200 ms over the whole 2160 ms.
                    ObjectAnimator timerSparkAnimScaleX = createKeyframeAnimator(timerSpark, "scaleX", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.09259259f, 0.5f), Keyframe.ofFloat(0.18518518f, 1), Keyframe.ofFloat(0.27777778f, 0.5f), Keyframe.ofFloat(0.37037036f, 1), Keyframe.ofFloat(0.46296296f, 0.5f), Keyframe.ofFloat(0.5555556f, 1), Keyframe.ofFloat(0.6481481f, 0.5f), Keyframe.ofFloat(0.7407407f, 1), Keyframe.ofFloat(0.8333333f, 0.5f), Keyframe.ofFloat(0.9259259f, 1), Keyframe.ofFloat(1, 0.5f));
                    timerSparkAnimScaleX.setDuration(2160);
                    timerSparkAnimScaleX.setStartDelay(1200);
                    ObjectAnimator timerSparkAnimScaleY = createKeyframeAnimator(timerSpark, "scaleY", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.09259259f, 0.5f), Keyframe.ofFloat(0.18518518f, 1), Keyframe.ofFloat(0.27777778f, 0.5f), Keyframe.ofFloat(0.37037036f, 1), Keyframe.ofFloat(0.46296296f, 0.5f), Keyframe.ofFloat(0.5555556f, 1), Keyframe.ofFloat(0.6481481f, 0.5f), Keyframe.ofFloat(0.7407407f, 1), Keyframe.ofFloat(0.8333333f, 0.5f), Keyframe.ofFloat(0.9259259f, 1), Keyframe.ofFloat(1, 0.5f));
                    timerSparkAnimScaleY.setDuration(2160);
                    timerSparkAnimScaleY.setStartDelay(1200);
                    // A 1 ms fade makes the spark appear at once when the countdown starts at 1200
                    // ms.
                    ObjectAnimator timerSparkAnimAlpha = createKeyframeAnimator(timerSpark, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    timerSparkAnimAlpha.setStartDelay(1200);
                    timerSparkAnimAlpha.setDuration(1);

                    // The hand fades in at 1280 ms and moves from 1600 to 2120 ms. It presses at
                    // 2280 ms, when it dips to 95 % size while the click effect grows from nothing
                    // and fades out over 480 ms.
                    ObjectAnimator handAnimAlpha = createKeyframeAnimator(hand, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    handAnimAlpha.setStartDelay(1280);
                    handAnimAlpha.setDuration(400);

                    ObjectAnimator handAnimX = createKeyframeAnimator(hand, "translationX", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, (float) (9.0 * scale)));
                    handAnimX.setDuration(520);
                    handAnimX.setStartDelay(1600);

                    ObjectAnimator handAnimY = createKeyframeAnimator(hand, "translationY", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, (float) (-153.0 * scale)));
                    handAnimY.setDuration(520);
                    handAnimY.setStartDelay(1600);

                    // The markers show in turn at 1280, 1280, 1400, 1840 and 2480 ms; the last,
                    // under the hand, appears after the tap at 2280 ms.
                    ObjectAnimator mark1AnimAlpha = createKeyframeAnimator(mark1, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    mark1AnimAlpha.setStartDelay(1280);
                    mark1AnimAlpha.setDuration(520);

                    ObjectAnimator mark2AnimAlpha = createKeyframeAnimator(mark2, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    mark2AnimAlpha.setStartDelay(1280);
                    mark2AnimAlpha.setDuration(520);

                    ObjectAnimator mark3AnimAlpha = createKeyframeAnimator(mark3, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    mark3AnimAlpha.setStartDelay(1400);
                    mark3AnimAlpha.setDuration(520);

                    ObjectAnimator mark4AnimAlpha = createKeyframeAnimator(mark4, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    mark4AnimAlpha.setStartDelay(1840);
                    mark4AnimAlpha.setDuration(520);

                    ObjectAnimator mark5AnimAlpha = createKeyframeAnimator(mark5, "alpha", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    mark5AnimAlpha.setStartDelay(2480);
                    mark5AnimAlpha.setDuration(520);

                    ObjectAnimator clickEffectAnimScaleX = createKeyframeAnimator(clickEffect, "scaleX", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    clickEffectAnimScaleX.setDuration(480);
                    clickEffectAnimScaleX.setStartDelay(2280);
                    ObjectAnimator clickEffectAnimScaleY = createKeyframeAnimator(clickEffect, "scaleY", Keyframe.ofFloat(0, 0), Keyframe.ofFloat(1, 1));
                    clickEffectAnimScaleY.setDuration(480);
                    clickEffectAnimScaleY.setStartDelay(2280);
                    ObjectAnimator clickEffectAnimAlpha = createKeyframeAnimator(clickEffect, "alpha", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(1, 0));
                    clickEffectAnimAlpha.setStartDelay(2280);
                    clickEffectAnimAlpha.setDuration(480);

                    ObjectAnimator handAnimScaleX = createKeyframeAnimator(hand, "scaleX", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1, 1));
                    handAnimScaleX.setDuration(400);
                    handAnimScaleX.setStartDelay(2280);

                    ObjectAnimator handAnimScaleY = createKeyframeAnimator(hand, "scaleY", Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1, 1));
                    handAnimScaleY.setDuration(400);
                    handAnimScaleY.setStartDelay(2280);

                    // Handler on the main looper, used to queue each restart of the loop.
                    final Handler h = new Handler(getMainLooper());

                    // The set is stored in the inherited introAnimSet field; a queued restart only
                    // runs while that field is non-null.
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(introAnimX, introAnimY, rightIntroAnimX, rightIntroAnimY, timelineAnimScaleX, timerLayoutAnimTranslateX, timerSparkAnimScaleX, timerSparkAnimScaleY, timerSparkAnimAlpha, handAnimAlpha, handAnimX, handAnimY, mark1AnimAlpha, mark2AnimAlpha, mark3AnimAlpha, mark4AnimAlpha, mark5AnimAlpha, clickEffectAnimScaleX, clickEffectAnimScaleY, clickEffectAnimAlpha, handAnimScaleX, handAnimScaleY);
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                logger.debug("restarting intro animation");
                                // Returns the moved and revealed views to their start state before
                                // the next run of the loop.
                                timeline.setScaleX(1);
                                timerSpark.setAlpha(0f);
                                timerLayout.setTranslationX(0);

                                mark1.setAlpha(0f);
                                mark2.setAlpha(0f);
                                mark3.setAlpha(0f);
                                mark4.setAlpha(0f);
                                mark5.setAlpha(0f);
                                hand.setAlpha(0f);
                                hand.setTranslationX(0);
                                hand.setTranslationY(0);
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (introAnimSet != null) {
                                            introAnimSet.start();
                                        }
                                    }
                                };
                                // The restart is posted instead of called here, so it runs after
                                // this end callback has returned.
                                h.post(r);
                            } catch (Exception e) {
                                logger.error("Exception in restarting intro animation", e);
                            }
                        }
                    });
                    // Starts the first run; each end queues the next, so the demo repeats for as
                    // long as introAnimSet is non-null.
                    introAnimSet.start();
                } catch (Exception e) {
                    logger.error("Exception in intro animation", e);
                }
            }
        });

        // The play button and logo are added last, so they are drawn above the demo views.
        addPlayButton(rootLayout, portraitMode, true);
        addDordezoLogo(rootLayout, portraitMode);
    }

    /**
     * Builds the play screen in a fixed 720x1280 portrait design space, whatever orientation the
     * intro used.
     */
    @Override
    protected void onGameStart() {
        // lock the game to portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Scale factors are taken for portrait to match the orientation locked above, replacing
        // any landscape ones set by the intro.
        ScaleFactors factors = LayoutBuilder.getScaleFactors(this, true);
        scale = factors.scale;
        offsetX = factors.offsetX;
        offsetY = factors.offsetY;

        // Replaces the intro views with an empty layout, so rootLayout must be looked up again.
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);

        applyBackground(rootLayout, false, true);

        CounterTextView introText = new CounterTextView(this, fontName);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (35.0 * scale));
        introText.setGravity(Gravity.CENTER);
        introText.setTextColor(textColor);
        introText.setText(R.string.findDifferencesGameText);

        placeView(rootLayout, introText, 1280, 85, 0, 86);

        // The counter background and bar use the adaption resources when these are non-zero and
        // built-in ones otherwise; the same rule picks the continue button background and the
        // marker image.
        counterBackground = new ImageView(this);
        if (adaption.getCounterBackgroundLandscapeResourceId() != 0) {
            counterBackground.setImageResource(adaption.getCounterBackgroundLandscapeResourceId());
        } else {
            counterBackground.setImageResource(R.drawable.game_counter_background_landscape);
        }
        placeView(rootLayout, counterBackground, 700, 40, 11, 620);

        counterBar = new ImageView(this);
        if (adaption.getCounterColorResourceId() != 0) {
            counterBar.setBackgroundResource(adaption.getCounterColorResourceId());
        } else {
            counterBar.setBackgroundResource(R.color.com_dordezo_counter_color);
        }
        placeView(rootLayout, counterBar, 690, 30, 16, 625);
        // Read once here, before any counter update narrows the bar, so it holds the full width.
        counterMaxWidth = counterBar.getLayoutParams().width;

        counterText = new CounterTextView(this, fontName);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25.0 * scale));
        counterText.setGravity(Gravity.START);
        counterText.setGravity(Gravity.CENTER_VERTICAL);
        counterText.setTextColor(Color.WHITE);
        placeView(rootLayout, counterText, 40, 40, 15, 620);

        // The image was stored earlier under a file name hashed from its URL; it is requested at
        // 720x810 design units, twice the 720x405 of each image view.
        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        Bitmap bitmap = BitmapLoader.load(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag",
                (int) (720 * scale), (int) (810 * scale));

        logger.debug("media size after loading is " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // Splits the image at half its height; with an odd height the last row is dropped, e.g.
        // 811 rows give two 405-row halves.
        topHalfBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
        bottomHalfBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2, bitmap.getWidth(), bitmap.getHeight() / 2);
        // The source bitmap is recycled once both halves have been created from it.
        bitmap.recycle();

        // The upper view shows the lower half and the lower view shows the upper half.
        topImage = new ImageView(this);
        topImage.setImageBitmap(bottomHalfBitmap);

        placeView(rootLayout, topImage, 720, 405, 0, 190);


        bottomImage = new ImageView(this);
        bottomImage.setImageBitmap(topHalfBitmap);
        placeView(rootLayout, bottomImage, 720, 405, 0, 685);

        // Placeholder row at x 50 to 570 in steps of 130, below the lower image.
        ImageView circle1 = createMarker();
        placeView(rootLayout, circle1, 100, 100, 50, 1135);

        ImageView circle2 = createMarker();
        placeView(rootLayout, circle2, 100, 100, 180, 1135);

        ImageView circle3 = createMarker();
        placeView(rootLayout, circle3, 100, 100, 310, 1135);

        ImageView circle4 = createMarker();
        placeView(rootLayout, circle4, 100, 100, 440, 1135);

        ImageView circle5 = createMarker();
        placeView(rootLayout, circle5, 100, 100, 570, 1135);

        circleViews = new View[]{circle1, circle2, circle3, circle4, circle5};

        // The counter's listeners are removed before cancel, because cancel also fires
        // onAnimationEnd, which would otherwise start the wait timer as a second path to the
        // evaluation.
        OnClickListener continueListener = new OnClickListener() {
            public void onClick(View view) {
                // stop animation
                if (counterAnimator != null && counterAnimator.isRunning()) {
                    counterAnimator.removeAllListeners();
                    counterAnimator.cancel();
                    counterAnimator = null;
                }

                // The evaluation follows after 500 ms, the same wait the counter-end path uses.
                startTimedAnimation(500, new CompleteListener() {
                    @Override
                    public void onComplete(String animationName) {
                        displayGameEvaluation();
                    }
                });
            }
        };

        continueButton = new ButtonTextView(this, fontName);
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (49.0 * scale));
        if (adaption.getFindDifferencesContinueButtonResourceId() != 0) {
            continueButton.setBackgroundResource(adaption.getFindDifferencesContinueButtonResourceId());
        } else {
            continueButton.setBackgroundResource(R.drawable.game_find_diff_continue_default);
        }
        continueButton.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));
        continueButton.setGravity(Gravity.CENTER);
        continueButton.setText(R.string.continueGame);
        // Upper-cases the localised label after setting it from the resource.
        continueButton.setText(continueButton.getText().toString().toUpperCase());
        // Hidden until the fifth marker is placed; it then covers the middle placeholders from x
        // 180 to 540, which are hidden by then.
        continueButton.setVisibility(View.INVISIBLE);
        addPressEffect(continueButton);
        placeView(rootLayout, continueButton, 360, 100, 180, 1135);
        continueButton.setOnClickListener(continueListener);

        topMarkers = new LinkedList<ImageView>();
        bottomMarkers = new LinkedList<ImageView>();
        clickPoints = new LinkedList<Point>();

        // e.g. 45 px at scale 0.5; half of it is used to centre a marker on a point.
        circleSize = (int) (90 * scale);

        // The listener is set on the whole root layout, so it receives touches anywhere;
        // handleTouchDown decides whether a touch hit an image.
        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true claims the gesture, so its MOVE and UP events arrive
                            // here; a DOWN that misses both images, or that misses every marker
                            // when five are placed, returns false and leaves the gesture
                            // unclaimed.
                            if (!dragging) {
                                int touchX = (int) event.getRawX();
                                int touchY = (int) event.getRawY();
                                boolean touchHandled = handleTouchDown(touchX, touchY);
                                if (touchHandled) {
                                    dragging = true;
                                }
                                return touchHandled;
                            }
                            return false;
                        // UP always ends a drag.
                        case MotionEvent.ACTION_UP:
                            if (dragging) {
                                dragging = false;
                            }
                            return true;
                        // Moves only act on the marker chosen at the last handled DOWN.
                        case MotionEvent.ACTION_MOVE:
                            if (dragging) {
                                int touchX = (int) event.getRawX();
                                int touchY = (int) event.getRawY();
                                handleTouchMove(touchX, touchY);
                            }
                            return true;
                    }
                } catch (Exception e) {
                    // Any failure is logged locally and reported with the game result id, and the
                    // event is left unconsumed.
                    logger.error("error within FindDifferencesGame touch events!", e);
                    RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within FindDifferencesGame touch events", "", e, gameSession.match.getGameResultDto().getId(), null);
                    return false;
                }
                return true;
            }
        };

        rootLayout.setOnTouchListener(touchListener);

        onAdDisplayStarted();

        // The skip button is added only when the application enables it.
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, createSkipButton(), 40, 40, 660, 20);

        // start counter animation
        startCounter();
    }

    /**
     * Animates the counter linearly from counterProgress to 0. Fresh, it waits 2000 ms and then
     * runs 21000 ms, 23000 ms in all. After a pause, counterElapsed holds the time used: under
     * 2000 the remaining delay is kept with the full 21000 ms, otherwise the rest of the 23000 ms
     * becomes the duration, e.g. 12000 used gives 11000 ms from the saved progress.
     */
    private void startCounter() {
        counterAnimator = ValueAnimator.ofInt(counterProgress, 0);
        if (counterElapsed != -1) {
            if (counterElapsed < 2000) {
                counterAnimator.setDuration(21000);
                counterAnimator.setStartDelay(2000 - counterElapsed);
            } else
                counterAnimator.setDuration(23000 - counterElapsed);
        } else {
            counterAnimator.setDuration(21000);
            counterAnimator.setStartDelay(2000);
        }
        counterAnimator.setInterpolator(new LinearInterpolator());
        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values run from 1000 to 0, so progress / 50 shows 20 down to 0; the text changes
                // only on values that are multiples of 5, since not every integer is delivered.
                int progress = (Integer) animation.getAnimatedValue();

                if (progress % 5 == 0)
                    counterText.setText(progress / 50 + "");

                // The bar width is proportional to progress, e.g. 500 with a 690 px maximum gives
                // 345 px.
                int updatedWidth = (int) (progress * (counterMaxWidth / 1000.0));
                ViewGroup.LayoutParams lp = counterBar.getLayoutParams();
                lp.width = updatedWidth;
                counterBar.setLayoutParams(lp);

                // force refresh
                counterBackground.invalidate();
            }

        });
        // On a natural end, if no result is shown yet, the wait timer starts; pause and continue
        // remove this listener before cancelling, so a cancel never reaches it.
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!resultShown) {
                    counterAnimator = null;
                    // display game evaluation after wait
                    startWaitTimer();
                }
            }
        });
        counterAnimator.start();
    }

    /**
     * Waits 500 minus waitElapsed ms before the evaluation, e.g. 300 ms after a pause that used
     * 200; the animator is kept in waitAnimator so a pause can stop it.
     */
    private void startWaitTimer() {
        // display game evaluation after wait
        waitAnimator = startTimedAnimation(500 - waitElapsed, new CompleteListener() {
            @Override
            public void onComplete(String animationName) {
                waitAnimator = null;
                displayGameEvaluation();
            }
        });
    }

    /**
     * Creates an unplaced marker image, using the adaption marker when it is non-zero and the
     * default otherwise; callers set its size and position.
     */
    private ImageView createMarker() {
        ImageView marker = new ImageView(this);
        if (adaption.getFindDifferenceMarkerResourceId() != 0) {
            marker.setImageResource(adaption.getFindDifferenceMarkerResourceId());
        } else {
            marker.setImageResource(R.drawable.game_find_diff_marker);
        }
        return marker;
    }

    /**
     * Maps a touch to image-local coordinates, then either selects an existing marker for dragging
     * or adds a new one, and returns whether the touch was used. The top image is tested first, so
     * a touch inside both bounds counts for it.
     */
    private boolean handleTouchDown(int x, int y) {
        // transform touch to top image coordinates
        boolean handled = false;

        int adjustedX = 0;
        int adjustedY = 0;

        if (y >= topImage.getTop() && y <= topImage.getBottom() && x >= topImage.getLeft() && x <= topImage.getRight()) {
            adjustedX = x - topImage.getLeft();
            adjustedY = y - topImage.getTop();
        } else if (y >= bottomImage.getTop() && y <= bottomImage.getBottom() && x >= bottomImage.getLeft() && x <= bottomImage.getRight()) {
            adjustedX = x - bottomImage.getLeft();
            adjustedY = y - bottomImage.getTop();
        } else {
            return false;
        }

        // The first marker whose point lies in a circleSize square around the touch wins; e.g.
        // with circleSize 90, a touch at (200, 100) hits a point at (240, 140), as 240 lies in
        // 155..245 and 140 in 55..144.
        for (int i = 0; i < clickPoints.size(); i++) {
            Point currentCircle = clickPoints.get(i);

            if (adjustedX - circleSize / 2 <= currentCircle.x && currentCircle.x <= adjustedX + circleSize / 2 && adjustedY - circleSize / 2 <= currentCircle.y && currentCircle.y < adjustedY + circleSize / 2) {
                // we touch an existing marker, so we start dragging
                logger.debug("Hit existing circle, start dragging");
                activeCircleIndex = i;
                handled = true;
                break;
            }
        }

        // A new marker needs both a miss and fewer than five markers; with five placed, a miss
        // returns false.
        if (!handled && clickPoints.size() < 5) {
            // add new marker
            logger.debug("adding circle at x:" + adjustedX + " y:" + adjustedY);

            ImageView circle = createMarker();
            // Each new marker is added to both images and to clickPoints at the same index.
            // topMarkers, bottomMarkers and clickPoints must stay parallel, because
            // activeCircleIndex indexes all three.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(circleSize, circleSize);
            // The margins put the marker's centre on the touch point in root layout coordinates;
            // the lower copy uses the same local point on the lower image.
            lp.setMargins(topImage.getLeft() + adjustedX - circleSize / 2, topImage.getTop() + adjustedY - circleSize / 2, 0, 0);
            circle.setLayoutParams(lp);
            rootLayout.addView(circle);
            topMarkers.add(circle);

            ImageView circleBottom = createMarker();
            RelativeLayout.LayoutParams lpBottom = new RelativeLayout.LayoutParams(circleSize, circleSize);
            lpBottom.setMargins(bottomImage.getLeft() + adjustedX - circleSize / 2, bottomImage.getTop() + adjustedY - circleSize / 2, 0, 0);
            circleBottom.setLayoutParams(lpBottom);
            rootLayout.addView(circleBottom);
            bottomMarkers.add(circleBottom);

            clickPoints.add(new Point(adjustedX, adjustedY));

            // Hides the placeholder matching the new count, e.g. the third marker hides
            // circleViews[2].
            circleViews[clickPoints.size() - 1].setVisibility(View.INVISIBLE);
            // The fifth marker shows the continue button; the counter keeps running.
            if (clickPoints.size() == 5) {
                continueButton.setVisibility(View.VISIBLE);
            }

            // The new marker becomes the drag target, so the same gesture can move it.
            activeCircleIndex = clickPoints.size() - 1;

            handled = true;
        } else {
            if (!handled)
                logger.debug("reached maximum amount of circles");
        }

        return handled;
    }

    /**
     * Moves the active marker pair under the finger. Coordinates are taken relative to whichever
     * image the finger is over, so dragging from one image onto the other keeps the pair at
     * matching spots; off both images the markers stay where they are.
     */
    private void handleTouchMove(int x, int y) {
        // transform to top image coordinates

        int adjustedX = 0;
        int adjustedY = 0;

        if (y >= topImage.getTop() && y <= topImage.getBottom() && x >= topImage.getLeft() && x <= topImage.getRight()) {
            adjustedX = x - topImage.getLeft();
            adjustedY = y - topImage.getTop();
        } else if (y >= bottomImage.getTop() && y <= bottomImage.getBottom() && x >= bottomImage.getLeft() && x <= bottomImage.getRight()) {
            adjustedX = x - bottomImage.getLeft();
            adjustedY = y - bottomImage.getTop();
        } else {
            return;
        }

        // The margins are changed on the existing params and set back, so the layout is redone.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topMarkers.get(activeCircleIndex).getLayoutParams();
        lp.leftMargin = topImage.getLeft() + adjustedX - circleSize / 2;
        lp.topMargin = topImage.getTop() + adjustedY - circleSize / 2;
        topMarkers.get(activeCircleIndex).setLayoutParams(lp);

        RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams) bottomMarkers.get(activeCircleIndex).getLayoutParams();
        lpBottom.leftMargin = bottomImage.getLeft() + adjustedX - circleSize / 2;
        lpBottom.topMargin = bottomImage.getTop() + adjustedY - circleSize / 2;
        bottomMarkers.get(activeCircleIndex).setLayoutParams(lpBottom);

        // The Point is updated in place, so scoring sees the final drag position.
        clickPoints.get(activeCircleIndex).x = adjustedX;
        clickPoints.get(activeCircleIndex).y = adjustedY;

    }

    /**
     * Shows the evaluation once. It covers the screen, scores the markers, and shows the count
     * found and a percentage summed from the answer distribution; the debrief follows after 2000
     * ms.
     */
    @Override
    protected void onGameEvaluation() {
        boolean success = false;
        // only display game evaluation once
        if (!resultShown) {
            resultShown = true;

            onAdDisplayFinished();

            // add dark overlay to the background
            final RelativeLayout overLayLayout = new RelativeLayout(this);
            // The overlay's empty click handler consumes taps, so nothing beneath it reacts,
            // including the marker touch listener on the root layout.
            overLayLayout.setBackgroundResource(R.color.com_dordezo_black_overlay);
            overLayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Sized 720x1280 plus both offsets on each side and shifted by minus the offsets, so
            // it also covers the area outside the design space.
            placeView(rootLayout, overLayLayout, offsetX * 2 + 720, offsetY * 2 + 1280, 0 - offsetX, 0 - offsetY);

            List<PositionDto> correctPositions = ((FindDifferencesGameDto) gameSession.match.getGameDto()).getDifferences();

            PositionDto dto;
            touchedPositions = new LinkedList<PositionDto>();

            // Points become fractions of the image size, e.g. (360, 101) on a 720x405 view gives
            // (0.5, about 0.25).
            for (int i = 0; i < clickPoints.size(); i++) {
                Point p = clickPoints.get(i);
                dto = new PositionDto();
                dto.setX((float) p.x / topImage.getWidth());
                dto.setY((float) p.y / topImage.getHeight());
                touchedPositions.add(dto);
            }

            // Integer division by 20 turns the matcher's score into a count, e.g. a score of 60
            // gives 3.
            correctCount = DifferenceMatcher.computeScore(touchedPositions, correctPositions) / 20;

            Double[] gameAnswerDistribution = gameSession.match.getGameAnswerDistribution();
            logger.debug("distribution length " + gameAnswerDistribution.length);
            double worsePercentage = 0;
            // Sums the distribution entries from index correctCount * 2 up to 10, so it needs at
            // least 11 entries; e.g. correctCount 3 adds indices 6 to 10, and correctCount 0 adds
            // all 11.
            for (int i = 10; i >= correctCount * 2; i--) {
                worsePercentage = worsePercentage + gameAnswerDistribution[i];
            }

            // Rounded to a whole percent, e.g. 0.237 gives 24; values below 1 are raised to 1.
            int percent = (int) Math.round(worsePercentage * 100);

            if (percent < 1)
                percent = 1; // never show 0!

            // The resource string takes the count first and the percentage second.
            String resultText = String.format(getResources().getString(R.string.findDifferencesResultText), correctCount, percent);

            // Any correct difference is passed to addEvaluationMessage as success.
            if (correctCount != 0)
                success = true;

            addEvaluationMessage(overLayLayout, success, resultText, true);

            startTimedAnimation(2000, new CompleteListener() {
                @Override
                public void onComplete(String animationName) {
                    displayDebrief();
                }
            });
        }
    }

    /**
     * Frees the image halves, records the answer and score in the session's result, sends it and
     * shows the logo screen.
     */
    @Override
    protected void onDebrief() {
        // The halves are recycled just before setContentView replaces the views that show them.
        topHalfBitmap.recycle();
        bottomHalfBitmap.recycle();

        setContentView(R.layout.com_dordezo_empty_layout);

        // store result
        GameResultDto result = gameSession.match.getGameResultDto();
        result.setCanceled(false);

        // answer
        PositioningGameAnswerDto answerDto = new PositioningGameAnswerDto();
        answerDto.setDifferences(touchedPositions);
        answerDto.setTotal(5);
        // The answer holds the normalised points, a total of 5 and the count found; the score
        // below is that count as a share of five, e.g. 3 gives 0.6.
        answerDto.setCorrect(correctCount);

        result.setGameAnswerDto(answerDto);

        // score
        result.setScore(correctCount / 5.0);

        // Sends the result, so the canceled flag, answer and score must all be set before this
        // call.
        sendEvaluateRequest(result);

        // The logo is loaded like the game image, from a file named by hashing its URL, at
        // full-screen design size.
        String logoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
        logoBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(logoUrl) + ".wag",
                (int) (720 * scale), (int) (1280 * scale));


        rootLayout = findViewById(R.id.dordezo_background);
        applyBackground(rootLayout, false, true);
        ImageView logoImage = new ImageView(this);
        logoImage.setImageBitmap(logoBitmap);
        placeView(rootLayout, logoImage, 720, 1280, 0, 0);

        // The logo screen only reacts to touches when banner events exist.
        if (bannerEvents != null && !bannerEvents.isEmpty()) {
            View.OnTouchListener touchListener = createTouchListener(true);
            rootLayout.setOnTouchListener(touchListener);
        }

        addDebriefSkipButton(false, true);
    }

    /**
     * Stops both timers and records how far they got, so onGameResumed can restart them.
     */
    @Override
    protected void onGamePaused() {
        // Elapsed time adds up across repeated pauses, so startCounter can compute what remains.
        // The progress is saved so the counter resumes from the same bar width. A counter still in
        // its 2000 ms start delay has no progress yet and is left to run on. Play time counts from
        // the end of the start delay, so the delay is added.
        if (counterAnimator != null && counterAnimator.isRunning()) {
            if (counterElapsed != -1)
                counterElapsed += counterAnimator.getCurrentPlayTime() + counterAnimator.getStartDelay();
            else
                counterElapsed = counterAnimator.getCurrentPlayTime() + counterAnimator.getStartDelay();
            counterProgress = (int) counterAnimator.getAnimatedValue();
            // The counter is cancelled without its listeners, so its end callback does not start
            // the wait timer.
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            logger.debug("counterAnimation was running, stopping it");
        }
        // The wait timer has no progress to save; only its play time is added up, and
        // startWaitTimer subtracts it from 500.
        if (waitAnimator != null) {
            if (waitElapsed != -1)
                waitElapsed += waitAnimator.getCurrentPlayTime();
            else
                waitElapsed = waitAnimator.getCurrentPlayTime();
            // The wait is also cancelled without its listeners, so no end callback runs.
            waitAnimator.removeAllListeners();
            waitAnimator.cancel();
            waitAnimator = null;
            logger.debug("waitingAnimation was running, stopping it");
        }
    }

    /**
     * Restarts only the timers a pause stopped. counterProgress is reset to 1000 after
     * startCounter has read the saved value, while counterElapsed is kept so the next pause adds
     * to it. waitElapsed returns to -1 after startWaitTimer has used it.
     */
    @Override
    protected void onGameResumed() {
        if (counterProgress != 1000 && counterElapsed != -1) {
            logger.debug("resuming counterAnimation");
            startCounter();
            counterProgress = 1000;
        }
        if (waitElapsed != -1) {
            logger.debug("resuming waitingAnimation");
            startWaitTimer();
            waitElapsed = -1;
        }
    }


    /**
     * No work is needed here when the game finishes.
     */
    @Override
    protected void onGameFinished() {
    }
}
