/*
 * Runs a timed image-and-question game as an Android activity, moving through four screens in
 * turn: a looping intro animation, a game screen, a question screen, and an evaluation overlay
 * followed by a debrief screen. On the game screen, a blurred copy of the campaign image goes into
 * a RubberView laid over the sharp image. Beside it, a counter bar shrinks from 1000 to 0 over ten
 * seconds after a two-second delay. When the counter ends, four shuffled answers appear together
 * with a seven-second timeout. Either an answer (through the evaluation overlay) or the timeout
 * leads to the debrief, which sends the score and shows the banner logo. Pausing saves the
 * counter's and timeout's elapsed times in fields, and resuming restarts them with only the
 * remaining time.
 */
package com.dordezo.androidsdk.game.rubbergame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.androidsdk.game.AbstractGameActivity;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.util.ArrayShuffler;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.BlurHelper;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.CounterTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.QuestionAnswerDto;
import com.dordezo.wap.dto.sdk.entities.QuestionGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.RubberGameDto;

import java.util.List;

/**
 * Implements the Rubbergame which consists of an intro, game, evaluation and debrief screen.
 */
public class RubberGameActivity extends AbstractGameActivity {

    private static final Logger logger = new Logger(RubberGameActivity.class.getSimpleName());
    /**
     * Image loaded in onGameStart and recycled in onDebrief, so it must not be used after the
     * debrief has started.
     */
    private Bitmap mediaBitmap;
    private ImageView counterBackground;
    private ImageView counterColorView;
    /**
     * Full height of the counter bar as set in its layout params when the game screen is built;
     * startCounter scales this value down as the counter falls.
     */
    private int counterHeight;
    private CounterTextView counterText;
    /**
     * Start value for the counter animator. 1000 means a full bar. A pause stores the current
     * value here, and onGameResumed resets it to 1000 once the resumed animator has been created
     * from it.
     */
    private int remainingCounter = 1000;
    private ValueAnimator counterAnimator;
    private boolean answeredCorrectly;
    /**
     * Milliseconds the counter has run, including its start delay. -1 means it has never been
     * paused, which startCounter treats as a fresh start with the full two-second delay.
     */
    private long counterElapsed = -1;
    /**
     * Milliseconds the question timeout has run before a pause, or -1 if it has not been paused.
     * startTimeout subtracts it from 7000 to get the remaining wait.
     */
    private long timeoutElapsed = -1;
    private ValueAnimator timeoutAnimator;
    /**
     * Set once the evaluation overlay has been shown, so a second answer tap cannot show it again.
     */
    private boolean debriefShown = false;
    /**
     * Set at the start of onDebrief. It blocks a second debrief and any later evaluation, for
     * example when both the timeout and the evaluation timer end up calling displayDebrief.
     */
    private boolean finished = false;
    /**
     * Stays null if the timeout fires before any tap, and is then passed on as is to the result
     * DTO in onDebrief.
     */
    private QuestionAnswerDto selectedAnswer;
    private Bitmap logoBitmap;

    /**
     * Index of the last stroke drawn by the intro's frame animator. The update listener fires many
     * times per integer value, so this guard makes each of the 19 frames draw only once.
     */
    private int introFrame = -1;


    /**
     * Creates the intro screen.
     *
     * @param portrait true, if the screen should be rendered in portrait mode.
     */
    @Override
    protected void onIntroLayout(final boolean portrait) {
        RelativeLayout midLayout;

        // Starts from the empty layout and places every view in code, so rootLayout has to be
        // looked up again after each setContentView.
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = this.findViewById(R.id.dordezo_background);

        // The scale and offsets are stored before any view is created, because the text sizes
        // below are multiplied by scale. For example, with scale 1.5 the title becomes 150 px.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        applyBackground(rootLayout, true, portrait);

        FontTextView title = new FontTextView(this, fontName);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(100 * scale));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(textColor);
        title.setText(R.string.rubberGameTitle);
        if (portrait) {
            placeView(rootLayout, title, 640, 120, 40, 170);
        } else {
            placeView(rootLayout, title, 640, 120, 320, 60);
        }

        addSkipButton(rootLayout, portrait);

        // Uses a fixed font name instead of the configured fontName, so this line keeps its look
        // whatever the adaption sets.
        FontTextView descriptionText = new FontTextView(this, "RobotoCondensed-Bold");
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
        descriptionText.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_explanation_font_color));
        descriptionText.setText(R.string.spotGameDescription);
        if (portrait) {
            descriptionText.setGravity(Gravity.CENTER);
            placeView(rootLayout, descriptionText, 360, 60, 180, 764);
        } else {
            descriptionText.setGravity(Gravity.START);
            placeView(rootLayout, descriptionText, 360, 60, 692, 325);
        }

        FontTextView midTitle = new FontTextView(this, fontName);
        midTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (45 * scale));
        midTitle.setLines(2);
        midTitle.setTextColor(textColor);
        // Casts the session's game DTO to RubberGameDto, so this screen only works when the match
        // carries a rubber game.
        midTitle.setText(((RubberGameDto) gameSession.match.getGameDto()).getQuestion().getCaption());
        if (adaption.isTextShadowEnabled()) {
            midTitle.setShadowLayer(1f, 3f, 3f, Color.BLACK);
        }
        if (portrait) {
            midTitle.setGravity(Gravity.CENTER);
            placeView(rootLayout, midTitle, 660, 80, 30, 820);
        } else {
            midTitle.setGravity(Gravity.START);
            placeView(rootLayout, midTitle, 660, 80, 694, 381);
        }

        // Wrapper for all intro layouts
        midLayout = new RelativeLayout(this);
        if (portrait) {
            // The wrapper uses 720×480 design units; the placeViewAbsolute coordinates below are
            // relative to this wrapper, not to the screen.
            placeView(rootLayout, midLayout, 720, 480, 0, 280);
        } else {
            placeView(rootLayout, midLayout, 720, 480, 27, 112);
            // In landscape the intro area is shrunk to 90% of its size so it fits beside the text.
            midLayout.setScaleX(0.9f);
            midLayout.setScaleY(0.9F);
        }

        final ImageView matchMakingImage = new ImageView(this);
        matchMakingImage.setAlpha(0f);
        matchMakingImage.setImageResource(R.drawable.introscreen_animation_match_making_container);
        // An animation colour of 0 means none is configured, and the drawable keeps its own
        // colours; the same check repeats for each tinted intro image.
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(matchMakingImage.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(midLayout, matchMakingImage, 600, 390.8, 60, 50);

        final ImageView rubberImage = new ImageView(this);
        rubberImage.setAlpha(0f);
        rubberImage.setImageResource(R.drawable.introscreen_animation_rubber_image);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(rubberImage.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(midLayout, rubberImage, 400, 296.6, 160, 129);

        Bitmap pointerBitmap;
        // Creates a small 59×36 bitmap filled with white and hands it to IntroRubberView. The view
        // itself is sized to 592×354 design units times scale, for example 296×177 px at scale
        // 0.5.
        pointerBitmap = Bitmap.createBitmap(59, 36, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(pointerBitmap);
        c.drawColor(Color.WHITE);
        final IntroRubberView pointer = new IntroRubberView(this, pointerBitmap, (int)(592 * scale), (int)(354 * scale));
        pointer.setAlpha(0f);
        placeViewAbsolute(midLayout, pointer, 592, 354, 64, 69);

        final ImageView questionImage = new ImageView(this);
        questionImage.setAlpha(0f);
        questionImage.setImageResource(R.drawable.introscreen_animation_questionscreen);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(questionImage.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(midLayout, questionImage, 600, 360, 60, 65);

        // Groups the unselected and selected answer images, so the alpha and scale animators on
        // spotLayout act on both together.
        RelativeLayout spotLayout = new RelativeLayout(this);
        spotLayout.setAlpha(0f);
        placeViewAbsolute(midLayout, spotLayout, 200, 36, 370, 328);

        final ImageView spotUnselected = new ImageView(this);
        spotUnselected.setImageResource(R.drawable.introscreen_animation_unselected_answer);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(spotUnselected.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(spotLayout, spotUnselected, 200, 36, 0, 0);
        final ImageView spotSelected = new ImageView(this);
        spotSelected.setAlpha(0f);
        spotSelected.setImageResource(R.drawable.introscreen_animation_selected_answer);
        placeViewAbsolute(spotLayout, spotSelected, 200, 36, 0, 0);

        final ImageView gameClickAnimation = new ImageView(this);
        gameClickAnimation.setAlpha(0f);
        gameClickAnimation.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(midLayout, gameClickAnimation, 100, 70, 425, 300);

        final ImageView gameHandAnimation = new ImageView(this);
        gameHandAnimation.setAlpha(0f);
        gameHandAnimation.setImageResource(R.drawable.introscreen_animation_hand);
        placeViewAbsolute(midLayout, gameHandAnimation, 78, 90, 460, 420);

        // Waits one second before building and starting the looping intro animation, which leaves
        // time for a fast tap on the play button to start the game first.
        startTimedAnimation(1000, new CompleteListener() {
            @Override
            public void onComplete(String info) {
                // GO tapped within this second has already started the game
                if (gameStarted) {
                    return;
                }
                try {
                    // The frame fades in over 960 ms. When it ends, the rubber image is shown at
                    // once and the stroke frame animator starts, so the strokes begin at about 960
                    // ms into each loop.
                    ObjectAnimator matchMakingAnimationAlpha1 = createKeyframeAnimator(matchMakingImage, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
                    matchMakingAnimationAlpha1.setDuration(960);
                    matchMakingAnimationAlpha1.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            rubberImage.setAlpha(1f);
                            // Linear int animator from 0 to 18 over 1000 ms, giving 19 frames of
                            // about 53 ms each. For example, at 500 ms it yields 0 + 0.5 × 18 = 9
                            // and draws the case 9 stroke.
                            final ValueAnimator moveAnimator = ValueAnimator.ofInt(0, 18);
                            moveAnimator.setDuration(1000);
                            moveAnimator.setInterpolator(new LinearInterpolator());
                            moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    try {
                                        // introFrame is not reset between loops. Each loop still
                                        // starts at 0 right after ending at 18, so the first frame
                                        // of the next loop differs from the stored value and is
                                        // drawn.
                                        switch ((Integer) animation.getAnimatedValue()) {
                                            case 0:
                                                if (introFrame != 0) {
                                                    // Each case passes four fixed values between 0 and 1
                                                    // straight to drawStroke; changing one only changes
                                                    // that single frame.
                                                    pointer.drawStroke(0.15F, 0.4F, 0.4F, 0.15F);
                                                    introFrame = 0;
                                                }
                                                break;
                                            case 1:
                                                if (introFrame != 1) {
                                                    pointer.drawStroke(0.4F, 0.15F, 0.2F, 0.55F);
                                                    introFrame = 1;
                                                }
                                                break;
                                            case 2:
                                                if (introFrame != 2) {
                                                    pointer.drawStroke(0.2F, 0.55F, 0.4F, 0.35F);
                                                    introFrame = 2;
                                                }
                                                break;
                                            case 3:
                                                if (introFrame != 3) {
                                                    pointer.drawStroke(0.2F, 0.55F, 0.5F, 0.25F);
                                                    introFrame = 3;
                                                }
                                                break;
                                            case 4:
                                                if (introFrame != 4) {
                                                    pointer.drawStroke(0.5F, 0.25F, 0.2375F, 0.6875F);
                                                    introFrame = 4;
                                                }
                                                break;
                                            case 5:
                                                if (introFrame != 5) {
                                                    pointer.drawStroke(0.2375F, 0.6875F, 0.5F, 0.4F);
                                                    introFrame = 5;
                                                }
                                                break;
                                            case 6:
                                                if (introFrame != 6) {
                                                    pointer.drawStroke(0.2375F, 0.6875F, 0.63125F, 0.25625F);
                                                    introFrame = 6;
                                                }
                                                break;
                                            case 7:
                                                if (introFrame != 7) {
                                                    pointer.drawStroke(0.63125F, 0.25625F, 0.2381F, 0.8406F);
                                                    introFrame = 7;
                                                }
                                                break;
                                            case 8:
                                                if (introFrame != 8) {
                                                    pointer.drawStroke(0.2381F, 0.8406F, 0.5F, 0.55F);
                                                    introFrame = 8;
                                                }
                                                break;
                                            case 9:
                                                if (introFrame != 9) {
                                                    pointer.drawStroke(0.2381F, 0.8406F, 0.7619F, 0.2594F);
                                                    introFrame = 9;
                                                }
                                                break;
                                            case 10:
                                                if (introFrame != 10) {
                                                    pointer.drawStroke(0.7619F, 0.2594F, 0.5F, 0.65F);
                                                    introFrame = 10;
                                                }
                                                break;
                                            case 11:
                                                if (introFrame != 11) {
                                                    pointer.drawStroke(0.369F, 0.8453F, 0.6F, 0.6F);
                                                    introFrame = 11;
                                                }
                                                break;
                                            case 12:
                                                if (introFrame != 12) {
                                                    pointer.drawStroke(0.369F, 0.8453F, 0.831F, 0.3547F);
                                                    introFrame = 12;
                                                }
                                                break;
                                            case 13:
                                                if (introFrame != 13) {
                                                    pointer.drawStroke(0.831F, 0.3547F, 0.6F, 0.7F);
                                                    introFrame = 13;
                                                }
                                                break;
                                            case 14:
                                                if (introFrame != 14) {
                                                    pointer.drawStroke(0.831F, 0.3547F, 0.4845F, 0.8727F);
                                                    introFrame = 14;
                                                }
                                                break;
                                            case 15:
                                                if (introFrame != 15) {
                                                    pointer.drawStroke(0.4845F, 0.8727F, 0.85F, 0.55F);
                                                    introFrame = 15;
                                                }
                                                break;
                                            case 16:
                                                if (introFrame != 16) {
                                                    pointer.drawStroke(0.85F, 0.55F, 0.725F, 0.8F);
                                                    introFrame = 16;
                                                }
                                                break;
                                            case 17:
                                                if (introFrame != 17) {
                                                    pointer.drawStroke(0.725F, 0.8F, 0.9F, 0.7F);
                                                    introFrame = 17;
                                                }
                                                break;
                                            case 18:
                                                if (introFrame != 18) {
                                                    pointer.drawStroke(0.9F, 0.7F, 0.8F, 0.8F);
                                                    introFrame = 18;
                                                }
                                                break;
                                        }
                                    } catch (Exception e) {
                                        // A failing frame is only logged, so the rest of the intro
                                        // keeps running.
                                        logger.error("Exception in intro animation", e);
                                    }
                                }
                            });
                            moveAnimator.start();
                        }
                    });


                    // The pointer fades in over the first 960 ms, together with the frame.
                    ObjectAnimator magicEyeAnimationAlpha1 = createKeyframeAnimator(pointer, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
                    magicEyeAnimationAlpha1.setDuration(960);

                    // The pointer then fades out from 2040 to 2680 ms of each loop.
                    ObjectAnimator magicEyeAnimationAlpha2 = createKeyframeAnimator(pointer, "alpha", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(1f, 0f));
                    magicEyeAnimationAlpha2.setDuration(640);
                    magicEyeAnimationAlpha2.setStartDelay(2040);

                    // The rubber image and the frame (next animator) both fade out between 3200
                    // and 3560 ms.
                    ObjectAnimator rubberImageAnimationAlpha1 = createKeyframeAnimator(rubberImage, "alpha", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(1f, 0f));
                    rubberImageAnimationAlpha1.setDuration(360);
                    rubberImageAnimationAlpha1.setStartDelay(3200);

                    ObjectAnimator frameAnimationAlpha1 = createKeyframeAnimator(matchMakingImage, "alpha", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(1f, 0f));
                    frameAnimationAlpha1.setDuration(360);
                    frameAnimationAlpha1.setStartDelay(3200);

                    // The question screen fades in from 3080 ms and is fully visible at 3080 +
                    // 0.2727 × 2200 ≈ 3680 ms. It stays until 3080 + 0.7273 × 2200 ≈ 4680 ms and
                    // is gone at 5280 ms.
                    ObjectAnimator questionViewAnimationAlpha1 = createKeyframeAnimator(questionImage, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.27272728f, 1f), Keyframe.ofFloat(0.72727275f, 1f), Keyframe.ofFloat(1f, 0f));
                    questionViewAnimationAlpha1.setDuration(2200);
                    questionViewAnimationAlpha1.setStartDelay(3080);

                    // The hand moves up by 82 design units times scale between 3400 and 3800 ms.
                    ObjectAnimator handInAnimationPosY = createKeyframeAnimator(gameHandAnimation, "translationY", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, (float)(-82 * scale)));
                    handInAnimationPosY.setDuration(400);
                    handInAnimationPosY.setStartDelay(3400);

                    // Hand alpha: fully visible at 3400 + 0.2128 × 1880 ≈ 3800 ms, held until 3400
                    // + 0.6809 × 1880 ≈ 4680 ms, and gone at 5280 ms, matching the question
                    // screen's fade.
                    ObjectAnimator handInAnimationAlpha1 = createKeyframeAnimator(gameHandAnimation, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.21276596f, 1f), Keyframe.ofFloat(0.68085104f, 1f), Keyframe.ofFloat(1f, 0f));
                    handInAnimationAlpha1.setDuration(1880);
                    handInAnimationAlpha1.setStartDelay(3400);

                    // A press effect: the scale drops to 0.95 at 3840 + 0.2 × 400 = 3920 ms and is
                    // back to 1 at 4240 ms. The same timing is used for the answer spot below.
                    ObjectAnimator handInAnimationScaleX = createKeyframeAnimator(gameHandAnimation, "scaleX", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    handInAnimationScaleX.setDuration(400);
                    handInAnimationScaleX.setStartDelay(3840);

                    ObjectAnimator handInAnimationScaleY = createKeyframeAnimator(gameHandAnimation, "scaleY", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    handInAnimationScaleY.setDuration(400);
                    handInAnimationScaleY.setStartDelay(3840);

                    // The spot container is fully visible from about 3080 + 0.2542 × 2200 ≈ 3640
                    // ms to 3080 + 0.7458 × 2200 ≈ 4720 ms, and fades out by 5280 ms.
                    ObjectAnimator spotContainerAnimationAlpha1 = createKeyframeAnimator(spotLayout, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.2542373f, 1f), Keyframe.ofFloat(0.7457627f, 1f), Keyframe.ofFloat(1f, 0f));
                    spotContainerAnimationAlpha1.setDuration(2200);
                    spotContainerAnimationAlpha1.setStartDelay(3080);

                    ObjectAnimator spotContainerAnimationScaleX = createKeyframeAnimator(spotLayout, "scaleX", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    spotContainerAnimationScaleX.setDuration(400);
                    spotContainerAnimationScaleX.setStartDelay(3840);

                    ObjectAnimator spotContainerAnimationScaleY = createKeyframeAnimator(spotLayout, "scaleY", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    spotContainerAnimationScaleY.setDuration(400);
                    spotContainerAnimationScaleY.setStartDelay(3840);

                    // The selected image fades in from 3800 to 3960 ms, and no animator here fades
                    // it out again; the end listener resets it.
                    ObjectAnimator spotClickAnimationAlpha1 = createKeyframeAnimator(spotSelected, "alpha", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
                    spotClickAnimationAlpha1.setDuration(160);
                    spotClickAnimationAlpha1.setStartDelay(3800);

                    // The click effect grows from scale 0 to 1 while fading from 1 to 0, between
                    // 3800 and 4280 ms.
                    ObjectAnimator clickAnimationAlpha1 = createKeyframeAnimator(gameClickAnimation, "alpha", Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(1f, 0f));
                    clickAnimationAlpha1.setDuration(480);
                    clickAnimationAlpha1.setStartDelay(3800);

                    ObjectAnimator clickAnimationScaleX = createKeyframeAnimator(gameClickAnimation, "scaleX", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
                    clickAnimationScaleX.setDuration(480);
                    clickAnimationScaleX.setStartDelay(3800);

                    ObjectAnimator clickAnimationScaleY = createKeyframeAnimator(gameClickAnimation, "scaleY", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
                    clickAnimationScaleY.setDuration(480);
                    clickAnimationScaleY.setStartDelay(3800);

                    final Handler handler = new Handler(getMainLooper());
                    // All animators play together, so one loop lasts until the latest end, 5280
                    // ms, where the question screen, hand and spot all finish.
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(
                            matchMakingAnimationAlpha1,
                            magicEyeAnimationAlpha1, magicEyeAnimationAlpha2,
                            rubberImageAnimationAlpha1,
                            frameAnimationAlpha1,
                            questionViewAnimationAlpha1,
                            handInAnimationPosY, handInAnimationAlpha1, handInAnimationScaleX, handInAnimationScaleY,
                            spotContainerAnimationAlpha1, spotContainerAnimationScaleX, spotContainerAnimationScaleY,
                            spotClickAnimationAlpha1,
                            clickAnimationAlpha1, clickAnimationScaleX, clickAnimationScaleY
                    );
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                // These views would keep their last values between loops
                                // (spotSelected ends at alpha 1), so they are zeroed here and the
                                // next loop starts like the first.
                                matchMakingImage.setAlpha(0f);
                                rubberImage.setAlpha(0f);
                                spotSelected.setAlpha(0f);
                                pointer.clear();
                                // The restart is posted to the main looper instead of calling
                                // start from inside the set's own end callback, so it runs after
                                // this callback has returned.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // introAnimSet is read again when the posted message runs,
                                        // so a field that is null by then stops the loop.
                                        if (introAnimSet != null) {
                                            introAnimSet.start();
                                        }
                                    }
                                };
                                handler.post(runnable);
                            } catch (Exception e) {
                                logger.error("Exception in restarting intro animation", e);
                            }
                        }
                    });
                    introAnimSet.start();
                    logger.debug("started animations");
                } catch (Exception e) {
                    logger.error("Exception in intro animation", e);
                }
            }
        });
        // Added after the intro views, so the play button is placed above the intro area.
        addPlayButton(rootLayout, portrait, false);

        addDordezoLogo(rootLayout, portrait);
    }


    /**
     * Method is called when the game starts. Renders the game screen.
     */
    @Override
    protected void onGameStart() {
        // The game, question and debrief screens are always built for landscape, whatever
        // orientation the intro used.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // recalculate scale
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
        // The scale is recomputed for landscape because the orientation may have changed since the
        // intro layout.
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = this.findViewById(R.id.dordezo_background);

        applyBackground(rootLayout, false, false);

        // The cached media file name is the storage directory plus the URL's hash plus ".wag", the
        // same scheme onDebrief uses for the logo.
        String mediaUrl =  gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        String hashedFileName = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag";
        // Requests 720×405 design units times scale, while the view below is 1123×632 units.
        mediaBitmap = BitmapLoader.load(hashedFileName, (int)(720 * scale), (int)(405 * scale));
        logger.debug("media size after loading is "+mediaBitmap.getWidth()+"x"+mediaBitmap.getHeight());

        ImageView media = new ImageView(this);
        media.setImageBitmap(mediaBitmap);
        placeView(rootLayout, media, 1123, 632, 44, 44);

        // For example, at scale 0.5 the RubberView gets 561×316 px.
        int newWidth = (int)(1123 * scale);
        int newHeight = (int)(632 * scale);


        // The blur is applied twice at radius 25, first while loading and again on the result. The
        // RubberView is placed at the same spot and size as the sharp image, and is added after it
        // so it sits above it.
        RubberView mediaView = new RubberView(this, BlurHelper.blur(BlurHelper.loadBlurred(hashedFileName, 25, this), 25, this), newWidth, newHeight);
        placeView(rootLayout, mediaView, 1123, 632, 44, 44);

        counterBackground = new ImageView(this);
        if (adaption.getCounterBackgroundPortraitResourceId() != 0) {
            counterBackground.setBackgroundResource(adaption.getCounterBackgroundPortraitResourceId());
        } else {
            counterBackground.setBackgroundResource(R.drawable.game_counter_background_portrait);
        }
        // With the skip button enabled, the counter views move down 30 design units to make room
        // for the skip image at y 20.
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            placeView(rootLayout, counterBackground, 40, 632, 1200, 74);
        } else {
            placeView(rootLayout, counterBackground, 40, 632, 1200, 44);
        }

        // The coloured bar is 10 units smaller than its background in each direction and inset by
        // 5, so a 5-unit border of the background stays visible.
        counterColorView = new ImageView(this);
        if (adaption.getCounterColorResourceId() != 0) {
            counterColorView.setBackgroundResource(adaption.getCounterColorResourceId());
        } else {
            counterColorView.setBackgroundResource(R.color.com_dordezo_counter_color);
        }
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            placeView(rootLayout, counterColorView, 30, 622, 1205, 79);
        } else {
            placeView(rootLayout, counterColorView, 30, 622, 1205, 49);
        }
        // Must be read after placeView has set the layout params, or startCounter would scale from
        // a wrong height.
        counterHeight = counterColorView.getLayoutParams().height;

        counterText = new CounterTextView(this, fontName);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(25 * scale));
        counterText.setGravity(Gravity.CENTER);
        counterText.setTextColor(Color.WHITE);
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            placeView(rootLayout, counterText, 40, 40, 1200, 661);
        } else {
            placeView(rootLayout, counterText, 40, 40, 1200, 631);
        }

        // Marks the start of the ad display; onGameEvaluation marks its end with
        // onAdDisplayFinished.
        onAdDisplayStarted();

        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            View skipImage = createSkipButton();
            placeView(rootLayout, skipImage, 40, 40, 1200, 20);
        }

        startCounter();
    }

    /**
     * Starts the counter for the rubber game (this is the countdown for the visualization of the rubber game).
     */
    private void startCounter() {
        // Counts down from remainingCounter, which is 1000 on a fresh start and the saved value
        // after a pause.
        counterAnimator = ValueAnimator.ofInt(remainingCounter, 0);
        // When resuming before the two-second delay was over, the remaining delay runs and then
        // the full ten seconds. When resuming after it, the animator runs for the rest of the 12
        // seconds. For example, a pause at 5000 ms saved 700, and the counter then runs 700 to 0
        // in 7000 ms, keeping the rate at 100 per second.
        if (counterElapsed != -1L) {
            if (counterElapsed < 2000L) {
                counterAnimator.setDuration(10000);
                counterAnimator.setStartDelay(2000 - counterElapsed);
            } else {
                counterAnimator.setDuration(12000 - counterElapsed);
            }
        } else {
            // Fresh start: 2000 ms delay, then 10000 ms for 1000 steps.
            counterAnimator.setDuration(10000);
            counterAnimator.setStartDelay(2000);
        }

        counterAnimator.setInterpolator(new LinearInterpolator());
        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                    int counter = (Integer) animation.getAnimatedValue();
                    // 100 counter steps make one second, so the label shows counter / 100 (1000
                    // gives "10", 350 gives "3"). It is only updated on multiples of 10.
                    if (counter % 10 == 0) {
                        counterText.setText("" + counter / 100);
                    }

                    // The bar height is proportional to the counter. For example, counter 250 with
                    // counterHeight 600 gives 150 px.
                    int height = (int)(counter * (counterHeight/1000.0));
                    RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) counterColorView.getLayoutParams());
                    lp.height = height;

                if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
                    // The top margin grows by the height lost (600 − 150 = 450 px in that
                    // example), so the bar shrinks from the top and its bottom edge stays fixed.
                    // 79 and 49 match the bar's y placement.
                    lp.topMargin = (int)((offsetY + 79) * scale + (counterHeight - height));
                } else {
                    lp.topMargin = (int)((offsetY + 49) * scale + (counterHeight - height));
                }
                    counterColorView.setLayoutParams(lp);
                    counterBackground.invalidate();
                }
            });
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A natural end of the counter leads to the question. A pause removes this
                // listener before cancelling, so a cancel does not trigger it.
                showQuestion();
            }
        });
        counterAnimator.start();
    }

    /**
     * Displays the rubber game's question.
     */
    private void showQuestion() {
        View.OnClickListener answerButtonClickListener;

        // Replaces the game screen entirely, so the media views and counter views are gone from
        // here on.
        setContentView(R.layout.com_dordezo_empty_layout);
        // Only the first four answers are shown; the code indexes 0 to 3 into this list, so it
        // needs at least four entries.
        final List<QuestionAnswerDto> answers = ((RubberGameDto) gameSession.match.getGameDto()).getQuestion().getPossibleAnswers();

        // answerOrder maps each button slot to an answer index; it starts as the identity 0, 1, 2,
        // 3 and is then shuffled.
        final int[] answerOrder = new int[4];
        for (int i = 0; i < answerOrder.length; i++) {
            answerOrder[i] = i;
        }
        ArrayShuffler.shuffle(answerOrder);
        ArrayShuffler.shuffle(answerOrder);
        Button[] buttons = new Button[4];

        answerButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button's tag holds its slot as text ("0" to "3"). For example, with
                // answerOrder {2, 0, 3, 1}, tapping the button tagged "0" selects answers.get(2).
                int viewNumber = Integer.parseInt(view.getTag().toString());

                selectedAnswer = answers.get(answerOrder[viewNumber]);

                if (answers.get(answerOrder[viewNumber]).isCorrect()) {
                    logger.debug("answer was correct");
                    answeredCorrectly = true;
                } else {
                    logger.debug("answer was wrong");
                    answeredCorrectly = false;
                }

                // The tap is kept and evaluation follows 500 ms later. The question timeout keeps
                // running, so the debriefShown and finished flags decide which screen is shown.
                startTimedAnimation(500, new CompleteListener() {
                    @Override
                    public void onComplete(String info) {
                        displayGameEvaluation();
                    }
                });



            }
        };

        // Looked up again because setContentView above replaced the previous root.
        rootLayout = this.findViewById(R.id.dordezo_background);

        applyBackground(rootLayout, false, false);

        FontTextView title = new FontTextView(this,fontName);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(49 * scale));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(textColor);
        title.setText(((RubberGameDto) gameSession.match.getGameDto()).getQuestion().getCaption());
        if (adaption.isTextShadowEnabled()) {
            title.setShadowLayer(1f, 3f, 3f, Color.BLACK);
        }
        placeView(rootLayout, title, 1200, 80, 40, 160);

        Button answerButton1 = createAnswerButton();
        answerButton1.setOnClickListener(answerButtonClickListener);
        // The four buttons form a 2×2 grid (x 60 or 670, y 360 or 530). Each caption sits 15 units
        // in and 5 units down inside its button.
        placeView(rootLayout, answerButton1, 550, 110, 60, 360);

        final FontTextView answerText1 = new FontTextView(this, fontName);
        answerText1.setMaxLines(2);
        answerText1.setGravity(Gravity.CENTER);
        answerText1.setText(answers.get(answerOrder[0]).getCaption());
        answerText1.setTextColor(textColor);
        answerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(69 * scale));

        placeView(rootLayout, answerText1, 500, 100, 75, 365);

        Button answerButton2 = createAnswerButton();
        answerButton2.setOnClickListener(answerButtonClickListener);
        placeView(rootLayout, answerButton2, 550, 110, 670, 360);


        final FontTextView answerText2 = new FontTextView(this, fontName);
        answerText2.setMaxLines(2);
        answerText2.setGravity(Gravity.CENTER);
        answerText2.setText(answers.get(answerOrder[1]).getCaption());
        answerText2.setTextColor(textColor);
        answerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(69 * scale));

        placeView(rootLayout, answerText2, 500, 100, 695, 365);


        Button answerButton3 = createAnswerButton();
        answerButton3.setOnClickListener(answerButtonClickListener);
        placeView(rootLayout, answerButton3, 550, 110, 60, 530);


        final FontTextView answerText3 = new FontTextView(this, fontName);
        answerText3.setMaxLines(2);
        answerText3.setGravity(Gravity.CENTER);
        answerText3.setText(answers.get(answerOrder[2]).getCaption());
        answerText3.setTextColor(textColor);
        answerText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(69 * scale));
        placeView(rootLayout, answerText3, 500, 100, 75, 535);

        Button answerButton4 = createAnswerButton();
        answerButton4.setOnClickListener(answerButtonClickListener);
        placeView(rootLayout, answerButton4, 550, 110, 670, 530);

        final FontTextView answerText4 = new FontTextView(this, fontName);
        answerText4.setMaxLines(2);
        answerText4.setGravity(Gravity.CENTER);
        answerText4.setText(answers.get(answerOrder[3]).getCaption());
        answerText4.setTextColor(textColor);
        answerText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(69 * scale));
        placeView(rootLayout, answerText4, 500, 100, 695, 535);

        // The button array and tags are set after the click listener was created; this works
        // because the listener only reads the tag when a tap happens.
        buttons[0] = answerButton1;
        buttons[1] = answerButton2;
        buttons[2] = answerButton3;
        buttons[3] = answerButton4;

        buttons[0].setTag("0");
        buttons[1].setTag("1");
        buttons[2].setTag("2");
        buttons[3].setTag("3");

        // Runs once, after the first layout pass. It waits until answerText4, the last caption
        // added, is laid out, reads each caption's current size and applies the smallest to all
        // four. For example, sizes 69, 52, 60 and 69 all become 52.
        answerText4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older versions
                // only have the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    answerText4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    answerText4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int text1Size = answerText1.getCurrentTextSize();
                int text2Size = answerText2.getCurrentTextSize();
                int text3Size = answerText3.getCurrentTextSize();
                int text4Size = answerText4.getCurrentTextSize();

                logger.debug("answerText1 size "+text1Size);
                logger.debug("answerText2 size "+text2Size);
                logger.debug("answerText3 size "+text3Size);
                logger.debug("answerText4 size "+text4Size);

                if (text1Size > text2Size) {
                    text1Size = text2Size;
                }
                if (text1Size > text3Size) {
                    text1Size = text3Size;
                }
                if (text1Size > text4Size) {
                    text1Size = text4Size;
                }

                answerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
                answerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
                answerText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
                answerText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
            }
        });
        // The timeout starts only once the question screen is built.
        startTimeout();
    }

    /**
     * Starts the timeout for the rubber game. (The counter after which the debrief screen is display (if
     * the user does not select an answer)).
     */
    private void startTimeout() {
        // The returned animator is kept so onGamePaused can cancel it. After a pause, only the
        // rest runs; for example, 3000 ms already elapsed leaves 4000 ms.
        timeoutAnimator = startTimedAnimation(7000 - timeoutElapsed, new CompleteListener() {
            @Override
            public void onComplete(String info) {
               logger.debug("timeout Question");
               // The timeout goes straight to the debrief and skips the evaluation overlay. If no
               // answer was given, answeredCorrectly is still false and the score becomes 0.
               displayDebrief();
            }
        });
    }

    /**
     * Helper method to create the answer buttons.
     *
     * @return the created Button.
     */
    private Button createAnswerButton() {
        Button answerButton = new Button(this);
        // An adaption resource id of 0 means none is configured, and the default drawable is used.
        if (adaption.getGameAnswerButtonResourceId() != 0) {
            answerButton.setBackgroundResource(adaption.getGameAnswerButtonResourceId());
        } else {
            answerButton.setBackgroundResource(R.drawable.game_spot_answer_default);
        }
        addPressEffect(answerButton);
        return answerButton;
    }


    /***
     * Presents the evaluation screen. User will see if he answered the question right or wrong. Presenting is done
     * in an overlay over the question screen.
     */
    @Override
    protected void onGameEvaluation() {
        // Returns early if the evaluation was already shown or the debrief has started, so a late
        // timer callback cannot stack a second overlay.
        if (debriefShown || finished) {
            return;
        }
        debriefShown = true;

        onAdDisplayFinished();

        // add black overlay
        RelativeLayout result = new RelativeLayout(this);
        result.setBackgroundResource(R.color.com_dordezo_black_overlay);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks so the question screen below can no longer be used
            }
        });
        // The overlay is widened by offsetX and offsetY on each side and shifted by them, so it
        // also covers the margins outside the 1280×720 design area.
        placeView(rootLayout, result, 1280 + (2 * offsetX), 720 + (2 * offsetY), 0-offsetX, 0-offsetY);

        // add message showing whether the answer was correct or wrong
        Double[] distribution = gameSession.match.getGameAnswerDistribution();
        logger.debug("distribution length "+distribution.length);
        // Element 10 of the distribution times 100, rounded, with a floor of 1. For example, 0.456
        // gives 46, and 0.004 rounds to 0 and is raised to 1. This number is only used in the
        // message for a correct answer.
        int correctAnswers = (int) Math.round(distribution[10] * 100);
        if (correctAnswers < 1) {
            correctAnswers = 1;
        }
        String message = "";
        if (answeredCorrectly) {
            message = String.format(getResources().getString(R.string.rubberGameDebriefTextCorrect), correctAnswers);
        } else {
            message = getResources().getString(R.string.rubberGameDebriefTextFaulty);
        }
        addEvaluationMessage(result, answeredCorrectly, message, false);

        // wait two seconds
        startTimedAnimation(2000, new CompleteListener() {
            @Override
            public void onComplete(String info) {
                // If the timeout already started the debrief, finished is set and this call
                // returns at once.
                displayDebrief();
            }
        });
    }

    /**
     * Method called when debrief screen is displayed. Debrief screen is the advertisement and banner associated
     * with the game.
     */
    @Override
    protected void onDebrief() {
        // Blocks a second debrief, for example the timeout firing after the evaluation timer.
        if (finished) {
            return;
        }
        finished = true;

        // Recycled before the content view is replaced, so the media image must not be drawn again
        // after this point.
        mediaBitmap.recycle();

        setContentView(R.layout.com_dordezo_empty_layout);
        // The result is filled in before any debrief view is built. It is marked as not canceled,
        // with score 1.0 for a correct answer and 0.0 otherwise, including when no answer was
        // given.
        GameResultDto resultDto = gameSession.match.getGameResultDto();
        resultDto.setCanceled(false);
        QuestionGameAnswerDto answerDto = new QuestionGameAnswerDto();
        answerDto.setAnswer(selectedAnswer);
        resultDto.setGameAnswerDto(answerDto);
        if (answeredCorrectly) {
            resultDto.setScore(1.0);
        } else {
            resultDto.setScore(0.0);
        }
        sendEvaluateRequest(resultDto);

        rootLayout = this.findViewById(R.id.dordezo_background);
        applyBackground(rootLayout, false, false);

        String logoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
        String hashedFileName = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(logoUrl) + ".wag";
        // The logo uses the same cache file name scheme as the media and fills the whole 1280×720
        // design area.
        logoBitmap = BitmapLoader.load(hashedFileName,(int)(720 * scale), (int)(1280 * scale));

        ImageView debriefBannerImage = new ImageView(this);
        debriefBannerImage.setImageBitmap(logoBitmap);

        placeView(rootLayout, debriefBannerImage, 1280, 720, 0, 0);

        addDebriefSkipButton(true, true);

        // The whole root reacts to touches only when there are banner events.
        if (bannerEvents != null && !bannerEvents.isEmpty()) {
            View.OnTouchListener listener = createTouchListener(false);
            rootLayout.setOnTouchListener(listener);
        }
    }


    /**
     * Method called when user presses the 'home button' of its smartphone and therefore leaves the app. We stop all
     * currently running animations.
     */
    @Override
    protected void onGamePaused() {
        // Only a running counter is saved and stopped, and the field is nulled so a second pause
        // does nothing.
        if (counterAnimator != null && counterAnimator.isRunning()) {
            if (counterElapsed != -1L) {
                // Later pauses add the resumed animator's play time. The first pause adds the
                // start delay to the play time, so the total counts from when the counter was
                // first started; for example, 2000 + 3000 = 5000 ms.
                counterElapsed += counterAnimator.getCurrentPlayTime();
            } else {
                counterElapsed = counterAnimator.getStartDelay() + counterAnimator.getCurrentPlayTime();
            }
            remainingCounter = (Integer) counterAnimator.getAnimatedValue();
            // Listeners are removed before cancel because cancel also calls onAnimationEnd, which
            // would otherwise show the question right away.
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            logger.debug("counterAnimation was running, stopping it");
        }
        // The timeout is handled the same way; removing its listeners keeps the cancel from
        // opening the debrief.
        if (timeoutAnimator != null && timeoutAnimator.isRunning()) {
            if (timeoutElapsed != -1L) {
                timeoutElapsed += timeoutAnimator.getCurrentPlayTime();
            } else {
                timeoutElapsed = timeoutAnimator.getCurrentPlayTime();
            }
            timeoutAnimator.removeAllListeners();
            timeoutAnimator.cancel();
            timeoutAnimator = null;
            logger.debug("waitingAnimation was running, stopping it");
        }
    }

    /**
     * Method called when user returns to the app. (and the app is again displayed).
     */
    @Override
    protected void onGameResumed() {
        // Restarts the counter only if it was stopped partway. remainingCounter is reset to 1000
        // after startCounter has already built the animator from the saved value.
        if (remainingCounter != 1000 && counterElapsed != -1L) {
            logger.debug("resuming counterAnimation");
            startCounter();
            remainingCounter = 1000;
        }
        // A saved timeout elapsed time means the question timeout was interrupted, so only its
        // remaining time is started again.
        if (timeoutElapsed != -1L) {
            logger.debug("resuming waitingAnimation");
            startTimeout();
        }
    }

    /**
     * Does nothing here; mediaBitmap is recycled in onDebrief instead.
     */
    @Override
    protected void onGameFinished() {}
}
