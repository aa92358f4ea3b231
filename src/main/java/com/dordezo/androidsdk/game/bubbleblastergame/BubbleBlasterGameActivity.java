/*
 * Runs a bubble-catching game around a cached video. An intro screen loops a scripted demo, then
 * the video plays in landscape while bubbles appear on a timer, and finally a result overlay and
 * an end card are shown. onIntroLayout builds the demo views and one looping AnimatorSet.
 * onGameStart sets up the player, and its prepared callback creates the bubble list and starts the
 * progress and bubble animators. On completion, onGameEvaluation counts clicked bubbles into
 * correctCount, and onDebrief reuses that count and the bubbles list to fill and send the game
 * result. Pause and resume act on the game player and the muted end-card player, with stopPosition
 * carrying the playback position between them.
 */
package com.dordezo.androidsdk.game.bubbleblastergame;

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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.ButtonTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.androidsdk.game.AbstractGameActivity;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.wap.dto.sdk.entities.BlockGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.entities.match.AfterGameScreen;

import java.util.LinkedList;
import java.util.List;

/**
 * Supplies the game-specific hooks of AbstractGameActivity: intro layout, game start, evaluation,
 * debrief, pause and resume. It reads and writes inherited state such as rootLayout, scale,
 * offsetX, offsetY, adaption, gameSession and introAnimSet.
 */
public class BubbleBlasterGameActivity extends AbstractGameActivity {
    private static final Logger LOG = new Logger(BubbleBlasterGameActivity.class.getSimpleName());

    /**
     * Container added above the video in onGameStart; showBubble adds every bubble view here, so
     * bubbles draw over the video and under the evaluation overlay that is added to rootLayout
     * later.
     */
    private RelativeLayout bubbleLayer;
    /**
     * Bar whose width updateProgressBar sets from the playback fraction. It is created at its full
     * 1256-unit width and only narrows once the progress animator delivers its first update.
     */
    private ImageView progressBar;

    /**
     * The game video's player, stored by the prepared callback or by the resume fallback. It stays
     * null until the video is prepared, which is why onGameResumed tests it before resuming.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Video length in milliseconds as reported by the player. The bubble count, the quartile
     * fractions and the progress animator's length are all derived from it.
     */
    private int duration;
    /**
     * Per-frame ticker whose own animated value is never read. pauseVideo cancels it and sets it
     * to null, completion cancels it, and each resume builds a new one.
     */
    private ValueAnimator progressAnimator;
    /**
     * Holds one Bubble per three-second slot of the video, all created in the prepared callback
     * before any is shown. The bubble animator indexes into it, and the evaluation and the debrief
     * count it.
     */
    private List<Bubble> bubbles;
    /**
     * Derived as (duration - 3000) / 3000 with integer division. A 30000 ms video gives 27000 /
     * 3000 = 9 bubbles, and anything shorter than 6000 ms gives 0.
     */
    private int bubbleCount;
    /**
     * Number of bubbles whose isClicked returned true. It is summed once in onGameEvaluation and
     * read again by onDebrief when the result is sent.
     */
    private int correctCount = 0;
    /**
     * Lowest index the bubble animator counts from. Each bubble index that is shown is written
     * back here.
     */
    private int startIndex;
    /**
     * Playback position in milliseconds saved by pauseVideo. It shortens the next progress
     * animator to the remaining time and is the seek target when the player has to be prepared
     * again. Before the first pause it is 0, so the first animator spans the whole video.
     */
    private int stopPosition;

    /**
     * Guards onGameEvaluation so a repeated call neither adds to correctCount twice nor stacks a
     * second overlay.
     */
    private boolean evaluationShown = false;
    /**
     * Guards onDebrief so the result is sent and the end card built only once.
     */
    private boolean finished = false;

    /**
     * The game video view. It is null before onGameStart and is set to null again when playback
     * completes; pause and resume test it before touching the player.
     */
    private VideoView videoView;
    /**
     * End-card video view, created in onDebrief and looped there. onGameResumed uses its presence
     * to decide whether to resume the end-card player.
     */
    private VideoView endCardVideo;
    /**
     * Player of the end card, stored when the end card is prepared and muted each time it is
     * stored. It stays null until then, so onGamePaused checks it before pausing.
     */
    private MediaPlayer endCardPlayer;

    /**
     * Display the custom intro-screen for the Bubble Blaster game.
     */
    @Override
    protected void onIntroLayout(boolean portrait) {
        // setContentView replaces any earlier layout, so rootLayout is fetched again from the new
        // hierarchy before anything is placed in it.
        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);

        // Stores the scale and letterbox offsets for this orientation in inherited fields. Sizes
        // computed directly in pixels below, such as the title's text size and the bubble bitmap
        // rectangles, multiply design values by this scale.
        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        applyBackground(rootLayout, true, portrait);

        // display the title "Bubble Blaster"
        FontTextView title = new FontTextView(this, fontName);
        // Text size is set in raw pixels, so it follows the screen by scale; a scale of 1.5 gives
        // a 150 px title.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100.0 * scale));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(textColor);
        title.setText(R.string.bubbleBlasterGameTitle);
        // The title sits near the top in portrait and is centred across the wider layout in
        // landscape, with the same 640 by 120 box in both cases.
        if (portrait) {
            placeView(rootLayout, title, 640, 120, 40, 170);
        } else {
            placeView(rootLayout, title, 640, 120, 320, 60);
        }

        // add a button to skip the intro screen
        addSkipButton(rootLayout, portrait);

        // create a container for the animation
        RelativeLayout movieLayout = new RelativeLayout(this);
        // The demo container keeps its 720 by 480 box in both orientations. In landscape it is
        // shrunk to 0.8 around its centre, which is the default pivot, so it appears about 576 by
        // 384.
        if (portrait) {
            placeView(rootLayout, movieLayout, 720, 480, 0, 310);
        } else {
            placeView(rootLayout, movieLayout, 720, 480, 280, 132);
            movieLayout.setScaleX(0.8f);
            movieLayout.setScaleY(0.8f);
        }

        // create the movie-player inside the container
        final RelativeLayout movieLayer = new RelativeLayout(this);
        // Everything inside movieLayer starts invisible, and the fadeIn animator reveals it all
        // together.
        movieLayer.setAlpha(0);
        placeViewAbsolute(movieLayout, movieLayer, 550, 330, 85, 50);

        // display the background of the player
        ImageView movieBackground = new ImageView(this);
        movieBackground.setImageResource(R.drawable.introscreen_animation_movie_background);
        // A tint is applied only when a non-zero animation colour is configured; otherwise the
        // drawable keeps its own colours. The same test guards every tinted demo part below.
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(movieBackground.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(movieLayer, movieBackground, 550, 330, 0, 0);

        // add the play-symbol
        final ImageView play = new ImageView(this);
        play.setImageResource(R.drawable.introscreen_animation_play);
        placeViewAbsolute(movieLayer, play, 59, 66, 245, 132);

        // add the timeline for the circle
        final ImageView timeline = new ImageView(this);
        // With the pivot at the left edge, the later scaleX animation from 0 to 1 grows the line
        // rightward from its start instead of outward from its middle.
        timeline.setPivotX(0);
        timeline.setScaleX(0);
        timeline.setImageResource(R.drawable.introscreen_animation_timeline);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(timeline.getDrawable(), adaption.getAnimationColor());
        }
        placeViewAbsolute(movieLayout, timeline, 550, 3, 85, 410);

        // the circle that moves on the timeline
        final ImageView plot = new ImageView(this);
        // The circle starts collapsed to scale 0 and is grown in by plotMoveInX and plotMoveInY
        // before it travels.
        plot.setScaleX(0);
        plot.setScaleY(0);
        plot.setImageResource(R.drawable.introscreen_animation_timeline_circle);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(plot.getDrawable(), adaption.getAnimationColor());
        }
        // The circle is 37 units wide at x 66.5, so its centre lies at 85, the timeline's left
        // end. moveCircle later shifts it by 550 times scale, the timeline's length, so it tracks
        // from one end to the other.
        placeViewAbsolute(movieLayout, plot, 37, 37, 66.5, 393);

        // the container for the bubbles
        RelativeLayout bubbleLayout = new RelativeLayout(this);
        // The bubble container is 183 units tall. Bubbles placed at y 190 therefore start just
        // below its bottom edge and rise by negative translationY.
        placeViewAbsolute(movieLayer, bubbleLayout, 500, 183, 25, 74);

        // create the ten different sized bubbles, and fly them up with different timings
        final ImageView bubble1 = new ImageView(this);
        // MATRIX scale type makes the view draw its bitmap through the image matrix set below
        // instead of fitting it automatically.
        bubble1.setScaleType(ImageView.ScaleType.MATRIX);
        bubble1.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble1.getDrawable(), adaption.getAnimationColor());
        }
        // The drawable must be a BitmapDrawable or this cast throws. Its bitmap size is the source
        // rectangle for all ten bubbles, since they all use the same resource.
        Bitmap bitmap = ((BitmapDrawable)bubble1.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Builds three target squares in pixels: large 90, medium 60 and small 40 design units. At
        // scale 1.5 they are 135, 90 and 60 px.
        int largeWidth = (int) (90 * scale);
        int largeHeight = (int) (90 * scale);
        RectF src = new RectF(0, 0, w, h);
        RectF aRect = new RectF(0, 0, largeWidth, largeHeight);

        int mediumWidth = (int) (60 * scale);
        int mediumHeight = (int) (60 * scale);
        RectF mRect = new RectF(0, 0, mediumWidth, mediumHeight);

        int smallWidth = (int) (40 * scale);
        int smallHeight = (int) (40 * scale);
        RectF sRect = new RectF(0, 0, smallWidth, smallHeight);

        Matrix m = bubble1.getImageMatrix();
        // setRectToRect with CENTER scales the bitmap uniformly to fit the target square and
        // centres it. For a 200 by 200 bitmap at scale 1.5, the large square of 135 px draws it at
        // a factor of 0.675.
        m.setRectToRect(src, aRect, Matrix.ScaleToFit.CENTER);
        bubble1.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble1, 90, 90, 100, 190);

        final ImageView bubble2 = new ImageView(this);
        bubble2.setScaleType(ImageView.ScaleType.MATRIX);
        bubble2.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble2.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble2.getImageMatrix();
        m.setRectToRect(src, aRect, Matrix.ScaleToFit.CENTER);
        bubble2.setImageMatrix(m);
        // bubble2 starts at x -80, left of the container's edge, and its later translation of up
        // to 80 times scale carries it in from the left.
        placeViewAbsolute(bubbleLayout, bubble2, 90, 90, -80, 190);

        final ImageView bubble3 = new ImageView(this);
        bubble3.setScaleType(ImageView.ScaleType.MATRIX);
        bubble3.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble3.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble3.getImageMatrix();
        m.setRectToRect(src, mRect, Matrix.ScaleToFit.CENTER);
        bubble3.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble3, 60, 60, 100, 190);

        final ImageView bubble4 = new ImageView(this);
        bubble4.setScaleType(ImageView.ScaleType.MATRIX);
        bubble4.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble4.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble4.getImageMatrix();
        m.setRectToRect(src, sRect, Matrix.ScaleToFit.CENTER);
        bubble4.setImageMatrix(m);
        // bubble4 is the first bubble the demo pops. It is a 40-unit bubble starting at (300,
        // 190), and its flight ends near pop1.
        placeViewAbsolute(bubbleLayout, bubble4, 40, 40, 300, 190);

        final ImageView bubble5 = new ImageView(this);
        bubble5.setScaleType(ImageView.ScaleType.MATRIX);
        bubble5.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble5.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble5.getImageMatrix();
        m.setRectToRect(src, mRect, Matrix.ScaleToFit.CENTER);
        bubble5.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble5, 60, 60, 400, 190);

        final ImageView bubble6 = new ImageView(this);
        bubble6.setScaleType(ImageView.ScaleType.MATRIX);
        bubble6.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble6.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble6.getImageMatrix();
        m.setRectToRect(src, sRect, Matrix.ScaleToFit.CENTER);
        bubble6.setImageMatrix(m);
        // bubble6 is the second popped bubble, starting at (350, 190) and ending near pop2.
        placeViewAbsolute(bubbleLayout, bubble6, 40, 40, 350, 190);

        final ImageView bubble7 = new ImageView(this);
        bubble7.setScaleType(ImageView.ScaleType.MATRIX);
        bubble7.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble7.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble7.getImageMatrix();
        m.setRectToRect(src, aRect, Matrix.ScaleToFit.CENTER);
        bubble7.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble7, 90, 90, 80, 190);

        final ImageView bubble8 = new ImageView(this);
        bubble8.setScaleType(ImageView.ScaleType.MATRIX);
        bubble8.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble8.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble8.getImageMatrix();
        m.setRectToRect(src, aRect, Matrix.ScaleToFit.CENTER);
        bubble8.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble8, 90, 90, 0, 190);

        final ImageView bubble9 = new ImageView(this);
        bubble9.setScaleType(ImageView.ScaleType.MATRIX);
        bubble9.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble9.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble9.getImageMatrix();
        m.setRectToRect(src, mRect, Matrix.ScaleToFit.CENTER);
        bubble9.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble9, 60, 60, 150, 190);

        final ImageView bubble10 = new ImageView(this);
        bubble10.setScaleType(ImageView.ScaleType.MATRIX);
        bubble10.setImageResource(R.drawable.introscreen_animation_bubble);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(bubble10.getDrawable(), adaption.getAnimationColor());
        }
        m = bubble10.getImageMatrix();
        m.setRectToRect(src, mRect, Matrix.ScaleToFit.CENTER);
        bubble10.setImageMatrix(m);
        placeViewAbsolute(bubbleLayout, bubble10, 60, 60, 400, 190);

        // the pop and click effects of the two clicked bubbles
        final ImageView pop1 = new ImageView(this);
        // The pop burst starts at scale 0, so it stays invisible until expandP1X and expandP1Y
        // grow it.
        pop1.setScaleX(0);
        pop1.setScaleY(0);
        pop1.setImageResource(R.drawable.introscreen_animation_bubble_pop);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(pop1.getDrawable(), adaption.getAnimationColor());
        }
        // pop1 is 67 units wide at (263, 72), so its centre is about (296.5, 105.5). bubble4 ends
        // its flight at (300, 190) plus (-20, -100), which puts the centre of the 40-unit bubble
        // at (300, 110), right under the burst.
        placeViewAbsolute(bubbleLayout, pop1, 67, 67, 263, 72);

        final ImageView click1 = new ImageView(this);
        // The click flash starts fully transparent and only shows while fadeC1 runs it from 1 down
        // to 0.
        click1.setAlpha(0);
        click1.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(bubbleLayout, click1, 50, 35, 274, 93);

        final ImageView pop2 = new ImageView(this);
        pop2.setScaleX(0);
        pop2.setScaleY(0);
        pop2.setImageResource(R.drawable.introscreen_animation_bubble_pop);
        if (adaption.getAnimationColor() != 0) {
            DrawableCompat.setTint(pop2.getDrawable(), adaption.getAnimationColor());
        }
        // pop2 centres at about (355.5, 54.5). bubble6 ends at (350, 190) plus (-10, -150), so the
        // centre of the 40-unit bubble is at (360, 60), under this burst.
        placeViewAbsolute(bubbleLayout, pop2, 67, 67, 322, 21);

        final ImageView click2 = new ImageView(this);
        click2.setAlpha(0);
        click2.setImageResource(R.drawable.introscreen_animation_click_effect);
        placeViewAbsolute(bubbleLayout, click2, 50, 35, 332, 30);

        // the hand
        final ImageView hand = new ImageView(this);
        hand.setAlpha(0);
        hand.setImageResource(R.drawable.introscreen_animation_hand);
        // The hand lives in movieLayout rather than the bubble container, so it is not clipped to
        // the bubble area. It is moved by translation from (450, 350) toward each pop point.
        placeViewAbsolute(movieLayout, hand, 78, 90, 450, 350);

        // The intro animation starts 1000 ms after the layout is built, unless the game has
        // started by then.
        startTimedAnimation(1000, new CompleteListener() {
            @Override
            public void onComplete(String placeholder) {
                if (gameStarted) {
                    return;
                }
                try {
                    // All animators below share time 0 of one AnimatorSet, so each start delay is
                    // an absolute point on a single demo timeline.
                    ObjectAnimator fadeIn = createKeyframeAnimator(movieLayer, "alpha",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    fadeIn.setDuration(600);

                    // movieLayer rises 31 times scale px by 400 ms, then settles back to 17 px at
                    // 600 ms, which gives a small overshoot.
                    ObjectAnimator moveUp = createKeyframeAnimator(movieLayer, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(2f / 3f, (float) (-31 * scale)),
                            Keyframe.ofFloat(1, (float) (-17 * scale)));
                    moveUp.setDuration(600);

                    // The play symbol's alpha peaks at 600 ms, which is 0.3846 of 1560, holds
                    // until 960 ms, and fades out by 1560 ms.
                    ObjectAnimator playPulsateALpha = createKeyframeAnimator(play, "alpha",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.3846153846153846f, 1),
                            Keyframe.ofFloat(0.6153846153846154f, 1),
                            Keyframe.ofFloat(1, 0));
                    playPulsateALpha.setDuration(1560);

                    // The play symbol dips to 0.7 scale at 840 ms (760 plus 2/7 of 280) and
                    // recovers by 1040 ms, like a press while it is fully visible.
                    ObjectAnimator playPulsateX = createKeyframeAnimator(play, "scaleX",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(2f / 7f, 0.7f),
                            Keyframe.ofFloat(1, 1));
                    playPulsateX.setDuration(280);
                    playPulsateX.setStartDelay(760);

                    ObjectAnimator playPulsateY = createKeyframeAnimator(play, "scaleY",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(2f / 7f, 0.7f),
                            Keyframe.ofFloat(1, 1));
                    playPulsateY.setDuration(280);
                    playPulsateY.setStartDelay(760);

                    ObjectAnimator barMoveIn = createKeyframeAnimator(timeline, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    barMoveIn.setDuration(600);

                    // The circle starts travelling at 1160 ms, exactly when its grow-in ends (600
                    // plus 560), and it reaches the timeline's end at 5000 ms.
                    ObjectAnimator moveCircle = createKeyframeAnimator(plot, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (550 * scale)));
                    moveCircle.setDuration(3840);
                    moveCircle.setStartDelay(1160);

                    ObjectAnimator plotMoveInX = createKeyframeAnimator(plot, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    plotMoveInX.setDuration(560);
                    plotMoveInX.setStartDelay(600);

                    ObjectAnimator plotMoveInY = createKeyframeAnimator(plot, "scaleY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    plotMoveInY.setDuration(560);
                    plotMoveInY.setStartDelay(600);

                    // A rise of 280 times scale from y 190 carries bubble1 past the top of the
                    // 183-unit container, while the X keyframes add a sideways drift.
                    ObjectAnimator bubble1X = createKeyframeAnimator(bubble1, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(24f / 73f, (float) (20 * scale)),
                            Keyframe.ofFloat(50f / 73f, (float) (30 * scale)),
                            Keyframe.ofFloat(1, (float) (25 * scale)));
                    bubble1X.setDuration(2400);
                    bubble1X.setStartDelay(320);

                    ObjectAnimator bubble1Y = createKeyframeAnimator(bubble1, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-280 * scale)));
                    bubble1Y.setDuration(2400);
                    bubble1Y.setStartDelay(320);

                    ObjectAnimator bubble2X = createKeyframeAnimator(bubble2, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1f / 13f, (float) (20 * scale)),
                            Keyframe.ofFloat(10f / 13f, (float) (80 * scale)),
                            Keyframe.ofFloat(1, (float) (70 * scale)));
                    bubble2X.setDuration(2600);
                    bubble2X.setStartDelay(720);

                    ObjectAnimator bubble2Y = createKeyframeAnimator(bubble2, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-280 * scale)));
                    bubble2Y.setDuration(2600);
                    bubble2Y.setStartDelay(720);

                    ObjectAnimator bubble3X = createKeyframeAnimator(bubble3, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(10f / 13f, (float) (30 * scale)),
                            Keyframe.ofFloat(1, (float) (25 * scale)));
                    bubble3X.setDuration(2440);
                    bubble3X.setStartDelay(1100);

                    ObjectAnimator bubble3Y = createKeyframeAnimator(bubble3, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-280 * scale)));
                    bubble3Y.setDuration(2440);
                    bubble3Y.setStartDelay(1100);

                    // bubble4 starts at 1280 ms and flies for 1240 ms, ending exactly at 2520 ms.
                    // That is the moment pop1 expands, bubble4 fades and click1 flashes.
                    ObjectAnimator bubble4X = createKeyframeAnimator(bubble4, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.3f, (float) (10 * scale)),
                            Keyframe.ofFloat(1, (float) (-20 * scale)));
                    bubble4X.setDuration(1240);
                    bubble4X.setStartDelay(1280);

                    // bubble4 rises only 100 times scale, so it stops inside the container where
                    // the pop happens instead of leaving it like the 280-unit risers.
                    ObjectAnimator bubble4Y = createKeyframeAnimator(bubble4, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-100 * scale)));
                    bubble4Y.setDuration(1240);
                    bubble4Y.setStartDelay(1280);

                    ObjectAnimator bubble5X = createKeyframeAnimator(bubble5, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.25f, (float) (15 * scale)),
                            Keyframe.ofFloat(0.5f, (float) (20 * scale)),
                            Keyframe.ofFloat(0.75f, (float) (15 * scale)),
                            Keyframe.ofFloat(1f, (float) (5 * scale)));
                    bubble5X.setDuration(2440);
                    bubble5X.setStartDelay(1300);

                    ObjectAnimator bubble5Y = createKeyframeAnimator(bubble5, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-280 * scale)));
                    bubble5Y.setDuration(2440);
                    bubble5Y.setStartDelay(1300);

                    // bubble6 runs from 1920 to 3320 ms, ending exactly when pop2, fadeB2 and the
                    // click2 effects start.
                    ObjectAnimator bubble6X = createKeyframeAnimator(bubble6, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.25f, (float) (-15 * scale)),
                            Keyframe.ofFloat(0.5f, (float) (-20 * scale)),
                            Keyframe.ofFloat(0.75f, (float) (-15 * scale)),
                            Keyframe.ofFloat(1f, (float) (-10 * scale)));
                    bubble6X.setDuration(1400);
                    bubble6X.setStartDelay(1920);

                    ObjectAnimator bubble6Y = createKeyframeAnimator(bubble6, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-150 * scale)));
                    bubble6Y.setDuration(1400);
                    bubble6Y.setStartDelay(1920);

                    ObjectAnimator bubble7X = createKeyframeAnimator(bubble7, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1f, (float) (70 * scale)));
                    bubble7X.setDuration(2640);
                    bubble7X.setStartDelay(1600);

                    ObjectAnimator bubble7Y = createKeyframeAnimator(bubble7, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-280 * scale)));
                    bubble7Y.setDuration(2640);
                    bubble7Y.setStartDelay(1600);

                    // bubbles 8, 9 and 10 all end at 5000 ms (2800 + 2200, 3200 + 1800, 3600 +
                    // 1400). That matches the end of moveCircle, so these set the length of one
                    // loop.
                    ObjectAnimator bubble8X = createKeyframeAnimator(bubble8, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1f, (float) (-60 * scale)));
                    bubble8X.setDuration(2200);
                    bubble8X.setStartDelay(2800);

                    ObjectAnimator bubble8Y = createKeyframeAnimator(bubble8, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-150 * scale)));
                    bubble8Y.setDuration(2200);
                    bubble8Y.setStartDelay(2800);

                    ObjectAnimator bubble9X = createKeyframeAnimator(bubble9, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1f, (float) (80 * scale)));
                    bubble9X.setDuration(1800);
                    bubble9X.setStartDelay(3200);

                    ObjectAnimator bubble9Y = createKeyframeAnimator(bubble9, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-150 * scale)));
                    bubble9Y.setDuration(1800);
                    bubble9Y.setStartDelay(3200);

                    ObjectAnimator bubble10X = createKeyframeAnimator(bubble10, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1f, (float) (-10 * scale)));
                    bubble10X.setDuration(1400);
                    bubble10X.setStartDelay(3600);

                    ObjectAnimator bubble10Y = createKeyframeAnimator(bubble10, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, (float) (-150 * scale)));
                    bubble10Y.setDuration(1400);
                    bubble10Y.setStartDelay(3600);

                    // hand-animation
                    ObjectAnimator hFadeIn = createKeyframeAnimator(hand, "alpha",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    hFadeIn.setDuration(400);
                    hFadeIn.setStartDelay(1280);

                    // The hand's scale pulses start at 2520 ms. It dips to 0.95 at 80 ms and is
                    // back to 1 by 400 ms, then dips again from 3800 to 3880 ms and returns to 1
                    // at 4200 ms.
                    ObjectAnimator pulsingHAnimX = createKeyframeAnimator(hand, "scaleX",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1f / 21f, 0.95f),
                            Keyframe.ofFloat(5f / 21f, 1),
                            Keyframe.ofFloat(16f / 21f, 1f),
                            Keyframe.ofFloat(17f / 21f, 0.95f),
                            Keyframe.ofFloat(1, 1));
                    pulsingHAnimX.setDuration(1680);
                    pulsingHAnimX.setStartDelay(2520);

                    ObjectAnimator pulsingHAnimY = createKeyframeAnimator(hand, "scaleY",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1f / 21f, 0.95f),
                            Keyframe.ofFloat(5f / 21f, 1),
                            Keyframe.ofFloat(16f / 21f, 1f),
                            Keyframe.ofFloat(17f / 21f, 0.95f),
                            Keyframe.ofFloat(1, 1));
                    pulsingHAnimY.setDuration(1680);
                    pulsingHAnimY.setStartDelay(2520);

                    // Traces the hand's path with its 1280 ms delay. It reaches (-55, -140) times
                    // scale at 0.4247 of 2920, about 1240 ms, which is 2520 ms overall when pop1
                    // starts. It holds until about 2770 ms, then reaches (5, -192) at 0.6986 of
                    // 2920, about 2040 ms, which is 3320 ms overall when pop2 starts. It holds
                    // there until 4200 ms.
                    ObjectAnimator hMoveAnimX = createKeyframeAnimator(hand, "translationX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.4246575342465753f, (float) (-55 * scale)),
                            Keyframe.ofFloat(0.51027393f, (float) (-55 * scale)),
                            Keyframe.ofFloat(0.6986301f, (float) (5 * scale)),
                            Keyframe.ofFloat(1f, (float) (5 * scale)));
                    hMoveAnimX.setDuration(2920);
                    hMoveAnimX.setStartDelay(1280);

                    ObjectAnimator hMoveAnimY = createKeyframeAnimator(hand, "translationY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(0.4246575342465753f, (float) (-140 * scale)),
                            Keyframe.ofFloat(0.51027393f, (float) (-140 * scale)),
                            Keyframe.ofFloat(0.6986301f, (float) (-192 * scale)),
                            Keyframe.ofFloat(1f, (float) (-192 * scale)));
                    hMoveAnimY.setDuration(2920);
                    hMoveAnimY.setStartDelay(1280);

                    // pop1 grows from 0 to full size over 480 ms from 2520 ms. It also fades from
                    // 2600 to 3080 ms, so the burst ends invisible.
                    ObjectAnimator expandP1X = createKeyframeAnimator(pop1, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandP1X.setDuration(480);
                    expandP1X.setStartDelay(2520);

                    ObjectAnimator expandP1Y = createKeyframeAnimator(pop1, "scaleY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandP1Y.setDuration(480);
                    expandP1Y.setStartDelay(2520);

                    ObjectAnimator fadeP1 = createKeyframeAnimator(pop1, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeP1.setDuration(480);
                    fadeP1.setStartDelay(2600);

                    // fadeB1 and fadeB2 fade bubble4 and bubble6, the two popped bubbles, over 400
                    // ms from the moment of each pop.
                    ObjectAnimator fadeB1 = createKeyframeAnimator(bubble4, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeB1.setDuration(400);
                    fadeB1.setStartDelay(2520);

                    // The click flash scales up from 0 while fading from 1 to 0 over the same 480
                    // ms, so it looks like a ring that spreads and vanishes.
                    ObjectAnimator fadeC1 = createKeyframeAnimator(click1, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeC1.setDuration(480);
                    fadeC1.setStartDelay(2520);

                    ObjectAnimator expandC1X = createKeyframeAnimator(click1, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandC1X.setDuration(480);
                    expandC1X.setStartDelay(2520);

                    ObjectAnimator expandC1Y = createKeyframeAnimator(click1, "scaleY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandC1Y.setDuration(480);
                    expandC1Y.setStartDelay(2520);

                    ObjectAnimator expandP2X = createKeyframeAnimator(pop2, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandP2X.setDuration(480);
                    expandP2X.setStartDelay(3320);

                    ObjectAnimator expandP2Y = createKeyframeAnimator(pop2, "scaleY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandP2Y.setDuration(480);
                    expandP2Y.setStartDelay(3320);

                    ObjectAnimator fadeP2 = createKeyframeAnimator(pop2, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeP2.setDuration(480);
                    fadeP2.setStartDelay(3400);

                    ObjectAnimator fadeB2 = createKeyframeAnimator(bubble6, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeB2.setDuration(400);
                    fadeB2.setStartDelay(3320);

                    ObjectAnimator fadeC2 = createKeyframeAnimator(click2, "alpha",
                            Keyframe.ofFloat(0, 1),
                            Keyframe.ofFloat(1, 0));
                    fadeC2.setDuration(480);
                    fadeC2.setStartDelay(3320);

                    ObjectAnimator expandC2X = createKeyframeAnimator(click2, "scaleX",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandC2X.setDuration(480);
                    expandC2X.setStartDelay(3320);

                    ObjectAnimator expandC2Y = createKeyframeAnimator(click2, "scaleY",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 1));
                    expandC2Y.setDuration(480);
                    expandC2Y.setStartDelay(3320);

                    // Handler on the main looper, captured by the end listener so the restart runs
                    // as a separate main-thread message.
                    final Handler handler = new Handler(getMainLooper());
                    // Stored in the inherited introAnimSet. All animators start together, and the
                    // longest ones end at 5000 ms, so one loop lasts 5000 ms.
                    introAnimSet = new AnimatorSet();
                    introAnimSet.playTogether(fadeIn, moveUp, playPulsateX, playPulsateY, playPulsateALpha,
                            barMoveIn, moveCircle, plotMoveInX, plotMoveInY,
                            bubble1X, bubble1Y, bubble2X, bubble2Y, bubble3X, bubble3Y, bubble4X, bubble4Y, bubble5X,
                            bubble5Y, bubble6X, bubble6Y, bubble7X, bubble7Y, bubble8X, bubble8Y, bubble9X, bubble9Y,
                            bubble10X, bubble10Y,
                            hFadeIn, pulsingHAnimX, pulsingHAnimY, hMoveAnimX, hMoveAnimY,
                            expandP1X, expandP1Y, fadeP1, fadeB1, fadeC1, expandC1X, expandC1Y,
                            expandP2X, expandP2Y, fadeP2, fadeB2, fadeC2, expandC2X, expandC2Y);
                    // onAnimationEnd runs when the whole set ends, and Animator also calls it
                    // after a cancel. The loop therefore only stops if introAnimSet is null by the
                    // time the posted restart runs.
                    introAnimSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                LOG.debug("restarted intro animation");

                                // Each value set here matches that view's state before the first
                                // loop began, for example bubble4 and bubble6 back to alpha 1 and
                                // the hand hidden again. This way a restarted loop opens with the
                                // same picture as the first.
                                timeline.setScaleX(0);
                                timeline.setAlpha(1);

                                plot.setScaleX(0);
                                plot.setScaleY(0);
                                plot.setTranslationX(0);
                                plot.setAlpha(1);


                                bubble8.setTranslationX(0);
                                bubble8.setTranslationY(0);
                                bubble9.setTranslationX(0);
                                bubble9.setTranslationY(0);
                                bubble10.setTranslationX(0);
                                bubble10.setTranslationY(0);

                                bubble4.setTranslationX(0);
                                bubble4.setTranslationY(0);
                                bubble4.setAlpha(1);

                                pop1.setScaleX(0);
                                pop1.setScaleY(0);
                                pop1.setAlpha(1);

                                bubble6.setTranslationX(0);
                                bubble6.setTranslationY(0);
                                bubble6.setAlpha(1);

                                pop2.setScaleX(0);
                                pop2.setScaleY(0);
                                pop2.setAlpha(1);

                                hand.setTranslationX(0);
                                hand.setTranslationY(0);
                                hand.setAlpha(0);

                                Runnable handleRestart = new Runnable() {
                                    public void run() {
                                        if (introAnimSet != null) {
                                            introAnimSet.start();
                                        }
                                    }
                                };
                                // Posting defers start() until this end callback has returned, so
                                // the set is not restarted from inside its own end notification.
                                handler.post(handleRestart);
                            } catch (Exception e) {
                                LOG.error("Exception in restarting intro animation", e);
                            }
                        }
                    });
                    introAnimSet.start();
                    LOG.debug("started animations");
                } catch (Exception e) {
                    LOG.error("Exception in intro animation", e);
                }
            }
        });

        // The play button and logo are added after the demo container, so they draw above it in
        // rootLayout.
        addPlayButton(rootLayout, portrait, false);

        addDordezoLogo(rootLayout, portrait);
    }

    /**
     * Actual start of the game lets the user catch the bubbles while the video is playing.
     */
    @Override
    protected void onGameStart() {
        // The game always runs in landscape, and the scale factors are computed for landscape
        // (false) to match, whatever the intro used.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
        scale = scaleFactors.scale;
        offsetX = scaleFactors.offsetX;
        offsetY = scaleFactors.offsetY;

        setContentView(R.layout.com_dordezo_empty_layout);
        rootLayout = findViewById(R.id.dordezo_background);
        // Black fills whatever part of the screen the video does not cover.
        rootLayout.setBackgroundColor(Color.BLACK);

        String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
        // The media file is looked up in local storage under a hash of its URL with a ".wag"
        // suffix. onDebrief builds the same path again for the end card.
        String mediaLocalPath = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag";
        videoView = new VideoView(this);
        // The wrapper fills the root and the video view is centred inside it, so a video view that
        // sizes itself to the video's aspect ratio sits in the middle.
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.setLayoutParams(fill);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);
        wrapper.addView(videoView);
        rootLayout.addView(wrapper);

        videoView.setVideoURI(Uri.parse(mediaLocalPath));
        // On a playback error the ad is reported as not displayable and the game is aborted.
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onNotDisplayable();
                abortGame();
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is kept in a field because pause, resume and the progress ticker all
                // act on it outside this callback.
                mediaPlayer = mp;
                mediaPlayer.setScreenOnWhilePlaying(true);
                duration = mediaPlayer.getDuration();
                LOG.debug("duration " + duration);
                mediaPlayer.start();

                // Integer division means a 30000 ms video yields 9 bubbles, and a video under 6000
                // ms yields none. In that case the loop adds nothing and the list stays empty.
                bubbleCount = (duration - 3000) / 3000;
                bubbles = new LinkedList<>();
                for (int i = 0; i < bubbleCount; i++) {
                    Bubble bubble = new Bubble();
                    bubbles.add(bubble);
                }
                LOG.debug("created " + bubbleCount +"bubbles");
                // Without game events no progress animator runs, so no playback events fire and
                // the progress bar keeps its initial full width.
                if (gameEvents != null) {
                    startProgressAnimation();
                }
                // The bubble animator starts even with zero bubbles; its isEmpty guard then makes
                // every update do nothing.
                startBubbleAnimation();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // Completion is reported before the ticker is cancelled, and cancelling stops
                    // any further quartile events after playback has ended.
                    onAdDisplayFinished();
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.removeAllListeners();
                        progressAnimator.cancel();
                    }
                    // Cleared so that onGamePaused and onGameResumed no longer touch the finished
                    // game video.
                    videoView = null;
                    displayGameEvaluation();
                } catch (Exception e) {
                    LOG.error("error within video complete!", e);
                    // Any failure while finishing is logged with the game result's id and ends the
                    // game through abortGame.
                    RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within video complete!!", "", e, gameSession.match.getGameResultDto().getId(), null);
                    abortGame();
                }
            }
        });

        RelativeLayout background = new RelativeLayout(this);
        background.setBackgroundResource(R.color.com_dordezo_black_overlay_video);
        // The strip spans 1280 + 2 * offsetX from -offsetX, so it also covers the letterbox
        // margins. It starts at 690 + offsetY, so its 30-unit height reaches the bottom edge.
        placeView(rootLayout, background, 1280 + 2 * offsetX, 30, 0 - offsetX, 690 + offsetY);

        progressBar = new ImageView(this);
        // Colour is given as ARGB, fully opaque.
        progressBar.setBackgroundColor(Color.parseColor("#FF8798f0"));
        // The bar is inset 12 units on each side of the 1280-unit width (12 + 1256 + 12), and it
        // sits inside the dark strip.
        placeView(rootLayout, progressBar, 1256, 6, 12, 702);

        bubbleLayer = new RelativeLayout(this);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bubbleLayer.setLayoutParams(rp);
        // Added after the video and the bars, the bubble layer draws above them and covers the
        // whole root.
        rootLayout.addView(bubbleLayer);
        // The skip button is added last, above the bubble layer, so bubbles never cover it.
        if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
            placeView(rootLayout, createSkipButton(), 40, 40, 1200, 20);
        }
    }

    /**
     * Fires the playback events depending on the current position of the video and updates the progress-bar.
     */
    private void startProgressAnimation() {
        // Values from 0 to 1 are never read; the animator only serves as a per-frame callback
        // lasting as long as the remaining playback.
        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // With a 30000 ms video paused at 12000 ms, the next ticker runs for 18000 ms. Before any
        // pause stopPosition is 0, so it lasts the whole video.
        progressAnimator.setDuration(duration - stopPosition);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    // Frames where the player is missing or not playing, for example while paused,
                    // are skipped, so no events fire then.
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        return;
                    }
                    // These calls run on every frame while the video plays, not once. Each
                    // quartile call likewise repeats on every frame after its threshold is passed.
                    onAdDisplayStarted();
                    fireEvent("AD_ENTER_FULLSCREEN");
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Fractions use the current position over the full duration. At 16000 ms of
                    // 30000 ms (0.533), the first-quartile and midpoint events fire and the
                    // third-quartile event does not.
                    if ((double)currentPosition / duration >= 0.25) {
                        fireEvent("AD_DISPLAY_FIRST_QUARTILE");
                    }
                    if ((double)currentPosition / duration >= 0.5) {
                        fireEvent("AD_DISPLAY_MIDPOINT");
                    }
                    if ((double)currentPosition / duration >= 0.75) {
                        fireEvent("AD_DISPLAY_THIRD_QUARTILE");
                    }
                    if (progressBar != null) {
                        updateProgressBar((double) currentPosition / duration);
                    }
                } catch (Exception e) {
                    LOG.error("error within animation of BubbleBlaster", e);
                }
            }
        });
        progressAnimator.start();
    }

    private void updateProgressBar(double percentage) {
        // Width is 1256 design units times scale times the fraction. At scale 1.5 and halfway
        // through, 1256 * 1.5 * 0.5 gives 942 px.
        int progressWidth = (int) (1256 * scale * percentage);
        // The cast requires the progress bar's layout params to be RelativeLayout.LayoutParams, as
        // attached when it was placed in onGameStart.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        lp.width = progressWidth;
        progressBar.setLayoutParams(lp);
    }

    private void startBubbleAnimation() {
        // ofInt casts the interpolated value down, so index i appears at fraction i / (bubbleCount
        // - 1 - startIndex). With 9 bubbles from index 0, the duration is 9 * 3000 = 27000 ms. The
        // index then steps every 27000 / 8 = 3375 ms, and index 8 appears only at the very end.
        ValueAnimator animator = ValueAnimator.ofInt(startIndex, bubbleCount - 1);
        // Adds a 500 ms start delay, so the first bubble appears 500 ms after playback starts.
        animator.setStartDelay(500);
        animator.setDuration((bubbleCount - startIndex) * 3000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    int index = (int) animation.getAnimatedValue();
                    // The update listener fires on every frame while the value holds. The
                    // isDisplayed check makes each bubble appear once, and an index is shown only
                    // if some frame lands while the animator's value equals it.
                    if (bubbles.isEmpty() || bubbles.get(index).isDisplayed()) {
                        return;
                    } else {
                        LOG.debug("displaying Bubble with index " + index);
                        showBubble(index);
                        // Remembers the most recently shown index as the lowest starting point for
                        // the animator.
                        startIndex = index;
                    }
                } catch (Exception e) {
                    LOG.error("error within bubbleAnimation of bubbleBlaster", e);
                    RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within bubbleAnimation of bubbleBlaster", "",  e, gameSession.match.getGameResultDto().getId(), null);
                    abortGame();
                }
            }
        });
        animator.start();
    }

    private void showBubble(int index) {
        // Each appearance gets a fresh view. The Bubble object keeps the state, and this view is
        // only its on-screen image.
        ImageView bubble = new ImageView(this);
        bubble.setImageResource(R.drawable.game_bubbleblaster_image);
        Bubble b = bubbles.get(index);
        // The bubble is placed as a 120 by 120 view at the position that Bubble supplies.
        placeView(bubbleLayer, bubble, 120, 120, b.getX(), b.getY());
        // The bubble is flagged as displayed before animate runs, so frames arriving during the
        // animation skip this index.
        b.setDisplayed(true);
        b.animate(bubble, offsetX, offsetY, scale);
    }

    /**
     * Show the evaluation-screen with number of correctly clicked bubbles and the percentage of all users that were
     * at least as good as the current user.
     */
    @Override
    protected void onGameEvaluation() {
        // This check makes the counting and the overlay happen only once even if evaluation is
        // requested again.
        if (!evaluationShown) {
            evaluationShown = true;
            RelativeLayout overlay = new RelativeLayout(this);
            overlay.setBackgroundResource(R.color.com_dordezo_black_overlay);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //intercept clicks
                }
            });
            // The overlay spans the full screen including letterbox margins. It is added to
            // rootLayout after the bubble layer, so it covers the bubbles, and its empty click
            // listener consumes taps meant for them.
            placeView(rootLayout, overlay, 1280 + 2 * offsetX, 720 + 2 * offsetY, 0 - offsetX, 0 - offsetY);

            // The bubbles list is scanned in full, counting every bubble whose isClicked returns
            // true.
            for (int i = 0; i < bubbles.size(); i++) {
                Bubble b = bubbles.get(i);
                if (b.isClicked()) {
                    correctCount++;
                }
            }

            // The pass mark is a fifth of the bubbles, rounded up: 9 bubbles need ceil(1.8) = 2,
            // and 11 need 3.
            int countNeed = (int)Math.ceil(bubbles.size() / 5.0);
            if (countNeed == 0 && bubbles.size() > 0) {
                countNeed = 1;
            }

            // The distribution is indexed by score in tenths, from 0 to 10. The loop below reads
            // index 10, so the array must hold at least 11 entries.
            Double[] distribution = gameSession.match.getGameAnswerDistribution();
            LOG.debug("distribution length " + distribution.length);
            // Score is converted to tenths and rounded, so 7 of 9 gives 7.78 and index 8. With no
            // bubbles, 0 / 0 is NaN, and Math.round returns 0, so every entry is summed.
            double percentageOfBubbles = (double)correctCount / bubbles.size() * 10;
            LOG.debug("percentageOfBubbles " + percentageOfBubbles);
            int percentageNumber = (int)Math.round(percentageOfBubbles);
            LOG.debug("percentageInTens " + percentageNumber);
            int index = percentageNumber;
            LOG.debug("index " + index);
            boolean success = correctCount >= countNeed;
            if (index < 0) {
                index = 0;
            }
            double totalRight = 0.0;
            // Sums the entries from this user's tenth up to 10, which is the share of users who
            // scored at least as well. For index 8 with entries 0.10, 0.05 and 0.02, the total is
            // 0.17, shown as 17%.
            for (int i = 10; i >= index; i--) {
                totalRight += distribution[i];
            }
            int percentageBetter = (int) Math.round(totalRight * 100);
            if (percentageBetter < 1) {
                // show at least 1%
                percentageBetter = 1;
            }
            // The debrief string receives its arguments in this order: clicked count, total
            // bubbles, and the percentage of users at least as good.
            String text = String.format(getResources().getString(R.string.bubbleBlasterGameDebriefText), correctCount, bubbles.size(), percentageBetter);
            addEvaluationMessage(overlay, success, text, false);

            // The result overlay stays on screen for 2000 ms before the debrief is requested.
            startTimedAnimation(2000, new CompleteListener() {
                @Override
                public void onComplete(String placeholder) {
                    displayDebrief();
                }
            });
        }
    }

    /**
     * Show the endcard of the game and send the game result.
     */
    @Override
    protected void onDebrief() {
        // finished is set before any work, so a second call returns even if building the end card
        // later fails.
        if (!finished) {
            finished = true;
            // Replacing the content view removes the game video, bars and overlay. rootLayout is
            // fetched again below for the same reason.
            setContentView(R.layout.com_dordezo_empty_layout);
            GameResultDto gameResultDto = gameSession.match.getGameResultDto();
            gameResultDto.setCanceled(false);
            BlockGameAnswerDto answerDto = new BlockGameAnswerDto();
            // Totals come from the bubble list and the correctCount from evaluation, and failed is
            // their difference. For example, 9 total and 7 correct gives 2 failed.
            answerDto.setTotal(bubbles.size());
            answerDto.setCorrect(correctCount);
            answerDto.setFailed(bubbles.size()-correctCount);
            gameResultDto.setGameAnswerDto(answerDto);
            // Score is a ratio from 0 to 1, such as 7 / 9 = 0.78, and it is 0 when there were no
            // bubbles, which avoids dividing by zero.
            double score = bubbles.size() > 0 ? (double)correctCount / (double)bubbles.size() : 0;
            gameResultDto.setScore(score);
            // The result is sent before the end-card views are built, so layout problems below
            // cannot hold it back.
            sendEvaluateRequest(gameResultDto);

            rootLayout = findViewById(R.id.dordezo_background);

            // A touch listener is created only when banner events exist. Otherwise it stays null,
            // and the setOnTouchListener calls below attach nothing.
            View.OnTouchListener touchListener = null;
            if (bannerEvents != null && !bannerEvents.isEmpty()) {
                touchListener = createTouchListener(false);
            }

            // The premium end card shows a full-screen image from the banner's logo URL with a
            // small video on top. The standard end card shows a centred video over a footer with a
            // button and a logo.
            if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().isPremiumEndcard()) {
                // display premium-endcard
                rootLayout.setBackgroundResource(R.color.com_dordezo_black);

                String bannerMediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
                // The banner image is read from the same hashed local path scheme used for the
                // game video.
                String localPath = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(bannerMediaUrl) + ".wag";

                // The bitmap is decoded with bounds derived from scale and shown across the full
                // 1280 by 720 layout.
                Bitmap bitmap = BitmapLoader.load(localPath, (int) (720 * scale), (int) (1280 * scale));
                ImageView placeholder = new ImageView(this);
                placeholder.setImageBitmap(bitmap);
                placeView(rootLayout, placeholder, 1280, 720, 0, 0);

                endCardVideo = new VideoView(this);
                placeView(rootLayout, endCardVideo, 496, 278, 50, 220);

                endCardVideo.setOnTouchListener(touchListener);
                // In the premium layout, touches anywhere on the root go to the banner listener,
                // not only touches on the video.
                rootLayout.setOnTouchListener(touchListener);
            } else {
                // prepare video-player
                applyBackground(rootLayout, false, false);

                endCardVideo = new VideoView(this);
                // The video is 678 units wide at x 301, which centres it horizontally (301 + 678 +
                // 301 = 1280).
                placeView(rootLayout, endCardVideo, 678, 380, 301, 80);

                RelativeLayout footerLayout = new RelativeLayout(this);
                if (adaption.getEndcardFooterColorResourceId() != 0) {
                    footerLayout.setBackgroundResource(adaption.getEndcardFooterColorResourceId());
                } else {
                    footerLayout.setBackgroundResource(R.color.com_dordezo_white);
                }
                // The footer starts at y 461 and is 259 + offsetY tall, so it reaches the bottom
                // edge of 720 including the lower margin. It also spans the side margins.
                placeView(rootLayout, footerLayout, 1280 + 2 * offsetX, 259 + offsetY, 0 - offsetX, 461);

                // more-button
                Button moreButton = new ButtonTextView(this, fontName);
                if (adaption.getEndcardButtonStandardResourceId() != 0) {
                    moreButton.setBackgroundResource(adaption.getEndcardButtonStandardResourceId());
                } else {
                    moreButton.setBackgroundResource(R.drawable.debrief_community_button_default);
                }
                moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (50.0 * scale));
                moreButton.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));
                moreButton.setGravity(Gravity.CENTER);
                // The button label depends on the banner's after-game screen: download for the
                // app-download case, otherwise more.
                if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen() == AfterGameScreen.APP_DOWNLOAD) {
                    moreButton.setText(R.string.download);
                } else {
                    moreButton.setText(R.string.more);
                }
                // The label is upper-cased after the string resource is applied, using the
                // device's default locale.
                moreButton.setText(moreButton.getText().toString().toUpperCase());
                addPressEffect(moreButton);

                // With game info present, the button is handed to addDebriefInfo rather than
                // placed here. Otherwise it is centred: 443 + 394 + 443 = 1280.
                if (gameSession.match.getGameDto().getGameInfoDto() != null) {
                    addDebriefInfo(moreButton, false);
                } else {
                    placeView(rootLayout, moreButton, 394, 128, 443, 497);
                }

                ImageView dordezo = new ImageView(this);
                if (adaption.isDordezoLogoWhite()) {
                    dordezo.setImageResource(R.drawable.introscreen_image_dordezo_logo_light);
                } else {
                    dordezo.setImageResource(R.drawable.introscreen_image_dordezo_logo);
                }
                // The 165-unit logo at x 557.5 is centred horizontally (557.5 * 2 + 165 = 1280).
                placeView(rootLayout, dordezo, 165, 22, 557.5, 678);

                // In the standard layout, only the video and the button respond to touches.
                endCardVideo.setOnTouchListener(touchListener);
                moreButton.setOnTouchListener(touchListener);
            }

            // The end card replays the same cached game video file.
            String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
            String mediaLocalPath = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag";

            endCardVideo.setVideoURI(Uri.parse(mediaLocalPath));
            endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    endCardPlayer = mp;
                    // The end-card player is stored for pause and resume and muted, so the replay
                    // is silent.
                    endCardPlayer.setVolume(0, 0);
                }
            });
            endCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion makes the end card loop for as long as it is shown.
                    endCardVideo.start();
                }
            });
            // start() may be called before the video is prepared; VideoView begins playback once
            // preparation finishes.
            endCardVideo.start();

            // Adds the debrief skip button once both end-card layouts are complete.
            addDebriefSkipButton(true, false);
        }
    }

    private void pauseVideo() {
        // The position is read from the view before pausing, and the player must already exist.
        // onGamePaused calls this only while the video view is playing.
        stopPosition = videoView.getCurrentPosition();
        mediaPlayer.pause();
        LOG.debug("stopPosition " + stopPosition);
        // The ticker is cancelled and nulled, so resumeVideo can build a fresh one sized to the
        // remaining time.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    private void resumeVideo() {
        try {
            // Resumes the existing player and starts a ticker for duration minus stopPosition. If
            // the player cannot start, the catch below falls back to waiting for a new prepare.
            mediaPlayer.start();
            startProgressAnimation();
        } catch (Exception e) {
            // if the player can't be resumed, start at the stopPosition once it is prepared again
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        LOG.debug("prepared");
                        // Seeks only when the re-prepared player is not already at the saved
                        // position. This listener replaces the one set in onGameStart, so a
                        // re-prepare does not rebuild the bubbles or restart the bubble animator.
                        if (mp.getCurrentPosition() != stopPosition) {
                            LOG.debug("position was not stored, seeking to " + stopPosition);
                            mp.seekTo(stopPosition);
                        }
                        mp.start();
                        // The new player replaces the stored one, so later pauses act on the
                        // instance that is actually playing.
                        mediaPlayer = mp;
                        startProgressAnimation();
                    } catch (Exception e) {
                        LOG.error("error in prepare listener", e);
                    }
                }
            });
        }
    }

    private void pauseEndCardAudio() {
        // Assumes endCardPlayer is set; onGamePaused checks it before calling.
        endCardPlayer.pause();
    }

    /**
     * Same fallback as for the game video. A re-prepared player is muted again, because muting
     * applies only to the player instance it was set on.
     */
    private void resumeEndCardAudio() {
        try {
            // If the end card has not been prepared yet, endCardPlayer is null and this call
            // throws. The catch then takes the same fallback as a player that cannot be restarted.
            endCardPlayer.start();
        } catch (Exception e) {
            endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.start();
                        endCardPlayer = mp;
                        endCardPlayer.setVolume(0, 0);
                    } catch (Exception e) {
                        LOG.error("error in prepare listener", e);
                    }
                }
            });
        }
    }

    @Override
    protected void onGamePaused() {
        // The game video is paused only while it is actually playing, so the ad-paused callback
        // is not sent twice.
        if (videoView != null && videoView.isPlaying()) {
            onAdPaused();
            pauseVideo();
        }
        // The end-card player is paused whenever it exists, whether or not it is playing at the
        // time.
        if (endCardPlayer != null) {
            pauseEndCardAudio();
        }
    }

    @Override
    protected void onGameResumed() {
        // The game video is resumed only when it exists and is stopped. After completion it is
        // null and is left alone; before it is prepared, its prepared listener starts it.
        if (videoView != null && mediaPlayer != null && !videoView.isPlaying()) {
            onAdResumed();
            resumeVideo();
        }
        // End-card resume runs whenever the end-card view exists, even before its player is
        // prepared; resumeEndCardAudio handles that case through its fallback.
        if (endCardVideo != null) {
            resumeEndCardAudio();
        }
    }
}
