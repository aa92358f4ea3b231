/*
 * Runs a one-handed bandit mini game in three phases: an intro screen whose card animation loops
 * until the game starts, a landscape game screen, and a debrief. On the game screen the downloaded
 * media image is cut into five vertical strips, and the player taps the three middle reels to spin
 * and stop them while a counter drains over about 13 seconds. When the counter and a short wait
 * run out, onGameEvaluation scores the reels' stop offsets and shows the score with a percentile
 * overlay, and onDebrief sends the result and shows the banner logo. The reels, their bitmaps, the
 * finished and resultShown guards and the elapsed-time fields shared by pause and resume tie the
 * phases together, so onGameStart must run before evaluation or debrief read the reels.
 */
package com.dordezo.androidsdk.game.onehandedbanditgame;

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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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
import com.dordezo.wap.dto.sdk.entities.AlignmentGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;

import java.io.File;

public class OneHandedBanditGameActivity extends AbstractGameActivity {

    private static final Logger log = new Logger(OneHandedBanditGameActivity.class.getSimpleName());

    /**
     * Filled in onGameStart with five entries: indices 0 and 4 are fixed edge strips with no touch
     * listener and no blur view, and 1 to 3 are the playable reels that evaluation and debrief
     * read.
     */
    private BanditReel[] reels;
    /**
     * Strip bitmaps cut from the media image, one per reel; they are kept alive while the reels
     * show them and are recycled in onDebrief.
     */
    private Bitmap[] reelBitmaps;

    /**
     * Non-null only while the short wait between the counter reaching zero and the evaluation is
     * pending; onGamePaused uses it to measure and cancel that wait.
     */
    private ValueAnimator waitingAnimator;

    /**
     * Banner logo loaded in onDebrief at up to 720 x 1280 scaled pixels.
     */
    private Bitmap logoBitmap;


    /**
     * Builds the intro screen, with a title, skip, play and logo buttons, and a looping demo
     * animation of a hand tapping the third tile.
     */
    @Override
    protected void onIntroLayout(boolean portrait) {
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);

        // Scale and offsets go into inherited fields before any view is placed, because every
        // pixel size computed below multiplies by scale.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;
        applyBackground(rootLayout, true, portrait);

        FontTextView title = new FontTextView(this, fontName);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100.0 * scale));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(textColor);
        title.setText(R.string.oneHandedGameTitle);
        if (portrait) {
            title.setLines(1);
            placeView(rootLayout, title, 640.0, 120.0, 40.0, 150.0);
        } else {
            title.setLines(1);
            placeView(rootLayout, title, 1100.0, 120.0, 90.0, 30.0);
        }

        addSkipButton(rootLayout, portrait);

        final RelativeLayout animationContainer = new RelativeLayout(this);
        if (portrait) {
            placeView(rootLayout, animationContainer, 720.0, 480.0, 0.0, 340);
        } else {
            // In landscape the whole demo is shrunk to 95 percent so it fits beside the title.
            animationContainer.setScaleX(0.95f);
            animationContainer.setScaleY(0.95f);
            placeView(rootLayout, animationContainer, 720.0, 480.0, 280, 160);
        }

        final RelativeLayout cardContainer = new RelativeLayout(this);
        placeViewAbsolute(animationContainer, cardContainer, 500.0, 300.0, 110.0, 0.0);

        final ImageView cardContainerImage = new ImageView(this);
        cardContainerImage.setImageResource(R.drawable.introscreen_animation_match_making_container);
        // Tinting happens only when the adaption sets a non-transparent animation colour;
        // otherwise each drawable keeps its own colours.
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(cardContainerImage.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, cardContainerImage, 500.0, 300.0, 0.0, 0.0);

        // The first and third tiles each use two copies of the same drawable; the second copy sits
        // at -300 in the last coordinate, one card height away, and each pair is later handed to a
        // PairSwingAnimator.
        final ImageView card1left = new ImageView(this);
        card1left.setScaleType(ImageView.ScaleType.MATRIX);
        card1left.setImageResource(R.drawable.introscreen_animation_one_handed_element1);
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(card1left.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, card1left, 167.7, 300.0, 0.0, 0.0);

        final ImageView card1right = new ImageView(this);
        card1right.setScaleType(ImageView.ScaleType.MATRIX);
        card1right.setImageResource(R.drawable.introscreen_animation_one_handed_element1);
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(card1right.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, card1right, 167.7, 300.0, 0.0, -300.0);

        // The middle tile is a single image with the default scale type and is never animated.
        final ImageView card2 = new ImageView(this);
        card2.setImageResource(R.drawable.introscreen_animation_one_handed_element2);
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(card2.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, card2, 167.7, 300.0, 166.0, 0.0);

        final ImageView card3left = new ImageView(this);
        card3left.setScaleType(ImageView.ScaleType.MATRIX);
        card3left.setImageResource(R.drawable.introscreen_animation_one_handed_element3);
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(card3left.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, card3left, 167.7, 300.0, 332.0, 0.0);

        final ImageView card3right = new ImageView(this);
        card3right.setScaleType(ImageView.ScaleType.MATRIX);
        card3right.setImageResource(R.drawable.introscreen_animation_one_handed_element3);
        if (adaption.getAnimationColor() != Color.TRANSPARENT) {
            DrawableCompat.setTint(card3right.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(cardContainer, card3right, 167.7, 300.0, 332.0, -300.0);

        // MATRIX scale type makes the view draw through its image matrix, so each swinging tile
        // gets a matrix that fits the bitmap into a 167.7 x 300 unit box, centred and keeping its
        // aspect ratio. The same source rectangle, taken from element1's bitmap, is reused for the
        // element3 copies.
        Bitmap cardBitmap = ((BitmapDrawable) card1left.getDrawable()).getBitmap();
        int width = cardBitmap.getWidth();
        int height = cardBitmap.getHeight();

        // For example, with scale 1.5 the box is 251 x 450 pixels, and 450 is also the height
        // passed to both PairSwingAnimators.
        int targetWidth = (int) (167.7 * scale);
        int targetHeight = (int) (300.0 * scale);
        RectF src = new RectF(0, 0, width, height);
        RectF dst = new RectF(0, 0, targetWidth, targetHeight);
        Matrix matrix = card1left.getImageMatrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        card1left.setImageMatrix(matrix);

        matrix = card1right.getImageMatrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        card1right.setImageMatrix(matrix);

        matrix = card3left.getImageMatrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        card3left.setImageMatrix(matrix);

        matrix = card3right.getImageMatrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        card3right.setImageMatrix(matrix);

        final PairSwingAnimator left = new PairSwingAnimator(targetHeight, card1left, card1right, true);
        final PairSwingAnimator right = new PairSwingAnimator(targetHeight, card3left, card3right, false);

        // The red layer lies exactly over the third tile and starts transparent; it fades in when
        // the demo hand "taps".
        final ImageView redLayer = new ImageView(this);
        redLayer.setAlpha(0.0f);
        redLayer.setImageResource(R.drawable.introscreen_animation_one_handed_element_red);
        placeViewAbsolute(cardContainer, redLayer, 167.7, 300.0, 332.0, 0);

        final ImageView clickEffect = new ImageView(this);
        clickEffect.setAlpha(0.0f);
        clickEffect.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(animationContainer, clickEffect, 106.0, 76.0, 530.0, 120.0);

        // The hand and click effect start invisible so nothing shows before the timed animation
        // begins.
        final ImageView hand = new ImageView(this);
        hand.setAlpha(0.0f);
        hand.setImageResource(R.drawable.introscreen_animation_hand);
        placeViewAbsolute(animationContainer, hand, 78.0, 90.0, 581.0, 320.0);

        // The intro animation starts after 1000 ms, unless the game has started by then.
        startTimedAnimation(1000, new CompleteListener() {
            @Override
            public void onComplete(String name) {
                // If the player pressed play within the first second, the intro animation is never
                // started.
                if (gameStarted) {
                    return;
                }
                try {
                    // Handler on the main looper, used below to restart the animation set from
                    // outside its own end callback.
                    final Handler handler = new Handler(OneHandedBanditGameActivity.this.getMainLooper());
                    left.start();
                    right.start();

                    // Timeline in ms: the hand fades in over 400 and moves up 160 units and left
                    // 10 over 800. At 960 the click effect grows and fades and the red layer fades
                    // in over 480. At 1000 the hand dips to 95 percent scale and back over 400.
                    ObjectAnimator handAlpha = createKeyframeAnimator(hand, "alpha", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    handAlpha.setDuration(400);
                    handAlpha.setStartDelay(0);
                    ObjectAnimator handScaleX = createKeyframeAnimator(hand, "scaleX", Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    handScaleX.setDuration(400);
                    handScaleX.setStartDelay(1000);
                    ObjectAnimator handScaleY = createKeyframeAnimator(hand, "scaleY", Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(0.2f, 0.95f), Keyframe.ofFloat(1f, 1f));
                    handScaleY.setDuration(400);
                    handScaleY.setStartDelay(1000);
                    ObjectAnimator handTranslateX = createKeyframeAnimator(hand, "translationX", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (-10.0 * scale)));
                    handTranslateX.setDuration(800);
                    ObjectAnimator handTranslateY = createKeyframeAnimator(hand, "translationY", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, (float) (-160.0 * scale)));
                    handTranslateY.setDuration(800);
                    ObjectAnimator clickAlpha = createKeyframeAnimator(clickEffect, "alpha", Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(1f, 0f));
                    clickAlpha.setDuration(480);
                    clickAlpha.setStartDelay(960);
                    ObjectAnimator clickScaleX = createKeyframeAnimator(clickEffect, "scaleX", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickScaleX.setDuration(480);
                    clickScaleX.setStartDelay(960);
                    ObjectAnimator clickScaleY = createKeyframeAnimator(clickEffect, "scaleY", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    clickScaleY.setDuration(480);
                    clickScaleY.setStartDelay(960);
                    ObjectAnimator redAlpha = createKeyframeAnimator(redLayer, "alpha", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 1f));
                    redAlpha.setDuration(480);
                    redAlpha.setStartDelay(960);
                    // Both keyframes are 0, so this animator changes nothing visible. Its start at
                    // 1040 ms stops the right pair at the moment of the tap, and its end at 1040 +
                    // 2840 = 3880 ms is the latest of all, so it fixes the length of one loop.
                    ObjectAnimator redTranslateX = createKeyframeAnimator(redLayer, "translateX", Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(1f, 0f));
                    redTranslateX.setDuration(2840);
                    redTranslateX.setStartDelay(1040);
                    redTranslateX.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            right.stop();
                        }
                    });
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(handAlpha, handScaleX, handScaleY,
                            handTranslateX, handTranslateY, clickAlpha, clickScaleX, clickScaleY,
                            redAlpha, redTranslateX);

                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                redLayer.setAlpha(0.0f);
                                left.animator.cancel();
                                left.offset = 0.0f;
                                left.reset();
                                left.start();
                                right.stop();
                                right.reset();
                                right.offset = 0.7f;
                                right.start();
                                hand.setAlpha(0.0f);
                                hand.setTranslationX(0);
                                hand.setTranslationY(0);
                                Runnable restartRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // introAnimSet can be set to null by other code, and this
                                        // check keeps the loop from restarting once that has
                                        // happened.
                                        if (introAnimSet != null) {
                                            introAnimSet.start();
                                        }

                                    }
                                };
                                // Posting the restart instead of calling start here lets the
                                // current end callback return before the set runs again.
                                handler.post(restartRunnable);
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

        addPlayButton(rootLayout, portrait, false);
        addDordezoLogo(rootLayout, portrait);
    }

    /**
     * Counter state: counterStartValue is the animator's start value, where 1000 means full. The
     * two elapsed fields hold milliseconds already spent before a pause, and -1 means not yet
     * paused.
     */
    private int counterStartValue = 1000;
    private long counterElapsedMs = -1;
    private long waitingElapsedMs = -1;
    private ValueAnimator counterAnimator;
    private ImageView counterFill;
    private ImageView counterBackground;
    private CounterTextView counterText;
    private int counterHeight;

    /**
     * Switches to landscape, builds the reels from the media image, starts them spinning one after
     * another, lays out the vertical counter and starts it draining.
     */
    @Override
    protected void onGameStart() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);
        applyBackground(rootLayout, false, false);
        // The media was stored under the hashed URL with a .wag suffix and is loaded at up to 720
        // x 405 scaled pixels.
        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        File storageDir = DiskStorage.getStorageDir(this);
        Bitmap reelBitmap = BitmapLoader.load(
                storageDir + "/" + UrlHasher.hash(mediaUrl) + ".wag",
                (int) (720.0 * scale),
                (int) (405.0 * scale));
        log.debug("media size after loading is " + reelBitmap.getWidth() + "x" + reelBitmap.getHeight());
        int width = reelBitmap.getWidth();
        int height = reelBitmap.getHeight();
        reelBitmaps = new Bitmap[5];
        reels = new BanditReel[5];
        // the media is cut into two narrow edge strips and three wide reel strips
        int edgeWidth = (int) (width * 112 / 1124.0);
        int reelWidth = (int) (width * 300 / 1124.0);

        // Each tap-down toggles the reel whose index is stored in the view's tag. Returning true
        // claims the whole gesture, so later move and up events do nothing.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int pos = (Integer) view.getTag();
                    if (reels[pos].isSpinning()) {
                        reels[pos].stop();
                    } else {
                        reels[pos].spin();
                    }
                }
                return true;
            }
        };

        RelativeLayout reelContainer = new RelativeLayout(this);
        placeView(rootLayout, reelContainer, 1124, 632, 43.0, 44.0);
        for (int i = 0; i < 5; i++) {
            ImageView spinner = new ImageView(this);
            ImageView spinnerBlur = new ImageView(this);
            // Strips start at x = edgeWidth + (i - 1) x reelWidth; with the 112/300 split that is
            // 0, 112, 412, 712 and 1012, and the last edge ends exactly at 1124.
            if (i == 0) {
                reelBitmaps[i] = Bitmap.createBitmap(reelBitmap, 0, 0, edgeWidth, height);
            } else if (i == 4) {
                reelBitmaps[i] = Bitmap.createBitmap(reelBitmap, edgeWidth + (i - 1) * reelWidth, 0, edgeWidth, height);
            } else {
                reelBitmaps[i] = Bitmap.createBitmap(reelBitmap, edgeWidth + (i - 1) * reelWidth, 0, reelWidth, height);
                spinner.setOnTouchListener(touchListener);
                spinnerBlur.setOnTouchListener(touchListener);
            }
            spinner.setImageBitmap(reelBitmaps[i]);
            spinner.setTag(i);
            spinner.setScaleType(ImageView.ScaleType.MATRIX);
            spinnerBlur.setImageBitmap(reelBitmaps[i]);
            spinnerBlur.setTag(i);
            spinnerBlur.setScaleType(ImageView.ScaleType.MATRIX);
            RectF src;
            RectF dst;
            int targetWidth;
            int targetReelWidth;
            int targetHeight;
            // Edge strips get no blur view; the null is passed on to BanditReel.
            if (i == 0 || i == 4) {
                src = new RectF(0, 0, edgeWidth, height);
                targetWidth = (int) (112.0 * scale);
                targetReelWidth = (int) (300.0 * scale);
                targetHeight = (int) (632.0 * scale);
                dst = new RectF(0, 0, targetWidth, targetHeight);
                spinnerBlur = null;
            } else {
                src = new RectF(0, 0, reelWidth, height);
                targetReelWidth = (int) (300.0 * scale);
                targetWidth = (int) (112.0 * scale);
                targetHeight = (int) (632.0 * scale);
                // Middle reels map onto a targetReelWidth-wide box (300 units), not targetWidth (112
                // units). targetWidth is still passed to BanditReel.
                dst = new RectF(0, 0, targetReelWidth, targetHeight);
            }
            Matrix matrix = spinner.getImageMatrix();
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            spinner.setImageMatrix(matrix);
            // The blur view is added before the spinner, so the spinner draws on top of it.
            if (spinnerBlur != null) {
                matrix = spinnerBlur.getImageMatrix();
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                spinnerBlur.setImageMatrix(matrix);
                reelContainer.addView(spinnerBlur);
            }
            reels[i] = new BanditReel(targetWidth, targetReelWidth, targetHeight, 0, i, spinner, spinnerBlur);
            reelContainer.addView(spinner);
        }
        // The full image is recycled once all strips have been cut from it.
        reelBitmap.recycle();

        // Linear 1 to 3 over 600 ms: each frame spins the reel at the current index if it is idle,
        // so reels 1, 2 and 3 start in turn across those 600 ms. The isSpinning check keeps later
        // frames from calling spin again.
        ValueAnimator reelNudgeAnimator = ValueAnimator.ofInt(1, 3);
        reelNudgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int index = (Integer) valueAnimator.getAnimatedValue();
                if (!reels[index].isSpinning()) {
                    reels[index].spin();
                }
            }
        });
        reelNudgeAnimator.setDuration(600);
        reelNudgeAnimator.setInterpolator(new LinearInterpolator());
        reelNudgeAnimator.start();

        counterBackground = new ImageView(this);
        if (adaption.getCounterBackgroundPortraitResourceId() != 0) {
            counterBackground.setImageResource(adaption.getCounterBackgroundPortraitResourceId());
        } else {
            counterBackground.setImageResource(R.drawable.game_counter_background_portrait);
        }
        // With a skip button the counter moves down 30 units so the button fits above it at y 20.
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, counterBackground, 40, 632, 1200.0, 74.0);
        else
            placeView(rootLayout, counterBackground, 40, 632, 1200.0, 44.0);
        // The fill is 5 units inside the 40 x 632 background on each side, giving 30 x 622.
        counterFill = new ImageView(this);
        if (adaption.getCounterColorResourceId() != 0) {
            counterFill.setBackgroundResource(adaption.getCounterColorResourceId());
        } else {
            counterFill.setBackgroundResource(R.color.com_dordezo_counter_color);
        }
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, counterFill, 30, 622, 1205.0, 79.0);
        else
            placeView(rootLayout, counterFill, 30, 622, 1205.0, 49.0);

        // The fill's full pixel height, read after placeView has set its layout params; the
        // counter animation scales against it.
        counterHeight = counterFill.getLayoutParams().height;
        counterText = new CounterTextView(this, fontName);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25.0 * scale));
        counterText.setGravity(Gravity.CENTER);
        counterText.setTextColor(Color.WHITE);
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, counterText, 40, 40, 1200.0, 661.0);
        else
            placeView(rootLayout, counterText, 40, 40, 1200.0, 631.0);

        onAdDisplayStarted();

        if (DordezoSDK.getDordezoApplication().skipButtonEnabled)
            placeView(rootLayout, createSkipButton(), 40, 40, 1200.0, 20.0);

        // Counter and ad display both start only after the reels and counter views exist.
        startCounterAnimation();
    }

    /**
     * Runs the counter from counterStartValue down to 0: a 2000 ms delay plus 11000 ms of
     * draining, 13000 ms in all, shortened by any time already spent before a pause.
     */
    private void startCounterAnimation() {
        counterAnimator = ValueAnimator.ofInt(counterStartValue, 0);
        // After a pause, the remaining delay and duration follow from counterElapsedMs. At 1500 ms
        // elapsed, 500 ms of delay is left and the full 11000 ms follows. At 5000 ms elapsed the
        // delay is over and 8000 ms remain, starting from the saved value.
        if (counterElapsedMs != -1) {
            if (counterElapsedMs < 2000) {
                counterAnimator.setDuration(11000);
                counterAnimator.setStartDelay(2000 - counterElapsedMs);
            } else {
                counterAnimator.setDuration(13000 - counterElapsedMs);
            }
        } else {
            counterAnimator.setDuration(11000);
            counterAnimator.setStartDelay(2000);
        }
        counterAnimator.setInterpolator(new LinearInterpolator());
        counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                // The label shows value / 100, so 1000 reads "10" and 550 reads "5". It is
                // refreshed only when the value is a multiple of 10.
                if (value % 10 == 0) {
                    counterText.setText("" + (value / 100));
                }
                // The height is proportional to the value; with counterHeight 622, value 500 gives
                // 311. Adding the lost height counterHeight - h to the top margin keeps the bottom
                // edge fixed, so the fill shrinks from the top.
                int h = (int) (value * (counterHeight / 1000.0));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) counterFill.getLayoutParams();
                layoutParams.height = h;
                if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
                    layoutParams.topMargin = (int) ((offsetY + 79) * scale + (counterHeight - h));
                } else {
                    layoutParams.topMargin = (int) ((offsetY + 49) * scale + (counterHeight - h));
                }
                counterFill.setLayoutParams(layoutParams);
                // The background is redrawn so no stale fill pixels remain behind the shrinking
                // bar.
                counterBackground.invalidate();

            }
        });
        counterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After evaluation has already run, the counter's end must not start another wait.
                if (!finished) {
                    counterAnimator = null;
                    startWaitingAnimation();
                }
            }
        });
        counterAnimator.start();
    }

    /**
     * Waits 500 ms, minus any wait time recorded before a pause, then evaluates. The timed
     * animator is kept so a pause can cancel it.
     */
    private void startWaitingAnimation() {
        waitingAnimator = this.startTimedAnimation(500 - waitingElapsedMs, new CompleteListener() {
            @Override
            public void onComplete(String name) {
                waitingAnimator = null;
                displayGameEvaluation();
            }
        });
    }

    /**
     * finished and resultShown make evaluation and debrief run their bodies only once, however
     * often the base class calls them.
     */
    private boolean finished = false;
    private boolean resultShown = false;
    private float rollAccuracy = 0.0f;

    /**
     * Scores the three reels, shows the result over a dark overlay, and moves to the debrief after
     * 2000 ms.
     */
    @Override
    protected void onGameEvaluation() {
        if (!finished) {
            finished = true;
            onAdDisplayFinished();
            float sum = 0.0f;
            // A reel that reports -1 from getStopOffset, so has no stop offset, counts as 0.5.
            for (int i = 1; i < 4; i++) {
                float offset = reels[i].getStopOffset();
                if (offset != -1) {
                    sum = sum + offset;
                } else {
                    sum = (float) (sum + 0.5);
                }
            }
            // Offsets of 0, 0, 0 give accuracy 1.0, and 0.5 on every reel gives 1 - 1.5 x 2 / 3 =
            // 0. For example, 0.1 + 0.2 + 0.15 = 0.45 gives 0.7.
            rollAccuracy = 1.0f - (sum * 2.0f / 3.0f);
            log.debug("rollAccuracy " + rollAccuracy);
            // Accuracy is rounded to tenths and expressed in steps of 10, so 0.7 becomes 70 and
            // 0.73 also becomes 70. A score of 60 or more counts as success.
            int gameScore = Math.round(rollAccuracy * 10) * 10;
            RelativeLayout overlay = new RelativeLayout(this);
            overlay.setBackgroundResource(R.color.com_dordezo_black_overlay);
            // The empty click handler makes the overlay consume taps so the reels underneath can
            // no longer be toggled.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // The overlay spans the 1280 x 720 design area plus the offset margins on every side.
            placeView(rootLayout, overlay, 2 * offsetX + 1280, 2 * offsetY + 720, 0 - offsetX, 0 - offsetY);

            Double[] distribution = gameSession.match.getGameAnswerDistribution();
            log.debug("distribution length " + distribution.length);
            double percentage = 0.0;
            boolean userSuccess = gameScore >= 60;

            // share of players who scored at least as well
            for (int i = 10; i >= gameScore / 10; i--) {
                // The distribution is indexed by score / 10; a score of 70 adds buckets 10, 9, 8
                // and 7.
                percentage += distribution[i];
            }
            // The share becomes a whole percent with a floor of 1, so 0.004 is shown as 1.
            int percent = (int) Math.round(percentage * 100);
            if (percent < 1) {
                percent = 1;
            }
            addEvaluationMessage(overlay, userSuccess, String.format(this.getResources().getString(R.string.oneHandedGameDebriefText), gameScore, percent), false);
            startTimedAnimation(2000, new CompleteListener() {
                @Override
                public void onComplete(String name) {
                    displayDebrief();
                }
            });
        }
    }

    /**
     * Frees the reel bitmaps, sends the game result, and shows the banner logo full screen.
     */
    @Override
    protected void onDebrief() {
        if (!resultShown) {
            resultShown = true;
            // Recycling happens before setContentView removes the reel views.
            for (int i = 0; i < reelBitmaps.length; i++) {
                reelBitmaps[i].recycle();
            }
            setContentView(R.layout.com_dordezo_empty_layout);
            GameResultDto gameResultDto = gameSession.match.getGameResultDto();
            gameResultDto.setCanceled(false);
            AlignmentGameAnswerDto alignmentGameAnswerDto = new AlignmentGameAnswerDto();
            String answerValue = "";
            // Offsets are joined with commas and the trailing comma is cut off, for example
            // "0.1,0.5,0.25", with 0.5 standing for a reel without a stop offset.
            for (int i = 1; i < 4; i++) {
                float offset = reels[i].getStopOffset();
                if (offset != -1) {
                    answerValue += "" + offset + ",";
                } else {
                    answerValue += "0.5,";
                }
            }
            alignmentGameAnswerDto.setOffsets(answerValue.substring(0, answerValue.length() - 1));
            gameResultDto.setGameAnswerDto(alignmentGameAnswerDto);
            // The score is sent as accuracy rounded to one decimal, so 0.73 becomes 0.7, the same
            // rounding as the displayed score.
            gameResultDto.setScore(Math.round(rollAccuracy * 10) / 10.0);
            sendEvaluateRequest(gameResultDto);

            rootLayout = findViewById(R.id.dordezo_background);
            applyBackground(rootLayout, false, false);
            String url = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
            File storageDir = DiskStorage.getStorageDir(this);
            logoBitmap = BitmapLoader.load(
                    storageDir + "/" + UrlHasher.hash(url) + ".wag",
                    (int) (scale * 720.0),
                    (int) (scale * 1280.0));

            ImageView image = new ImageView(this);
            image.setImageBitmap(logoBitmap);
            placeView(rootLayout, image, 1280, 720, 0.0, 0.0);
            addDebriefSkipButton(true, true);
            // The logo screen reacts to touches only when banner events exist.
            if (bannerEvents != null && !bannerEvents.isEmpty()) {
                View.OnTouchListener onTouchListener = createTouchListener(false);
                rootLayout.setOnTouchListener(onTouchListener);
            }
        }
    }

    /**
     * Records how far the counter or the wait had run and cancels it, so onGameResumed can
     * continue where it stopped.
     */
    @Override
    protected void onGamePaused() {
        if (counterAnimator != null && counterAnimator.isRunning()) {
            if (counterElapsedMs != -1) {
                // The first pause stores the start delay plus play time as total elapsed time;
                // later pauses add the play time of the resumed run.
                counterElapsedMs = counterElapsedMs + counterAnimator.getCurrentPlayTime();
            } else {
                counterElapsedMs = counterAnimator.getStartDelay() + counterAnimator.getCurrentPlayTime();
            }
            // Saving the current value lets the resumed counter start from the same fill level.
            counterStartValue = (Integer) counterAnimator.getAnimatedValue();
            // Listeners are removed before cancel, because cancel fires onAnimationEnd, and that
            // would start the wait and evaluation while paused.
            counterAnimator.removeAllListeners();
            counterAnimator.cancel();
            counterAnimator = null;
            log.debug("counterAnimation was running, stopping it");
        }
        if (waitingAnimator != null && waitingAnimator.isRunning()) {
            if (waitingElapsedMs != -1) {
                waitingElapsedMs = waitingElapsedMs + waitingAnimator.getCurrentPlayTime();
            } else {
                waitingElapsedMs = waitingAnimator.getCurrentPlayTime();
            }
            waitingAnimator.removeAllListeners();
            waitingAnimator.cancel();
            waitingAnimator = null;
            log.debug("waitingAnimation was running, stopping it");
        }
    }

    /**
     * Restarts whichever timer was interrupted, using the saved elapsed times.
     */
    @Override
    protected void onGameResumed() {
        // The counter resumes only if it had moved below 1000 and a pause time was recorded.
        if (counterStartValue != 1000 && counterElapsedMs != -1) {
            log.debug("resuming counterAnimation");
            startCounterAnimation();
            // Resetting to 1000 means a later resume without a new pause will not restart the
            // counter again.
            counterStartValue = 1000;
        }
        if (waitingElapsedMs != -1) {
            log.debug("resuming waitingAnimation");
            startWaitingAnimation();
        }
    }

    /**
     * No cleanup here; the reel bitmaps are released in onDebrief.
     */
    @Override
    protected void onGameFinished() {
    }
}
