/*
 * Runs a card-matching memory game inside the SDK's game activity lifecycle. The intro screen
 * shows a looping demo animation. The landscape board holds eight cards in four pairs, cut as
 * square tiles from a media sprite sheet stored on disk. After a 3 second preview, a 20 second
 * countdown bar runs while onCardFlipped receives each flipped card and counts matches and failed
 * attempts. The game ends when all four pairs are matched or when the counter and a short wait
 * step run out; both paths call displayGameEvaluation. onGameEvaluation and onDebrief each run at
 * most once behind a flag, and onGamePaused and onGameResumed save and restore the counter and
 * wait animators through elapsed-time fields.
 */
package com.dordezo.androidsdk.game.matchmakingmemorygame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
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
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.CounterTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.MatchMakingMemoryGameDto;
import com.dordezo.wap.dto.sdk.entities.PairingGameAnswerDto;

public class MatchMakingMemoryGameActivity extends AbstractGameActivity {
    private static final Logger log = new Logger(MatchMakingMemoryGameActivity.class.getSimpleName());

    /**
     * Logo image for the debrief screen, loaded from disk in onDebrief.
     */
    private Bitmap logoBitmap;
    private Bitmap mediaBitmap;
    /**
     * Back image shared by all eight cards, cut once from the media sheet. onDebrief recycles it
     * only after every card has been released, so it has to outlive the cards.
     */
    private Bitmap cardTexture;
    private ImageView counterBackground;
    private ImageView counterBar;
    private CounterTextView counterView;
    /**
     * Counter bar width in pixels at full length. The update listener sets the bar to this width
     * times the animated value divided by 1000.
     */
    private int counterFullWidth;
    /**
     * Exactly eight slots. Entries i and i+4 hold the two halves of the i-th pair.
     */
    private Card[] cards;
    /**
     * The card that is turned up and waiting for its partner, or null while no single card is
     * waiting.
     */
    private Card firstFlippedCard;
    /**
     * Reaches four when the game is won. It picks the distribution index used in the evaluation
     * and is part of the score in onDebrief.
     */
    private int matchedPairs;
    private int failedAttempts;
    /**
     * Null whenever no counter run is active: it is cleared when the counter runs out and when a
     * pause stops it.
     */
    private ValueAnimator counterAnimator;
    private ValueAnimator waitAnimator;
    /**
     * Value the counter animates down from. A fresh run starts at 1000; a pause stores the current
     * value here so that resume continues from it.
     */
    private int remainingCounter = 1000;
    /**
     * Milliseconds the counter has played over earlier runs. -1 means no pause has happened yet,
     * and the counter then gets its full 20000 ms.
     */
    private long elapsedCounter = -1;
    /**
     * Milliseconds the wait step played before a pause, or -1. startWaitAnimation subtracts this
     * from 500, so the first wait lasts 501 ms.
     */
    private long elapsedWait = -1;
    /**
     * Set when the evaluation overlay is built. It blocks a second evaluation and keeps the
     * counter's end listener from starting the wait step after the game was already won.
     */
    private boolean debriefShown = false;
    //avoids a double debrief call
    private boolean finished = false;

    /**
     * Builds the intro screen: a title, a skip button, a demo of the game animated in design units
     * placed through placeView and placeViewAbsolute, a play button and the logo.
     */
    @Override
    protected void onIntroLayout(boolean portrait) {
        setContentView(R.layout.com_dordezo_empty_layout);

        rootLayout = findViewById(R.id.dordezo_background);

        // The scale and offsets are stored in inherited fields before any view is placed. Every
        // placement, and the pixel translations such as -scale * 650, are computed from them.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        applyBackground(rootLayout, true, portrait);

        //title
        FontTextView title = new FontTextView(this, fontName);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100 * scale));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(textColor);
        title.setText(R.string.matchMakingMemoryGameTitle);
        if (portrait) {
            title.setLines(1);
            placeView(rootLayout, title, 640, 240, 40, 150);
        } else {
            title.setLines(1);
            placeView(rootLayout, title, 1100, 120, 90, 30);
        }

        addSkipButton(rootLayout, portrait);

        //animation
        RelativeLayout animationLayout = new RelativeLayout(this);

        // In landscape the whole animation layout is shrunk to 80% about its default pivot, which
        // is its center, before it is placed.
        if (portrait) {
            placeView(rootLayout, animationLayout, 720, 480, 0, 450);
        } else {
            animationLayout.setScaleX(0.8f);
            animationLayout.setScaleY(0.8f);
            placeView(rootLayout, animationLayout, 720, 480, 280, 120);
        }

        //container
        final ImageView container = new ImageView(this);
        container.setAlpha(0f);
        container.setImageResource(R.drawable.introscreen_animation_match_making_container);
        // An animation color of zero means no override, so the drawable keeps its own colors. The
        // same check repeats for each tinted piece below.
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(container.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, container, 650, 390.8, 30, 0);

        //cards
        final ImageView card1 = new ImageView(this);
        card1.setScaleX(0f);
        card1.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card1.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card1, 164.4, 196.68, 30, 0);

        final ImageView card2 = new ImageView(this);
        card2.setScaleX(0f);
        card2.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card2.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card2, 164.4, 196.68, 191.9, 0);

        final ImageView card3 = new ImageView(this);
        card3.setScaleX(0f);
        card3.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card3.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card3, 164.4, 196.68, 353.8, 0);

        final ImageView card4 = new ImageView(this);
        card4.setScaleX(0f);
        card4.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card4.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card4, 164.4, 196.68, 515.7, 0);

        final ImageView card5 = new ImageView(this);
        card5.setScaleX(0f);
        card5.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card5.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card5, 164.4, 196.68, 30, 194.18);

        final ImageView card6 = new ImageView(this);
        card6.setScaleX(0f);
        card6.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card6.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card6, 164.4, 196.68, 191.9, 194.18);

        final ImageView card7 = new ImageView(this);
        card7.setScaleX(0f);
        card7.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card7.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card7, 164.4, 196.68, 353.8, 194.18);

        final ImageView card8 = new ImageView(this);
        card8.setScaleX(0f);
        card8.setImageResource(R.drawable.introscreen_animation_match_making_card);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(card8.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, card8, 164.4, 196.68, 515.7, 194.18);

        //red cards
        final RelativeLayout redCardOne = new RelativeLayout(this);
        redCardOne.setScaleX(0f);
        placeViewAbsolute(animationLayout, redCardOne, 164.4, 196.68, 353.8, 0);

        final ImageView redBorderOne = new ImageView(this);
        redBorderOne.setImageResource(R.drawable.introscreen_animation_match_making_card_red_border);
        placeViewAbsolute(redCardOne, redBorderOne, 164.4, 196.68, 0, 0);

        final ImageView redContentOne = new ImageView(this);
        redContentOne.setImageResource(R.drawable.introscreen_animation_match_making_card_red_content);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(redContentOne.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(redCardOne, redContentOne, 164.4, 196.68, 0, 0);

        final RelativeLayout redCardTwo = new RelativeLayout(this);
        redCardTwo.setScaleX(0f);
        placeViewAbsolute(animationLayout, redCardTwo, 164.4, 196.68, 191.9, 194.18);

        final ImageView redBorderTwo = new ImageView(this);
        redBorderTwo.setImageResource(R.drawable.introscreen_animation_match_making_card_red_border);
        placeViewAbsolute(redCardTwo, redBorderTwo, 164.4, 196.68, 0, 0);

        final ImageView redContentTwo = new ImageView(this);
        redContentTwo.setImageResource(R.drawable.introscreen_animation_match_making_card_red_content);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(redContentTwo.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(redCardTwo, redContentTwo, 164.4, 196.68, 0, 0);

        //timeline
        ImageView timelineDotted = new ImageView(this);
        timelineDotted.setImageResource(R.drawable.introscreen_animation_timeline_dotted);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timelineDotted.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, timelineDotted, 650, 4, 30, 420);

        final ImageView timeline = new ImageView(this);
        // With the pivot at the left edge, scaling X from 1 to 0 shrinks the timeline toward its
        // left end at x 30 rather than toward its middle.
        timeline.setPivotX(0f);
        timeline.setImageResource(R.drawable.introscreen_animation_timeline);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timeline.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, timeline, 650, 4, 30, 420);

        //timer
        final RelativeLayout timerLayout = new RelativeLayout(this);
        // The timer is 40 wide at x 660, so its center is at 680, the timeline's right end (30 +
        // 650). The -650 * scale translation below then carries it along the shrinking end to x
        // 30.
        placeViewAbsolute(animationLayout, timerLayout, 40, 40, 660, 403);

        ImageView timerDot = new ImageView(this);
        timerDot.setImageResource(R.drawable.introscreen_animation_timer_dot);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timerDot.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(timerLayout, timerDot, 10, 10, 15, 15);

        final ImageView timerSpark = new ImageView(this);
        timerSpark.setAlpha(0f);
        timerSpark.setImageResource(R.drawable.introscreen_animation_timer_spark);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timerSpark.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(timerLayout, timerSpark, 33, 40, 3.5, 0);

        ImageView timerText = new ImageView(this);
        timerText.setImageResource(R.drawable.introscreen_animation_timer_text);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timerText.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(animationLayout, timerText, 50, 39, 630, 430);

        //click effects
        final ImageView clickEffectOne = new ImageView(this);
        clickEffectOne.setAlpha(0f);
        clickEffectOne.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(animationLayout, clickEffectOne, 106, 76, 230, 280);

        final ImageView clickEffectTwo = new ImageView(this);
        clickEffectTwo.setAlpha(0f);
        clickEffectTwo.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(animationLayout, clickEffectTwo, 106, 76, 390, 80);

        //hand
        final ImageView hand = new ImageView(this);
        hand.setAlpha(0f);
        hand.setImageResource(R.drawable.introscreen_animation_hand);
        placeViewAbsolute(animationLayout, hand, 78, 90, 270, 320);

        // The intro animation starts after one second, unless the game has started by then, and
        // loops: each end resets every view to its start state and restarts the set on the next
        // main loop pass.
        startTimedAnimation(1000, new CompleteListener() {
            @Override
            public void onComplete(String message) {
                // If play was pressed during the one-second delay, the demo is never built.
                if (gameStarted)
                    return;
                try {
                    //timeline
                    ObjectAnimator timelineScaleX = createKeyframeAnimator(timeline, "scaleX",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    timelineScaleX.setDuration(2160L);
                    timelineScaleX.setStartDelay(1200L);

                    //##timerLayout
                    ObjectAnimator timerLayoutTranslationX = createKeyframeAnimator(timerLayout, "translationX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (-scale * 650)));
                    timerLayoutTranslationX.setDuration(2160L);
                    timerLayoutTranslationX.setStartDelay(1200L);

                    //##timerSpark
                    ObjectAnimator timerSparkScaleX = createKeyframeAnimator(timerSpark, "scaleX",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.09259259f, 0.5f),
                            Keyframe.ofFloat(0.18518518f, 1f),
                            Keyframe.ofFloat(0.2777778f, 0.5f),
                            Keyframe.ofFloat(0.37037036f, 1f),
                            Keyframe.ofFloat(0.46296296f, 0.5f),
                            Keyframe.ofFloat(0.5555556f, 1f),
                            Keyframe.ofFloat(0.6481481f, 0.5f),
                            Keyframe.ofFloat(0.7407407f, 1f),
                            Keyframe.ofFloat(0.8333333f, 0.5f),
                            Keyframe.ofFloat(0.9259259f, 1f),
                            Keyframe.ofFloat(1f, 0.5f));
                    timerSparkScaleX.setDuration(2160L);
                    timerSparkScaleX.setStartDelay(1200L);

                    ObjectAnimator timerSparkScaleY = createKeyframeAnimator(timerSpark, "scaleY",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.09259259f, 0.5f),
                            Keyframe.ofFloat(0.18518518f, 1f),
                            Keyframe.ofFloat(0.2777778f, 0.5f),
                            Keyframe.ofFloat(0.37037036f, 1f),
                            Keyframe.ofFloat(0.46296296f, 0.5f),
                            Keyframe.ofFloat(0.5555556f, 1f),
                            Keyframe.ofFloat(0.6481481f, 0.5f),
                            Keyframe.ofFloat(0.7407407f, 1f),
                            Keyframe.ofFloat(0.8333333f, 0.5f),
                            Keyframe.ofFloat(0.9259259f, 1f),
                            Keyframe.ofFloat(1f, 0.5f));
                    timerSparkScaleY.setDuration(2160L);
                    timerSparkScaleY.setStartDelay(1200L);

                    ObjectAnimator timerSparkAlpha = createKeyframeAnimator(timerSpark, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    // A 1 ms fade makes the spark appear suddenly at 1200 ms instead of fading in.
                    timerSparkAlpha.setStartDelay(1200L);
                    timerSparkAlpha.setDuration(1L);

                    //cards
                    ObjectAnimator card1ScaleX = createKeyframeAnimator(card1, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card1ScaleX.setDuration(600L);
                    card1ScaleX.setStartDelay(0L);

                    ObjectAnimator card2ScaleX = createKeyframeAnimator(card2, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card2ScaleX.setDuration(600L);
                    card2ScaleX.setStartDelay(80L);

                    // card3 grows, holds and then shrinks back. It ends at 120 + 2840 = 2960 ms,
                    // which is the start delay of redCardOne in the same spot.
                    ObjectAnimator card3ScaleX = createKeyframeAnimator(card3, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(0.2535211f, 1f),
                            Keyframe.ofFloat(0.91549295f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    card3ScaleX.setDuration(2840L);
                    card3ScaleX.setStartDelay(120L);

                    ObjectAnimator card4ScaleX = createKeyframeAnimator(card4, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card4ScaleX.setDuration(600L);
                    card4ScaleX.setStartDelay(160L);

                    ObjectAnimator card5ScaleX = createKeyframeAnimator(card5, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card5ScaleX.setDuration(600L);
                    card5ScaleX.setStartDelay(200L);

                    // card6 ends at 240 + 1440 = 1680 ms, the moment redCardTwo starts growing
                    // over it.
                    ObjectAnimator card6ScaleX = createKeyframeAnimator(card6, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(0.5833333f, 1f),
                            Keyframe.ofFloat(0.9166667f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    card6ScaleX.setDuration(1440L);
                    card6ScaleX.setStartDelay(240L);

                    ObjectAnimator card7ScaleX = createKeyframeAnimator(card7, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card7ScaleX.setDuration(600L);
                    card7ScaleX.setStartDelay(280L);

                    ObjectAnimator card8ScaleX = createKeyframeAnimator(card8, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    card8ScaleX.setDuration(600L);
                    card8ScaleX.setStartDelay(320L);

                    //red cards
                    ObjectAnimator redCardOneScaleX = createKeyframeAnimator(redCardOne, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    redCardOneScaleX.setDuration(240L);
                    redCardOneScaleX.setStartDelay(2960L);

                    ObjectAnimator redCardTwoScaleX = createKeyframeAnimator(redCardTwo, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    redCardTwoScaleX.setDuration(240L);
                    redCardTwoScaleX.setStartDelay(1680L);

                    //container
                    ObjectAnimator containerAlpha = createKeyframeAnimator(container, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    // The container fades in over 1280 ms starting at time 0.
                    containerAlpha.setDuration(1280L);

                    //##hand
                    ObjectAnimator handAlpha = createKeyframeAnimator(hand, "alpha",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    handAlpha.setDuration(400L);
                    handAlpha.setStartDelay(240L);

                    // The hand dips to 0.95 scale twice to show a press. The first press is at
                    // 1240 ms, together with clickEffectOne. The second is at fraction 0.7619 of
                    // 1680 ms after 1240, about 2520 ms, just before clickEffectTwo at 2600 ms.
                    ObjectAnimator handScaleX = createKeyframeAnimator(hand, "scaleX",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.04761905f, 0.95f),
                            Keyframe.ofFloat(0.23809524f, 1f),
                            Keyframe.ofFloat(0.7619048f, 1f),
                            Keyframe.ofFloat(0.8095238f, 0.95f),
                            Keyframe.ofFloat(1f, 1f));
                    handScaleX.setDuration(1680L);
                    handScaleX.setStartDelay(1240L);

                    ObjectAnimator handScaleY = createKeyframeAnimator(hand, "scaleY",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.04761905f, 0.95f),
                            Keyframe.ofFloat(0.23809524f, 1f),
                            Keyframe.ofFloat(0.7619048f, 1f),
                            Keyframe.ofFloat(0.8095238f, 0.95f),
                            Keyframe.ofFloat(1f, 1f));
                    handScaleY.setDuration(1680L);
                    handScaleY.setStartDelay(1240L);

                    // Between 1800 and 2440 ms the hand moves 160 right and 200 up, from (270,
                    // 320) to (430, 120), near the second click effect.
                    ObjectAnimator handTranslationX = createKeyframeAnimator(hand, "translationX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (scale * 160)));
                    handTranslationX.setDuration(640L);
                    handTranslationX.setStartDelay(1800L);

                    ObjectAnimator handTranslationY = createKeyframeAnimator(hand, "translationY",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (-scale * 200)));
                    handTranslationY.setDuration(640L);
                    handTranslationY.setStartDelay(1800L);

                    //click effects
                    //##clickEffectOne
                    ObjectAnimator clickOneAlpha = createKeyframeAnimator(clickEffectOne, "alpha",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    clickOneAlpha.setDuration(480L);
                    clickOneAlpha.setStartDelay(1240L);

                    ObjectAnimator clickOneScaleX = createKeyframeAnimator(clickEffectOne, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickOneScaleX.setDuration(480L);
                    clickOneScaleX.setStartDelay(1240L);

                    ObjectAnimator clickOneScaleY = createKeyframeAnimator(clickEffectOne, "scaleY",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickOneScaleY.setDuration(480L);
                    clickOneScaleY.setStartDelay(1240L);

                    //##clickEffectTwo
                    ObjectAnimator clickTwoAlpha = createKeyframeAnimator(clickEffectTwo, "alpha",
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    clickTwoAlpha.setDuration(480L);
                    clickTwoAlpha.setStartDelay(2600L);

                    ObjectAnimator clickTwoScaleX = createKeyframeAnimator(clickEffectTwo, "scaleX",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickTwoScaleX.setDuration(480L);
                    clickTwoScaleX.setStartDelay(2600L);

                    ObjectAnimator clickTwoScaleY = createKeyframeAnimator(clickEffectTwo, "scaleY",
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickTwoScaleY.setDuration(480L);
                    clickTwoScaleY.setStartDelay(2600L);

                    final Handler handler = new Handler(getMainLooper());

                    // The set ends when its last child ends, which is the timeline at 1200 + 2160
                    // = 3360 ms, so one loop takes 3360 ms.
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(
                            timerSparkAlpha,
                            timelineScaleX,
                            timerLayoutTranslationX,
                            timerSparkScaleX,
                            timerSparkScaleY,
                            card1ScaleX, card2ScaleX, card3ScaleX, card4ScaleX, card5ScaleX, card6ScaleX, card7ScaleX, card8ScaleX,
                            redCardOneScaleX, redCardTwoScaleX,
                            containerAlpha,
                            handAlpha, handScaleX, handScaleY, handTranslationX, handTranslationY,
                            clickOneAlpha, clickOneScaleX, clickOneScaleY,
                            clickTwoAlpha, clickTwoScaleX, clickTwoScaleY);
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                log.info("restarting intro animation");
                                //reset
                                timeline.setScaleX(1f);
                                timerSpark.setAlpha(0f);
                                timerLayout.setTranslationX(0);
                                card1.setScaleX(0f);
                                card2.setScaleX(0f);
                                card3.setScaleX(0f);
                                card4.setScaleX(0f);
                                card5.setScaleX(0f);
                                card6.setScaleX(0f);
                                card7.setScaleX(0f);
                                card8.setScaleX(0f);
                                redCardOne.setScaleX(0f);
                                redCardTwo.setScaleX(0f);
                                container.setAlpha(0f);
                                hand.setAlpha(0f);
                                hand.setTranslationX(0);
                                hand.setTranslationY(0);

                                //restart
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (introAnimSet != null)
                                            introAnimSet.start();
                                    }
                                };
                                handler.post(runnable);
                            } catch (Exception e) {
                                log.error("Exception in restarting intro animation", e);
                            }
                        }
                    });
                    introAnimSet.start();
                } catch (Exception e) {
                    log.error("Exception in intro animation", e);
                }
            }
        });

        // The play button and logo are added after the animation layout, so they are placed later
        // in the root layout's children.
        addPlayButton(rootLayout, portrait, false);
        addDordezoLogo(rootLayout, portrait);
    }

    /**
     * Switches to the game: landscape orientation, fresh scale factors and layout, the media
     * loaded, counters reset and the board built. onAdDisplayStarted is called only after the
     * board exists.
     */
    @Override
    protected void onGameStart() {
        // The game board is laid out for landscape only, so the scale factors are built with
        // portrait set to false, which the layout code treats as the game layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        setContentView(R.layout.com_dordezo_empty_layout);

        rootLayout = findViewById(R.id.dordezo_background);

        applyBackground(rootLayout, false, false);

        // The intent extras are expected to be present, since getString is called on them without
        // a check.
        Bundle bundle = getIntent().getExtras();
        zoneId = bundle.getString("zoneId");

        //load the media file
        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        mediaBitmap = BitmapFactory.decodeFile(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag");

        // The card array and both counts are reset on each start, before setupBoard fills them.
        cards = new Card[8];
        matchedPairs = 0;
        failedAttempts = 0;

        setupBoard();

        onAdDisplayStarted();
    }

    /**
     * Lays out the board with cards 260 * scale in size and 20 * scale apart. It cuts the pair
     * images from the media sheet, adds the counter and an optional skip button, and then shows
     * every card face up for a 3 second preview.
     */
    private void setupBoard() {
        int cardSize = (int) (260 * scale);
        int cardDistance = (int) (20 * scale);

        //get the pairs to use
        int pairs = ((MatchMakingMemoryGameDto) gameSession.match.getGameDto()).getMaxCards();

        // When maxCards is above 8, maxCards / 2 candidate ids are shuffled and the first four are
        // used. For example, 12 gives ids 0 to 5 in random order. Otherwise ids 0 to 3 are used in
        // order. Only indices 0 to 3 are read below.
        int[] pairIds = null;
        if (8 < pairs) {
            pairIds = new int[pairs / 2];
            for (int i = 0; i < pairIds.length; i++) {
                pairIds[i] = i;
            }
            ArrayShuffler.shuffle(pairIds);
        } else {
            pairIds = new int[4];
            for (int i = 0; i < pairIds.length; i++) {
                pairIds[i] = i;
            }
        }
        // Slot indices 0 to 7 are shuffled separately from the pairs, so the two halves of a pair
        // get random slots.
        int[] cardIds = new int[8];
        for (int i = 0; i < cardIds.length; i++) {
            cardIds[i] = i;
        }
        ArrayShuffler.shuffle(cardIds);

        // The sheet is treated as a grid of square tiles, five to a row, each tile being a fifth
        // of the width. A 1000 px wide sheet gives 200 px tiles.
        int textureSize = mediaBitmap.getWidth() / 5;
        log.info("bitmap width " + mediaBitmap.getWidth());
        log.info("bitmap height " + mediaBitmap.getHeight());
        log.info("textureWidth " + textureSize);

        //texture shared by all cards
        cardTexture = Bitmap.createBitmap(mediaBitmap, 4 * textureSize, 2 * textureSize, textureSize, textureSize);

        //loads the pairs
        for (int i = 0; i < 4; i++) {
            Bitmap frontBitmap;
            Bitmap backBitmap;

            int pairId = pairIds[i];
            // Ids 0 to 4 take column pairId, with the front image in row 0 and the back image in
            // row 1. Higher ids take column pairId - 5, rows 2 and 3. With 200 px tiles, id 2
            // gives front (400, 0) and back (400, 200), and id 6 gives front (200, 400) and back
            // (200, 600).
            boolean fromLowerRows = pairId > 4; //pairs above 4 are cut from the lower two rows of the media
            if (fromLowerRows) {
                frontBitmap = Bitmap.createBitmap(mediaBitmap, (pairId - 5) * textureSize, 2 * textureSize, textureSize, textureSize);
                backBitmap = Bitmap.createBitmap(mediaBitmap, (pairId - 5) * textureSize, 3 * textureSize, textureSize, textureSize);
            } else {
                frontBitmap = Bitmap.createBitmap(mediaBitmap, pairId * textureSize, 0, textureSize, textureSize);
                backBitmap = Bitmap.createBitmap(mediaBitmap, pairId * textureSize, textureSize, textureSize, textureSize);
            }

            // cards[i] and cards[i + 4] share the pairId but carry the two different tile images,
            // so a match pairs two distinct pictures. Both get the same board origin (offsetX +
            // 90, offsetY + 120) scaled, plus their shuffled slot index.
            cards[i] = new Card(this, rootLayout, cardIds[i], pairId, frontBitmap,
                    cardTexture, (int) ((offsetX + 90) * scale), (int) ((offsetY + 120) * scale), cardDistance, cardSize);
            cards[i + 4] = new Card(this, rootLayout, cardIds[i + 4], pairId, backBitmap,
                    cardTexture, (int) ((offsetX + 90) * scale), (int) ((offsetY + 120) * scale), cardDistance, cardSize);
        }
        // The full sheet is not read again after the tiles are cut.
        mediaBitmap.recycle();

        counterBackground = new ImageView(this);
        // A non-zero adaption resource overrides the default counter background. The bar color
        // below is chosen the same way.
        if (adaption.getCounterBackgroundLandscapeResourceId() != 0)
            counterBackground.setImageResource(adaption.getCounterBackgroundLandscapeResourceId());
        else
            counterBackground.setImageResource(R.drawable.game_counter_background_landscape);
        placeView(rootLayout, counterBackground, 700, 40, 290, 60);

        counterBar = new ImageView(this);
        if (adaption.getCounterColorResourceId() != 0)
            counterBar.setBackgroundResource(adaption.getCounterColorResourceId());
        else
            counterBar.setBackgroundResource(R.color.com_dordezo_counter_color);
        placeView(rootLayout, counterBar, 690, 30, 295, 65);
        // This is read right after placeView and relies on it having set the layout params. Every
        // later bar width is a fraction of this value.
        counterFullWidth = counterBar.getLayoutParams().width;

        counterView = new CounterTextView(this, fontName);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * scale));
        counterView.setGravity(Gravity.CENTER);
        counterView.setTextColor(Color.WHITE);
        // The number sits over the left end of the counter background, sharing its origin (290,
        // 60).
        placeView(rootLayout, counterView, 40, 40, 290, 60);

        //flip all cards, so users can watch at them for 3 secs
        for (int i = 0; i < cards.length; i++) {
            cards[i].flip();
            cards[i].enabled = false;
        }

        //add skip button
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, createSkipButton(), 40, 40, 1200, 20);

        // The values 1 to 2 are never read; this animator only serves as a 3000 ms timer that ends
        // the preview.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 2);
        valueAnimator.setDuration(3000L);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onPreviewFinished();
            }
        });
        valueAnimator.start();
    }

    /**
     * Flips every card back and enables it, then starts the countdown, so the clock only runs once
     * the player can act.
     */
    private void onPreviewFinished() {
        //flip all cards
        for (int i = 0; i < cards.length; i++) {
            cards[i].flip();
            cards[i].enabled = true;
        }

        startCounterAnimation();
    }

    /**
     * Animates the counter from remainingCounter down to 0 in a straight line. It drives both the
     * number and the bar width, and when it runs out it hands over to the wait step.
     */
    private void startCounterAnimation() {
        counterAnimator = ValueAnimator.ofInt(remainingCounter, 0);
        // A fresh run gets 20000 ms. After a pause it gets 20000 minus the played total: for
        // example, after 8000 ms at value 600 it runs from 600 to 0 over 12000 ms, keeping the
        // same rate.
        if (elapsedCounter == -1)
            counterAnimator.setDuration(20000L);
        else
            counterAnimator.setDuration(20000L - elapsedCounter);
        counterAnimator.setInterpolator(new LinearInterpolator());
        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animationValue = (int) animation.getAnimatedValue();

                // The text is updated only when the value is divisible by 5, and shows value / 50
                // + 1. So 1000 shows 21, 500 shows 11, and 45 and 0 both show 1: the display
                // counts from 21 down to 1.
                if (animationValue % 5 == 0)
                    counterView.setText((animationValue / 50 + 1) + "");

                // Example: with a full width of 690 px, a value of 500 gives 500 * 0.69 = 345 px.
                int width = (int) (animationValue * (counterFullWidth / 1000.0));
                ViewGroup.LayoutParams layoutParams = counterBar.getLayoutParams();
                layoutParams.width = width;
                counterBar.setLayoutParams(layoutParams);
                counterBackground.invalidate();
            }
        });
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs both on a natural end and on cancel. A pause removes the listeners
                // before cancelling, so only a run-out or a cancel after a win arrives here, and a
                // win has set debriefShown only if evaluation already ran.
                if (!debriefShown) {
                    log.info("counter run out");
                    // Cleared first so that a pause during the wait step no longer finds this
                    // finished animator.
                    counterAnimator = null;
                    startWaitAnimation();
                }
            }
        });
        counterAnimator.start();
    }

    /**
     * Adds a short wait after the counter runs out before the evaluation. The duration is 500 -
     * elapsedWait: the first call gives 501 ms, and after a pause at 200 ms played the resumed
     * wait is 300 ms.
     */
    private void startWaitAnimation() {
        waitAnimator = startTimedAnimation(500 - elapsedWait, new CompleteListener() {
            @Override
            public void onComplete(String message) {
                // Cleared so that a later pause doesn't try to save a finished wait.
                waitAnimator = null;
                displayGameEvaluation();
            }
        });
    }

    /**
     * Handles each flipped card: the first card of a turn waits in firstFlippedCard, and the
     * second one either completes a pair or triggers a half-second reveal before both turn back.
     */
    public void onCardFlipped(final Card card) {
        if (firstFlippedCard == null) {
            firstFlippedCard = card;
            // Disabling the first card stops a second tap on it from being paired with itself.
            firstFlippedCard.enabled = false;
        } else {
            // A match is decided by pairId alone, since the two halves carry different images.
            if (firstFlippedCard.pairId == card.pairId) { //same pair, mark it
                card.enabled = false;
                firstFlippedCard.enabled = false;
                markPairMatched(card, firstFlippedCard);
                firstFlippedCard = null;
                matchedPairs++;

                // On the fourth pair the evaluation waits 1 s, so the last match stays visible.
                if (matchedPairs == 4) {
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 2);
                    valueAnimator.setDuration(1000L);
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            displayGameEvaluation();
                        }
                    });
                    valueAnimator.start();
                    // Cancelling fires onAnimationEnd of the counter; this is why that listener
                    // checks debriefShown, and displayGameEvaluation is relied on to guard a second call.
                    // After the counter ran out it is null, and the wait step ends the game as well.
                    if (counterAnimator != null)
                        counterAnimator.cancel();
                }
            } else { //different pair, reset after half a sec
                // Every card is disabled for the 500 ms in which both wrong cards are shown, so no
                // third card can be turned. After that, both are flipped back and all cards are
                // re-enabled.
                setCardsEnabled(false);
                failedAttempts++;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 1);
                valueAnimator.setDuration(500L);
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        firstFlippedCard.flip();
                        card.flip();
                        firstFlippedCard = null;

                        setCardsEnabled(true);
                    }
                });
                valueAnimator.start();
            }
        }
    }

    private void setCardsEnabled(boolean enabled) {
        for (int i = 0; i < cards.length; i++) {
            cards[i].enabled = enabled;
        }
    }

    private void markPairMatched(Card card1, Card card2) {
        card1.markMatched();
        card2.markMatched();
    }

    /**
     * Runs at most once because of debriefShown. It ends the ad display, covers the board with an
     * overlay, shows a text with the matched pairs and a percentage from the answer distribution,
     * and calls displayDebrief 2 s later.
     */
    @Override
    protected void onGameEvaluation() {
        if (!debriefShown) {
            debriefShown = true;

            onAdDisplayFinished();

            RelativeLayout overlayLayout = new RelativeLayout(this);
            overlayLayout.setBackgroundResource(R.color.com_dordezo_black_overlay);
            overlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //consume click events
                }
            });
            // The overlay spans the 1280 x 720 design area plus the offset on each side, placed at
            // minus the offset, so the margins are covered too. Its empty click handler takes
            // taps, so the cards below can no longer be flipped.
            placeView(rootLayout, overlayLayout, offsetX * 2 + 1280, offsetY * 2 + 720, 0 - offsetX, 0 - offsetY);

            // The distribution has to hold at least 11 entries, since the loop below reads index
            // 10.
            Double[] distribution = gameSession.match.getGameAnswerDistribution();
            log.info("distribution length " + distribution.length);
            int minIndex = 0;
            // Matched pairs map to the starting index: 0 to 0, 1 to 3, 2 to 5, 3 to 8 and 4 to 10.
            switch (matchedPairs) {
                case 1:
                    minIndex = 3;
                    break;
                case 2:
                    minIndex = 5;
                    break;
                case 3:
                    minIndex = 8;
                    break;
                case 4:
                    minIndex = 10;
                    break;
                default:
                    minIndex = 0;
                    break;
            }

            double p = 0;
            // Sums the entries from minIndex through 10. With 4 pairs this is distribution[10]
            // alone; with 0 pairs it is all eleven entries.
            for (int i = 10; i >= minIndex; i--) {
                p += distribution[i];
            }

            // The sum is turned into a whole percent and floored at 1, so 0.004 rounds to 0 and is
            // shown as 1, and 0.234 is shown as 23.
            p = (int) Math.round(100 * p);
            if (p < 1)
                p = 1;

            String description = String.format(getResources().getString(R.string.matchMakingMemoryGameDebriefText), matchedPairs, (int) p);
            // The message counts as positive when at least one pair was matched.
            addEvaluationMessage(overlayLayout, matchedPairs > 0, description, false);

            startTimedAnimation(2000L, new CompleteListener() {
                @Override
                public void onComplete(String message) {
                    displayDebrief();
                }
            });
        }
    }

    /**
     * Stops a running counter or wait step and records how far it got, so onGameResumed can
     * continue it with the remaining time.
     */
    @Override
    protected void onGamePaused() {
        if (counterAnimator != null && counterAnimator.isRunning()) {
            // Play time is added to the earlier total. For example, two pauses after 5000 ms and
            // then 3000 ms of play give 8000.
            if (elapsedCounter != -1)
                elapsedCounter += counterAnimator.getCurrentPlayTime();
            else
                elapsedCounter = counterAnimator.getCurrentPlayTime();

            remainingCounter = (int) counterAnimator.getAnimatedValue();
            // Listeners are removed before cancel, because a cancel would otherwise fire the end
            // listener and start the wait step or the evaluation.
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            log.info("counterAnimation was running, stopping it");
        }
        // The wait step is saved the same way, and its listener is removed so that the evaluation
        // isn't shown on cancel.
        if (waitAnimator != null && waitAnimator.isRunning()) {
            if (elapsedWait != -1)
                elapsedWait += waitAnimator.getCurrentPlayTime();
            else
                elapsedWait = waitAnimator.getCurrentPlayTime();

            waitAnimator.removeAllListeners();
            waitAnimator.cancel();
            waitAnimator = null;
            log.info("waitingAnimation was running, stopping it");
        }
    }

    /**
     * Continues whatever onGamePaused stopped, using the saved value and elapsed time.
     */
    @Override
    protected void onGameResumed() {
        // The counter resumes only when a pause saved a value below 1000. remainingCounter is
        // reset after the start, because startCounterAnimation has already read it.
        if (remainingCounter != 1000 && elapsedCounter != -1) {
            log.info("resuming counterAnimation");
            startCounterAnimation();
            remainingCounter = 1000;
        }
        // The wait step resumes whenever a pause recorded its elapsed time.
        if (elapsedWait != -1) {
            log.info("resuming waitingAnimation");
            startWaitAnimation();
        }
    }

    @Override
    protected void onGameFinished() {}

    /**
     * Runs at most once because of finished. It frees the board, sends the game result and shows
     * the logo screen.
     */
    @Override
    protected void onDebrief() {
        if (!finished) {
            finished = true;

            // The cards are released before the texture they share is recycled.
            for (int i = 0; i < cards.length; i++) {
                cards[i].release();
            }

            cardTexture.recycle();

            // The fresh layout replaces the board, so rootLayout has to be looked up again below.
            setContentView(R.layout.com_dordezo_empty_layout);

            //set the player's game result
            GameResultDto gameResultDto = gameSession.match.getGameResultDto();
            gameResultDto.setCanceled(false);

            PairingGameAnswerDto gameAnswerDto = new PairingGameAnswerDto();
            // The pair count is fixed at 4. Total attempts add the matches to the failures: 3
            // matches and 5 failed attempts give 8.
            gameAnswerDto.setAmountOfPairs(4);
            gameAnswerDto.setFailedAttempts(failedAttempts);
            gameAnswerDto.setTotalAttempts(matchedPairs + failedAttempts);
            gameAnswerDto.setCorrect(matchedPairs);
            gameResultDto.setGameAnswerDto(gameAnswerDto);

            //result
            gameResultDto.setScore((double) matchedPairs / 4.0);

            sendEvaluateRequest(gameResultDto);

            rootLayout = findViewById(R.id.dordezo_background);

            applyBackground(rootLayout, false, false);

            String logoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
            // The logo is loaded from its URL hash with bounds scaled from 720 and 1280.
            logoBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(logoUrl) + ".wag", (int) (scale * 720), (int) (scale * 1280));

            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(logoBitmap);

            placeView(rootLayout, imageView, 1280, 720, 0, 0);

            addDebriefSkipButton(true, true);

            // A touch listener is set on the layout only when banner events exist.
            if (bannerEvents != null && !bannerEvents.isEmpty()) {
                View.OnTouchListener touchListener = createTouchListener(false);
                rootLayout.setOnTouchListener(touchListener);
            }
        }
    }
}
