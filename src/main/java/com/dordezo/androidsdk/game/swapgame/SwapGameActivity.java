/*
 * A picture-swap puzzle game screen with four phases: an intro screen with a looping demo
 * animation, a 3-2-1 countdown over a cached image, the puzzle itself, and a result and debrief
 * step. The puzzle cuts the image into a 4 by 3 grid of twelve pieces, deals them to shuffled
 * slots, and lets the player drag one piece onto another to swap the two. A vertical bar drains
 * over the round, and the round ends when every piece is in place or when the bar runs out and a
 * short wait passes. Evaluation shows the correct count and a percentage summed from the match's
 * answer distribution. Debrief then submits the piece order and a score. The pause and resume
 * hooks save and restore the elapsed time of the counter and of the wait, and guard flags keep
 * evaluation and submission to one run each.
 */
package com.dordezo.androidsdk.game.swapgame;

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
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.ArrayShuffler;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.LayoutBuilder;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.CounterTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.ScaleFactors;
import com.dordezo.androidsdk.game.AbstractGameActivity;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.OrderingGameAnswerDto;

public class SwapGameActivity extends AbstractGameActivity {

	private static final Logger LOG = new Logger(SwapGameActivity.class.getSimpleName());

	/**
	 * The twelve cropped piece images, indexed like the pieces array; they are recycled in
	 * onDebrief.
	 */
	private Bitmap[] pieceBitmaps;
	private Bitmap logoBitmap;

	/**
	 * The twelve draggable pieces; the index is the grid cell the piece was cut from and also the
	 * value stored in its view tag.
	 */
	private SwapPiece[] pieces;

	/**
	 * Correct count taken when evaluation starts; onDebrief reuses it for the answer and the
	 * score.
	 */
	private int correctCount;

	/**
	 * Full pixel height of the counter fill as it was laid out; the draining fill is a share of
	 * this value.
	 */
	private int counterHeight;
	private ImageView counterFill;
	private CounterTextView counterText;
	private ImageView counterBackground;

	/**
	 * Drains counterValue to 0 over the round; it is set to null while the game is paused.
	 */
	private ValueAnimator counterAnimator;
	/**
	 * The short delay between the counter running out and the evaluation, kept so a pause can
	 * cancel it.
	 */
	private ValueAnimator waitingAnimator;
	/**
	 * Set while one piece is being dragged or its swap is animating, so a second touch cannot
	 * start another drag.
	 */
	private boolean isDragging = false;
	/**
	 * Counter level on a 0 to 1000 scale; a paused value is kept here, and 1000 means there is
	 * nothing to resume.
	 */
	private int counterValue = 1000;
	/**
	 * Milliseconds of the round already used, including the start delay; -1 means the counter has
	 * never been paused.
	 */
	private long counterElapsed = -1;
	/**
	 * Milliseconds of the wait already used before a pause; -1 means no wait is pending.
	 */
	private long waitingElapsed = -1;

	/**
	 * Guards onGameEvaluation, which can be reached both from a full board and from the wait
	 * ending.
	 */
	private boolean debriefShown = false;
	/**
	 * Guards onDebrief so the result is sent and the bitmaps are recycled only once.
	 */
	private boolean resultSubmitted = false;

	/**
	 * The next countdown number still to be animated; each number from 3 down to 0 is animated
	 * once.
	 */
	private int countdownValue = 3;

	/**
	 * Builds the intro screen (title, skip and play buttons, logo) and a demo in which a grid of
	 * tiles appears and a hand swaps two tiles while a timeline runs down. After one second the
	 * demo loops as one AnimatorSet. The end listener of the set restores each view the set leaves
	 * changed, then restarts the set.
	 */
	@Override
	protected void onIntroLayout(final boolean portrait) {
		setContentView(R.layout.com_dordezo_empty_layout);
		rootLayout = findViewById(R.id.dordezo_background);
		// The scale and offsets must be set before any placeView call, because those calls convert
		// the design coordinates with them.
		ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);
		scale = scaleFactors.scale;
		offsetX = scaleFactors.offsetX;
		offsetY = scaleFactors.offsetY;

		applyBackground(rootLayout, true, portrait);

		FontTextView title = new FontTextView(this, fontName);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100 * scale));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(textColor);
		title.setText(R.string.swapGameTitle);
		if (portrait) {
			title.setLines(1);
			placeView(rootLayout, title, 640, 240, 40, 150);
		} else {
			title.setLines(1);
			placeView(rootLayout, title, 1100, 120, 90, 30);
		}

		addSkipButton(rootLayout, portrait);

		// Holds the whole demo so that it can be moved as a unit; in landscape it is shrunk to 80%
		// so it fits beside the title.
		RelativeLayout animationLayout = new RelativeLayout(this);
		if (portrait) {
			placeView(rootLayout, animationLayout, 720, 480, 0, 450);
		} else {
			animationLayout.setScaleX(0.8f);
			animationLayout.setScaleY(0.8f);
			placeView(rootLayout, animationLayout, 720, 480, 280, 120);
		}

		final ImageView matchMakingContainer = new ImageView(this);
		matchMakingContainer.setAlpha(0f);
		matchMakingContainer.setImageResource(R.drawable.introscreen_animation_match_making_container);
		// An animation colour of 0 means no tint, and the drawable keeps its own colours; the same
		// check repeats for each tinted image below.
		if (adaption.getAnimationColor() != 0) {
			Drawable container = matchMakingContainer.getDrawable();
			DrawableCompat.setTint(container, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, matchMakingContainer, 650, 390.5, 30, 0);

		// The demo tiles form 4 columns that are 161.4 apart and 3 rows that are 128.7 apart,
		// starting at x 30; each tile is 165.9 by 133.2, so neighbours overlap by 4.5 and 4.5.
		// Every tile starts at scaleX 0 and pops in later.
		final ImageView swapElement1 = new ImageView(this);
		swapElement1.setScaleX(0f);
		swapElement1.setImageResource(R.drawable.introscreen_animation_swap_element1);
		if (adaption.getAnimationColor() != 0) {
			Drawable element1 = swapElement1.getDrawable();
			DrawableCompat.setTint(element1, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement1, 165.9, 133.2, 30, 0);

		final ImageView swapElement2 = new ImageView(this);
		swapElement2.setScaleX(0f);
		swapElement2.setImageResource(R.drawable.introscreen_animation_swap_element2);
		if (adaption.getAnimationColor() != 0) {
			Drawable element2 = swapElement2.getDrawable();
			DrawableCompat.setTint(element2, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement2, 165.9, 133.2, 30+161.4, 0);

		final ImageView swapElement3 = new ImageView(this);
		swapElement3.setScaleX(0f);
		swapElement3.setImageResource(R.drawable.introscreen_animation_swap_element3);
		if (adaption.getAnimationColor() != 0) {
			Drawable element3 = swapElement3.getDrawable();
			DrawableCompat.setTint(element3, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement3, 165.9, 133.2, 30+322.8, 0);

		final ImageView swapElement4 = new ImageView(this);
		swapElement4.setScaleX(0f);
		swapElement4.setImageResource(R.drawable.introscreen_animation_swap_element4);
		if (adaption.getAnimationColor() != 0) {
			Drawable element4 = swapElement4.getDrawable();
			DrawableCompat.setTint(element4, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement4, 165.9, 133.2, 30+484.2, 0);

		final ImageView swapElement5 = new ImageView(this);
		swapElement5.setScaleX(0f);
		swapElement5.setImageResource(R.drawable.introscreen_animation_swap_element5);
		if (adaption.getAnimationColor() != 0) {
			Drawable element5 = swapElement5.getDrawable();
			DrawableCompat.setTint(element5, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement5, 165.9, 133.2, 30, 128.7);

		final ImageView swapElement6 = new ImageView(this);
		swapElement6.setScaleX(0f);
		swapElement6.setImageResource(R.drawable.introscreen_animation_swap_element6);
		if (adaption.getAnimationColor() != 0) {
			Drawable element6 = swapElement6.getDrawable();
			DrawableCompat.setTint(element6, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement6, 165.9, 133.2, 30+161.4, 128.7);

		final ImageView swapElement7 = new ImageView(this);
		swapElement7.setScaleX(0f);
		swapElement7.setImageResource(R.drawable.introscreen_animation_swap_element7);
		if (adaption.getAnimationColor() != 0) {
			Drawable element7 = swapElement7.getDrawable();
			DrawableCompat.setTint(element7, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement7, 165.9, 133.2, 30+322.8, 128.7);

		final ImageView swapElement8 = new ImageView(this);
		swapElement8.setScaleX(0f);
		swapElement8.setImageResource(R.drawable.introscreen_animation_swap_element8);
		if (adaption.getAnimationColor() != 0) {
			Drawable element8 = swapElement8.getDrawable();
			DrawableCompat.setTint(element8, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement8, 165.9, 133.2, 30+484.2, 128.7);

		final ImageView swapElement9 = new ImageView(this);
		swapElement9.setScaleX(0f);
		swapElement9.setImageResource(R.drawable.introscreen_animation_swap_element9);
		if (adaption.getAnimationColor() != 0) {
			Drawable element9 = swapElement9.getDrawable();
			DrawableCompat.setTint(element9, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement9, 165.9, 133.2, 30, 257.4);

		final ImageView swapElement10 = new ImageView(this);
		swapElement10.setScaleX(0f);
		swapElement10.setImageResource(R.drawable.introscreen_animation_swap_element10);
		if (adaption.getAnimationColor() != 0) {
			Drawable element10 = swapElement10.getDrawable();
			DrawableCompat.setTint(element10, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement10, 165.9, 133.2, (30+161.4), 257.4);

		// The element10 image is used a second time here, for the third cell of the bottom row.
		final ImageView swapElement10Second = new ImageView(this);
		swapElement10Second.setScaleX(0f);
		swapElement10Second.setImageResource(R.drawable.introscreen_animation_swap_element10);
		if (adaption.getAnimationColor() != 0) {
			Drawable element = swapElement10Second.getDrawable();
			DrawableCompat.setTint(element, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, swapElement10Second, 165.9, 133.2, 30+322.8, 257.4);

		// The group takes the fourth cell of the bottom row and carries element12, the circle, the
		// click effect and the hand, so they move together as the dragged tile.
		RelativeLayout swapGroup = new RelativeLayout(this);
		placeViewAbsolute(animationLayout, swapGroup, 165.9, 133.2, 30+484.2, 257.4);

		final ImageView swapElement12 = new ImageView(this);
		swapElement12.setScaleX(0f);
		swapElement12.setImageResource(R.drawable.introscreen_animation_swap_element12);
		if (adaption.getAnimationColor() != 0) {
			Drawable element12 = swapElement12.getDrawable();
			DrawableCompat.setTint(element12, adaption.getAnimationColor());
		}
		placeViewAbsolute(swapGroup, swapElement12, 165.9, 133.2, 0, 0);

		// The two red markers sit on the cells whose tiles trade places (third column of the
		// middle row and fourth column of the bottom row); they are not in swapGroup, so they stay
		// in place.
		final ImageView swapRedOne = new ImageView(this);
		swapRedOne.setAlpha(0f);
		swapRedOne.setImageResource(R.drawable.introscreen_animation_swap_element_red);
		placeViewAbsolute(animationLayout, swapRedOne, 165.9, 133.2, 30+322.8, 128.7);

		final ImageView swapRedTwo = new ImageView(this);
		swapRedTwo.setAlpha(0f);
		swapRedTwo.setImageResource(R.drawable.introscreen_animation_swap_element_red);
		placeViewAbsolute(animationLayout, swapRedTwo, 165.9, 133.2, 30+484.2, 257.4);

		ImageView timelineDots = new ImageView(this);
		timelineDots.setImageResource(R.drawable.introscreen_animation_timeline_dotted);
		if (adaption.getAnimationColor() != 0) {
			Drawable dots = timelineDots.getDrawable();
			DrawableCompat.setTint(dots, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, timelineDots, 650, 4, 30, 420);

		// With pivotX 0, shrinking scaleX keeps the left end fixed, so the line shortens toward
		// the left.
		final ImageView timeline = new ImageView(this);
		timeline.setPivotX(0f);
		timeline.setImageResource(R.drawable.introscreen_animation_timeline);
		if (adaption.getAnimationColor() != 0) {
			Drawable ele = timeline.getDrawable();
			DrawableCompat.setTint(ele, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, timeline, 650, 4, 30, 420);

		// Width 40 at x 660 centres the group on x 680, which is 30 + 650, the right end of the
		// timeline. This lets the dot ride the end of the line as it shrinks.
		final RelativeLayout timerGroup = new RelativeLayout(this);
		placeViewAbsolute(animationLayout, timerGroup, 40, 40, 30+630, 403);

		final ImageView timerDot = new ImageView(this);
		timerDot.setImageResource(R.drawable.introscreen_animation_timer_dot);
		if (adaption.getAnimationColor() != 0) {
			Drawable dot = timerDot.getDrawable();
			DrawableCompat.setTint(dot, adaption.getAnimationColor());
		}
		placeViewAbsolute(timerGroup, timerDot, 10, 10, 15, 15);

		final ImageView timerSpark = new ImageView(this);
		timerSpark.setAlpha(0f);
		timerSpark.setImageResource(R.drawable.introscreen_animation_timer_spark);
		if (adaption.getAnimationColor() != 0) {
			Drawable spark = timerSpark.getDrawable();
			DrawableCompat.setTint(spark, adaption.getAnimationColor());
		}
		placeViewAbsolute(timerGroup, timerSpark, 33, 40, 3.5, 0);

		final ImageView timerText = new ImageView(this);
		timerText.setImageResource(R.drawable.introscreen_animation_timer_text);
		if (adaption.getAnimationColor() != 0) {
			Drawable text = timerText.getDrawable();
			DrawableCompat.setTint(text, adaption.getAnimationColor());
		}
		placeViewAbsolute(animationLayout, timerText, 50, 39, 630, 430);

		final ImageView swapCircle = new ImageView(this);
		swapCircle.setAlpha(0f);
		swapCircle.setImageResource(R.drawable.introscreen_animation_swap_circle);
		placeViewAbsolute(swapGroup, swapCircle, 30, 30, 53, 45);

		final ImageView clickEffect = new ImageView(this);
		clickEffect.setAlpha(0f);
		clickEffect.setImageResource(R.drawable.introscreen_animation_click_effect);
		placeViewAbsolute(swapGroup, clickEffect, 106, 76, 13, 10);

		final ImageView hand = new ImageView(this);
		hand.setAlpha(0f);
		hand.setImageResource(R.drawable.introscreen_animation_hand);
		placeViewAbsolute(swapGroup, hand, 78, 90, 50, 50);

		// The demo begins one second after the layout is built, giving the GO button a moment to
		// start the game first.
		startTimedAnimation(1000, new CompleteListener() {
			@Override
			public void onComplete(String result) {
				// GO tapped within this second has already started the game
				if (gameStarted) {
					return;
				}
				try {
					// Timeline and timer group share the same delay and duration, so they stay in
					// step: halfway through, the line is 325 wide and the group has moved 325
					// left.
					ObjectAnimator timelineAnimation = createKeyframeAnimator(timeline, "scaleX",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f, 0f));
					timelineAnimation.setDuration(3160);
					timelineAnimation.setStartDelay(1160);

					ObjectAnimator timerGroupAnimation = createKeyframeAnimator(timerGroup, "translationX",
							Keyframe.ofFloat(0f, 0f),
					        Keyframe.ofFloat(1f, (float) -(650*scale)));
					timerGroupAnimation.setDuration(3160);
					timerGroupAnimation.setStartDelay(1160);

					// Twelve keyframes set 1/10.8 apart make the spark pulse between full and half
					// size, about every 293 ms of the 3160 ms run.
					ObjectAnimator timerSparkAnimationX = createKeyframeAnimator(timerSpark, "scaleX",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat((float) 0.09259259, 0.5f),
							Keyframe.ofFloat((float) 0.18518518, 1f),
							Keyframe.ofFloat((float) 0.2777778, 0.5f),
							Keyframe.ofFloat((float) 0.37037036, 1f),
							Keyframe.ofFloat((float) 0.46296296, 0.5f),
							Keyframe.ofFloat((float) 0.55555556, 1f),
							Keyframe.ofFloat((float) 0.64814814, 0.5f),
							Keyframe.ofFloat((float) 0.74074074, 1f),
							Keyframe.ofFloat((float) 0.83333333, 0.5f),
							Keyframe.ofFloat((float) 0.92592592, 1f),
							Keyframe.ofFloat(1f, 0.5f));
					timerSparkAnimationX.setDuration(3160);
					timerSparkAnimationX.setStartDelay(1160);

					ObjectAnimator timerSparkAnimationY = createKeyframeAnimator(timerSpark, "scaleY",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat((float) 0.09259259, 0.5f),
							Keyframe.ofFloat((float) 0.18518518, 1f),
							Keyframe.ofFloat((float) 0.2777778, 0.5f),
							Keyframe.ofFloat((float) 0.37037036, 1f),
							Keyframe.ofFloat((float) 0.46296296, 0.5f),
							Keyframe.ofFloat((float) 0.55555556, 1f),
							Keyframe.ofFloat((float) 0.64814814, 0.5f),
							Keyframe.ofFloat((float) 0.74074074, 1f),
							Keyframe.ofFloat((float) 0.83333333, 0.5f),
							Keyframe.ofFloat((float) 0.92592592, 1f),
							Keyframe.ofFloat(1f, 0.5f));
					timerSparkAnimationY.setDuration(3160);
					timerSparkAnimationY.setStartDelay(1160);

					// A 1 ms fade at 1160 ms turns the spark on exactly when the timer starts; the
					// end listener hides it again before the next loop.
					ObjectAnimator alphaAnimation = createKeyframeAnimator(timerSpark, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					alphaAnimation.setStartDelay(1160);
					alphaAnimation.setDuration(1);

					ObjectAnimator matchMakingAnimation = createKeyframeAnimator(matchMakingContainer, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					matchMakingAnimation.setDuration(1280);

					// The tiles pop in one after another, starting between 0 and 640 ms, each
					// taking 600 ms.
					ObjectAnimator swapElement1ScaleAnimation = createKeyframeAnimator(swapElement1, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement1ScaleAnimation.setDuration(600);

					ObjectAnimator swapElement2ScaleAnimation = createKeyframeAnimator(swapElement2, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement2ScaleAnimation.setDuration(600);
					swapElement2ScaleAnimation.setStartDelay(120);

					ObjectAnimator swapElement3ScaleAnimation = createKeyframeAnimator(swapElement3, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement3ScaleAnimation.setDuration(600);
					swapElement3ScaleAnimation.setStartDelay(200);

					ObjectAnimator swapElement4ScaleAnimation = createKeyframeAnimator(swapElement4, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement4ScaleAnimation.setDuration(600);
					swapElement4ScaleAnimation.setStartDelay(280);

					ObjectAnimator swapElement5ScaleAnimation = createKeyframeAnimator(swapElement5, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement5ScaleAnimation.setDuration(600);
					swapElement5ScaleAnimation.setStartDelay(360);

					ObjectAnimator swapElement6ScaleAnimation = createKeyframeAnimator(swapElement6, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement6ScaleAnimation.setDuration(600);
					swapElement6ScaleAnimation.setStartDelay(400);

					ObjectAnimator swapElement7ScaleAnimation = createKeyframeAnimator(swapElement7, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement7ScaleAnimation.setDuration(600);
					swapElement7ScaleAnimation.setStartDelay(440);

					ObjectAnimator swapElement8ScaleAnimation = createKeyframeAnimator(swapElement8, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement8ScaleAnimation.setDuration(600);
					swapElement8ScaleAnimation.setStartDelay(480);

					ObjectAnimator swapElement9ScaleAnimation = createKeyframeAnimator(swapElement9, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement9ScaleAnimation.setDuration(600);
					swapElement9ScaleAnimation.setStartDelay(520);

					ObjectAnimator swapElement10ScaleAnimation = createKeyframeAnimator(swapElement10, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement10ScaleAnimation.setDuration(600);
					swapElement10ScaleAnimation.setStartDelay(560);

					ObjectAnimator swapElement10SecondScaleAnimation = createKeyframeAnimator(swapElement10Second, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement10SecondScaleAnimation.setDuration(600);
					swapElement10SecondScaleAnimation.setStartDelay(600);

					ObjectAnimator swapElement12ScaleAnimation = createKeyframeAnimator(swapElement12, "scaleX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapElement12ScaleAnimation.setDuration(600);
					swapElement12ScaleAnimation.setStartDelay(640);

					// The second red marker shows at 1040 ms, before the drag begins. The first
					// shows at 2160 ms, while the group is moving onto its cell.
					ObjectAnimator swapRedOneAlphaAnimation = createKeyframeAnimator(swapRedOne, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapRedOneAlphaAnimation.setDuration(320);
					swapRedOneAlphaAnimation.setStartDelay(2160);

					ObjectAnimator swapRedTwoAlphaAnimation = createKeyframeAnimator(swapRedTwo, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					swapRedTwoAlphaAnimation.setDuration(320);
					swapRedTwoAlphaAnimation.setStartDelay(1040);

					ObjectAnimator handAlphaAnimation = createKeyframeAnimator(hand, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					handAlphaAnimation.setDuration(400);
					handAlphaAnimation.setStartDelay(240);

					// The press keyframes fall at 0.05 × 1600 = 80 ms and 0.8 × 1600 = 1280 ms
					// after the 1240 ms delay, which is 1320 ms and 2520 ms. The second press
					// matches the moment swapElement7 starts to move.
					ObjectAnimator handAnimationX = createKeyframeAnimator(hand, "scaleX",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(0.05f, 0.9f),
					        Keyframe.ofFloat(0.25f, 1f),
							Keyframe.ofFloat(0.75f, 1f),
							Keyframe.ofFloat(0.8f, 0.9f),
							Keyframe.ofFloat(1f, 1f));
					handAnimationX.setDuration(1600);
					handAnimationX.setStartDelay(1240);

					ObjectAnimator handAnimationY = createKeyframeAnimator(hand, "scaleY",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(0.05f, 0.9f),
							Keyframe.ofFloat(0.25f, 1f),
							Keyframe.ofFloat(0.75f, 1f),
							Keyframe.ofFloat(0.8f, 0.9f),
							Keyframe.ofFloat(1f, 1f));
					handAnimationY.setDuration(1600);
					handAnimationY.setStartDelay(1240);

					// The dragged group moves one column left and one row up, onto swapElement7's
					// cell, from 1800 to 2440 ms.
					ObjectAnimator swapGroupAnimationX = createKeyframeAnimator(swapGroup, "translationX",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, (float) -(161.4*scale)));
					swapGroupAnimationX.setDuration(640);
					swapGroupAnimationX.setStartDelay(1800);

					ObjectAnimator swapGroupAnimationY = createKeyframeAnimator(swapGroup, "translationY",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, (float) -(128.7*scale)));
					swapGroupAnimationY.setDuration(640);
					swapGroupAnimationY.setStartDelay(1800);

					// swapElement7 moves by the opposite offset into the cell the group left,
					// starting at 2520 ms, which completes the demo swap.
					ObjectAnimator swapElement7AnimationX = createKeyframeAnimator(swapElement7, "translationX",
							Keyframe.ofFloat(0f, 0f),
					        Keyframe.ofFloat(1f, (float) (161.4*scale)));
					swapElement7AnimationX.setDuration(600);
					swapElement7AnimationX.setStartDelay(2520);

					ObjectAnimator swapElement7AnimationY = createKeyframeAnimator(swapElement7, "translationY",
							Keyframe.ofFloat(0f, 0f),
					        Keyframe.ofFloat(1f, (float) (128.7*scale)));
					swapElement7AnimationY.setDuration(600);
					swapElement7AnimationY.setStartDelay(2520);

					// 0.238 × 1680 = 400 and 0.762 × 1680 = 1280, so the circle is fully visible
					// from 1640 to 2520 ms and fades out by 2920 ms.
					ObjectAnimator swapCircleAlphaAnimation = createKeyframeAnimator(swapCircle, "alpha",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat((float) 0.23809524, 1f),
							Keyframe.ofFloat((float) 0.7619048, 1f),
							Keyframe.ofFloat(1f, 0f));
					swapCircleAlphaAnimation.setDuration(1680);
					swapCircleAlphaAnimation.setStartDelay(1240);

					// The click flash is full at 1240 ms, fades out over 400 ms, and flashes again
					// at 0.727 × 1760 = 1280 ms after its delay, at 2520 ms, in step with the
					// second hand press.
					ObjectAnimator clickEffectAlphaAnimation = createKeyframeAnimator(clickEffect, "alpha",
							Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat((float) 0.22727273, 0f),
							Keyframe.ofFloat((float) 0.70454544, 0f),
							Keyframe.ofFloat((float) 0.72727275, 1f),
							Keyframe.ofFloat(1f, 0f));
					clickEffectAlphaAnimation.setDuration(1760);
					clickEffectAlphaAnimation.setStartDelay(1240);

					ObjectAnimator clickEffectAnimationX = createKeyframeAnimator(clickEffect, "scaleX",
							Keyframe.ofFloat(0f, 0f),
					        Keyframe.ofFloat((float) 0.22727273, 1f),
							Keyframe.ofFloat((float) 0.72727275, 0f),
							Keyframe.ofFloat(1f, 1f));
					clickEffectAnimationX.setDuration(1600);
					clickEffectAnimationX.setStartDelay(1240);

					ObjectAnimator clickEffectAnimationY = createKeyframeAnimator(clickEffect, "scaleY",
							Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat((float) 0.22727273, 1f),
							Keyframe.ofFloat((float) 0.72727275, 0f),
							Keyframe.ofFloat(1f, 1f));
					clickEffectAnimationY.setDuration(1600);
					clickEffectAnimationY.setStartDelay(1240);

					// Used to post the restart to the main thread's queue instead of starting the
					// set again inside its own end callback.
					final Handler handler = new Handler(getMainLooper());

					// The set lasts as long as its longest child, the timeline at 1160 + 3160 =
					// 4320 ms, so the end listener fires once per loop.
					introAnimSet = new AnimatorSet();
					introAnimSet.playTogether(matchMakingAnimation, alphaAnimation, timelineAnimation, timerGroupAnimation,
							timerSparkAnimationX, timerSparkAnimationY, swapElement1ScaleAnimation, swapElement2ScaleAnimation,
							swapElement3ScaleAnimation, swapElement4ScaleAnimation, swapElement5ScaleAnimation, swapElement6ScaleAnimation,
							swapElement7ScaleAnimation, swapElement8ScaleAnimation, swapElement9ScaleAnimation, swapElement10ScaleAnimation,
							swapElement10SecondScaleAnimation, swapElement12ScaleAnimation, swapRedOneAlphaAnimation, swapRedTwoAlphaAnimation,
							handAlphaAnimation, handAnimationX, handAnimationY, swapGroupAnimationX, swapGroupAnimationY,
							swapElement7AnimationX, swapElement7AnimationY, swapCircleAlphaAnimation, clickEffectAlphaAnimation,
							clickEffectAnimationX, clickEffectAnimationY);
					introAnimSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							try {
								// These resets bring back the starting state for views whose
								// animations end in a state different from where the loop expects
								// to begin.
								timeline.setScaleX(1f);
								timerSpark.setAlpha(0f);
								timerGroup.setTranslationX(0f);
								swapElement1.setScaleX(0f);
								swapElement2.setScaleX(0f);
								swapElement3.setScaleX(0f);
								swapElement4.setScaleX(0f);
								swapElement5.setScaleX(0f);
								swapElement6.setScaleX(0f);
								swapElement7.setScaleX(0f);
								swapElement8.setScaleX(0f);
								swapElement9.setScaleX(0f);
								swapElement10.setScaleX(0f);
								swapElement10Second.setScaleX(0f);
								swapElement12.setScaleX(0f);
								swapRedOne.setAlpha(0f);
								swapRedTwo.setAlpha(0f);
								hand.setAlpha(0f);
								swapGroup.setTranslationX(0f);
								swapGroup.setTranslationY(0f);
								swapElement7.setTranslationX(0f);
								swapElement7.setTranslationY(0f);


								Runnable r = new Runnable() {
									@Override
									public void run() {
										// The null check lets the loop stop if introAnimSet has
										// been cleared before the posted restart runs.
										if (introAnimSet != null) {
											introAnimSet.start();
										}
									}
								};
								handler.post(r);
							} catch (Exception e) {
								LOG.error("Exception in restarting intro animation", e);
							}
						}
					});
					introAnimSet.start();

				} catch(Exception e) {
					LOG.error("Exception in intro animation", e);
				}
			}
		});

		addPlayButton(rootLayout, portrait, false);

		addDordezoLogo(rootLayout, portrait);
	}

	/**
	 * Switches to landscape, lays out the cached match image full screen, and plays a countdown
	 * over it. When the countdown animator ends, the image and the countdown text are removed and
	 * the image is handed to setupPieces.
	 */
	@Override
	protected void onGameStart() {
		// Gameplay is forced to landscape, which is why scale factors are taken with portrait
		// false at 593 and background at 599 before setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);
		scale = scaleFactors.scale;
		offsetX = scaleFactors.offsetX;
		offsetY = scaleFactors.offsetY;
		setContentView(R.layout.com_dordezo_empty_layout);
		rootLayout = findViewById(R.id.dordezo_background);
		applyBackground(rootLayout, false, false);

		// The image is read from the disk cache under a file named by the hash of its URL with a
		// .wag suffix, loaded for a 720 by 405 design size.
		String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
		final Bitmap mediaBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this)
				+ "/" + UrlHasher.hash(mediaUrl) + ".wag", (int)(720 * scale), (int)(405 * scale));
		LOG.debug("media size after loading is " + mediaBitmap.getWidth() + "x" + mediaBitmap.getHeight());
		final ImageView mediaView = new ImageView(this);
		mediaView.setImageBitmap(mediaBitmap);
		placeView(rootLayout, mediaView, 1280, 720, 0, 0);

		// Starts invisible; each number is revealed by its own zoom-and-fade set below.
		final FontTextView countdownText = new FontTextView(this, fontName);
		countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (200 * scale));
		countdownText.setGravity(Gravity.CENTER);
		countdownText.setTextColor(Color.WHITE);
		countdownText.setText("3");
		countdownText.setShadowLayer(1, 10, 10, Color.BLACK);
		countdownText.setAlpha(0f);

		placeView(rootLayout, countdownText, 1280, 720, 0, 0);

		// Counts 3 down to 0 over 4 seconds with a linear interpolator; the update listener turns
		// changes in the integer value into one-off number animations.
		ValueAnimator animation = ValueAnimator.ofInt(3, 0);
		animation.setDuration(4000);
		animation.setInterpolator(new LinearInterpolator());
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					// countdownValue falls by one after each number is shown, so every integer
					// value starts at most one zoom-and-fade set even though updates arrive each
					// frame.
					if (countdownValue >= (int) animation.getAnimatedValue()) {
						countdownText.setText(""  + (int) animation.getAnimatedValue());
						countdownValue -= 1;
						// Each number grows from 0 to twice its size in 800 ms, while its alpha
						// fades from 1 to 0 after a 200 ms delay.
						ObjectAnimator countdownAnimationX = createKeyframeAnimator(countdownText, "scaleX",
								Keyframe.ofFloat(0f, 0f),
								Keyframe.ofFloat(1f, 2f));
						countdownAnimationX.setDuration(800);
						ObjectAnimator countdownAnimationY = createKeyframeAnimator(countdownText, "scaleY",
								Keyframe.ofFloat(0f, 0f),
								Keyframe.ofFloat(1f, 2f));
						countdownAnimationY.setDuration(800);
						ObjectAnimator countdownAlphaAnimation = createKeyframeAnimator(countdownText, "alpha",
								Keyframe.ofFloat(0f, 1f),
								Keyframe.ofFloat(1f, 0f));
						countdownAlphaAnimation.setDuration(800);
						countdownAlphaAnimation.setStartDelay(200);

						AnimatorSet countdownAnimSet = new AnimatorSet();
						countdownAnimSet.playTogether(countdownAlphaAnimation, countdownAnimationX, countdownAnimationY);
						countdownAnimSet.start();
					}
				} catch (Exception e) {
					LOG.error("error in timerAnimation", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error in timerAnimation",
							"", e, gameSession.match.getGameResultDto().getId(), null);
				}
			}
		});
		// Only the end of the countdown builds the puzzle; an error is logged and reported with
		// the game result id instead of being thrown.
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				try {
					rootLayout.removeView(mediaView);
					rootLayout.removeView(countdownText);
					setupPieces(mediaBitmap);
				} catch(Exception e) {
					LOG.error("error in playGame", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error in playGame",
							"", e, gameSession.match.getGameResultDto().getId(), null);
				}
			}
		});
		animation.start();
	}

	/**
	 * Cuts the image into twelve pieces, gives each one a shuffled start slot and a drag listener,
	 * adds the counter bar, and starts the round. All twelve pieces share one touch listener, and
	 * the isDragging field makes it serve one piece at a time.
	 */
	private void setupPieces(Bitmap background) {

		View.OnTouchListener touchListener = new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				switch (action) {
					// A second finger on another piece while a drag or swap is in progress gets
					// false, so that view receives no more events of that gesture.
					case MotionEvent.ACTION_DOWN: {
						if (!isDragging) {
							view.bringToFront();
							isDragging = true;
						} else {
							return false;
						}
						break;
					}

					// The piece is centred under the finger by using raw screen coordinates minus
					// half its size as its margins.
					case MotionEvent.ACTION_MOVE: {
						int x_cord = (int) event.getRawX();
						int y_cord = (int) event.getRawY();

						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

						int x = x_cord - lParams.width / 2;
						int y = y_cord - lParams.height / 2;

						lParams.leftMargin = x;
						lParams.topMargin = y;
						view.setLayoutParams(lParams);
						break;
					}

					// The tag holds the piece index set in the loop below. This is the last case,
					// so control falls through to return true.
					case MotionEvent.ACTION_UP:
						LOG.debug("Released!");
						int id = Integer.parseInt(view.getTag().toString());
						onPieceReleased(id, (int) event.getRawX(), (int) event.getRawY());
				}

				return true;
			}
		};

		int bWidth = background.getWidth();
		int bHeight = background.getHeight();

		pieceBitmaps = new Bitmap[12];
		pieces = new SwapPiece[12];

		// Shuffled start slots. startSlots[i] is given to piece i as its second index value.
		int[] startSlots = new int[12];
		for (int i = 0; i < startSlots.length; i++) {
			startSlots[i] = i;
		}

		// The start slots are shuffled before any piece is built, so the pieces begin out of
		// order.
		ArrayShuffler.shuffle(startSlots);
		ArrayShuffler.shuffle(startSlots);

		// Integer division trims any remainder, so some right and bottom pixels may be left out.
		// For example, a 721 by 405 image gives 180 by 135 pieces, and one column of pixels is
		// unused.
		int pieceW = (int) (bWidth / 4d);
		int pieceH = (int) (bHeight / 3d);
		for (int i = 0; i < 12; i++) {

			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			// Each piece view is 280 by 210 design units. The matrix fits the cropped bitmap
			// inside it with Matrix.ScaleToFit.CENTER, so the aspect ratio is kept.
			int elementWidth = (int) (280 * scale);
			int elementHeight = (int) (210 * scale);
			RectF drawableRect = new RectF(0, 0, pieceW, pieceH);
			RectF viewRect = new RectF(0, 0, elementWidth, elementHeight);
			Matrix matrix = imageView.getImageMatrix();
			matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			imageView.setImageMatrix(matrix);

			// Row-major grid: index 6 gives row 6/4 = 1 and column 6 − 4 = 2, so it is cut from x
			// 2·pieceW and y pieceH.
			int yPos = i/4;
			int xPos = i - 4*yPos;
			pieceBitmaps[i] = Bitmap.createBitmap(background, xPos*pieceW, yPos*pieceH, pieceW, pieceH);
			imageView.setImageBitmap(pieceBitmaps[i]);
			imageView.setTag(i);
			imageView.setOnTouchListener(touchListener);

			pieces[i] = new SwapPiece(4, elementWidth, elementHeight, 1, (int)((offsetX + 44)*scale), (int)((offsetY + 44)*scale), i, startSlots[i], imageView);
			rootLayout.addView(imageView);
		}

		// The full image is not used after the twelve crops, so it is recycled here.
		background.recycle();

		// When the skip button is shown, the counter background, fill and text move down 30 units
		// to make room for the button at the top.
		counterBackground = new ImageView(this);
		if (adaption.getCounterBackgroundPortraitResourceId() != 0) {
			counterBackground.setBackgroundResource(adaption.getCounterBackgroundPortraitResourceId());
		} else {
			counterBackground.setBackgroundResource(R.drawable.game_counter_background_portrait);
		}
		if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
			placeView(rootLayout, counterBackground, 40, 632, 1200, 74);
		} else {
			placeView(rootLayout, counterBackground, 40, 632, 1200, 44);
		}

		counterFill = new ImageView(this);
		if (adaption.getCounterColorResourceId() != 0) {
			counterFill.setBackgroundResource(adaption.getCounterColorResourceId());
		} else {
			counterFill.setBackgroundResource(R.color.com_dordezo_counter_color);
		}
		if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
			// The fill is inset 5 units on each side inside its 40 by 632 background.
			placeView(rootLayout, counterFill, 30, 622, 1205, 79);
		} else {
			placeView(rootLayout, counterFill, 30, 622, 1205, 49);
		}

		// Read from the layout params just set, so it holds the scaled pixel height that
		// startCounter uses as the full bar.
		counterHeight = counterFill.getLayoutParams().height;

		counterText = new CounterTextView(this, fontName);
		counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * scale));
		counterText.setGravity(Gravity.CENTER);
		counterText.setTextColor(Color.WHITE);
		if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
			placeView(rootLayout, counterText, 40, 40, 1200, 661);
		} else {
			placeView(rootLayout, counterText, 40, 40, 1200, 631);
		}

		onAdDisplayStarted();

		if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
			placeView(rootLayout, createSkipButton(), 40, 40, 1200, 20);
		}

		// The counter starts with its 2-second grace delay from here; see startCounter.
		startCounter();
	}

	/**
	 * Drains the bar from counterValue to 0. A full round is 23000 ms: a 2000 ms delay, then 21000
	 * ms of draining. After a pause, counterElapsed sets how much of the round is left. When the
	 * animator ends without having its listeners stripped, it starts the short wait before
	 * evaluation.
	 */
	private void startCounter() {
		counterAnimator = ValueAnimator.ofInt(counterValue, 0);
		if (counterElapsed != -1) {
			// A pause inside the grace period keeps the full drain time and only shortens the
			// delay: paused at 1500 ms, it resumes with a 500 ms delay and 21000 ms of drain.
			if (counterElapsed < 2000) {
				counterAnimator.setDuration(23000 - 2000);
				counterAnimator.setStartDelay(2000 - counterElapsed);
			} else {
				// A pause after the grace period drains the rest from the saved value: paused at
				// 12000 ms, it resumes with 11000 ms left.
				counterAnimator.setDuration(23000 - counterElapsed);
			}
		} else {
			counterAnimator.setDuration(23000 - 2000);
			counterAnimator.setStartDelay(2000);
		}
		counterAnimator.setInterpolator(new LinearInterpolator());
		counterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();

				// Dividing by 50 gives 20 at 1000 and 10 at 500. Updating the text only on
				// multiples of 5 cuts down on text changes.
				if (value % 5 == 0) {
					counterText.setText("" + (value / 50));
				}

				// The fill height is the value's share of the full height: with a 622 px bar,
				// value 500 gives 311 px.
				int currentHeight = ((int) (value * (counterHeight / 1000d)));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) counterFill.getLayoutParams();

				params.height = currentHeight;
				if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
					// The top margin grows by the height lost, so the fill keeps its bottom edge
					// fixed and shrinks from the top. The 79 and 49 are the same top offsets used
					// when the fill was placed.
					params.topMargin = (int) ((offsetY + 79) * scale + (counterHeight - currentHeight));
				} else {
					params.topMargin = (int) ((offsetY + 49) * scale + (counterHeight - currentHeight));
				}
				counterFill.setLayoutParams(params);

				counterBackground.invalidate();
			}
		});
			// Fires on natural end and also on cancel. onGamePaused and countCorrectPieces strip
			// listeners before cancelling to avoid entering the waiting step.
			counterAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (!debriefShown) {
						startWaiting();
					}
				}
			});
		counterAnimator.start();
	}

	/**
	 * Waits out the rest of a 500 ms gap and then calls displayGameEvaluation. With waitingElapsed
	 * at its default of −1, the delay is 500 − (−1) = 501 ms. After a pause, it is 500 minus the
	 * time already waited.
	 */
	private void startWaiting() {
		waitingAnimator = startTimedAnimation(500-waitingElapsed, new CompleteListener() {
			@Override
			public void onComplete(String result) {
				displayGameEvaluation();
			}
		});
	}

	/**
	 * Swaps the dragged piece with the first piece that the release point hits. If nothing is hit,
	 * the piece goes back through reset and dragging ends at once. On a hit, dragging ends when
	 * the dragged piece's swap animation finishes.
	 */
	private void onPieceReleased(int id, int posX, int posY) {
		LOG.debug("posX " + posX);
		LOG.debug("posY " + posY);
		int index = findHitPiece(posX, posY);
		if (index == -1) {
			LOG.debug("no other element was hit, resetting element");
			pieces[id].reset();
			isDragging = false;
		} else {
			LOG.debug("hit element, exchanging elements");
			exchangePieces(pieces[id], pieces[index]);
		}
	}

	/**
	 * Scans in array order and returns the first piece whose contains check accepts the point, or
	 * −1 when none does.
	 */
	private int findHitPiece(int x, int y) {
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Animates both pieces over 300 ms into each other's place, then swaps their current position
	 * numbers. The dragged piece moves from where the finger left its view to the other piece's x
	 * and y. The other piece moves from its x and y to the dragged piece's x and y. If both
	 * arguments are the same piece, it glides back to its own spot and its position does not
	 * change.
	 */
	private void exchangePieces(final SwapPiece element1, final SwapPiece element2) {

		final int xElement1 = element1.getX();
		final int yElement1 = element1.getY();
		LOG.verbose("xElement1 " + xElement1);
		LOG.verbose("yElement1 " + yElement1);

		final int xElement2 = element2.getX();
		final int yElement2 = element2.getY();
		LOG.verbose("xElement2 " + xElement2);
		LOG.verbose("yElement2 " + yElement2);

		// Both position numbers are captured before either animation starts, so each end listener
		// assigns the other piece's old number even though the two listeners run one after the
		// other.
		final int numberElement1 = element1.getCurrentPosition();
		LOG.debug("numberElement1 " + numberElement1);
		final int numberElement2 = element2.getCurrentPosition();
		LOG.debug("numberElement2 " + numberElement2);

		// The dragged piece starts from its current view position, not from its slot. For example,
		// if it was dropped at left 500 and the target is at x 300, the delta is −200, and halfway
		// it is at 400.
		final int deltaXElement1 = xElement2 - element1.getView().getLeft();
		LOG.verbose("deltaXElement1 " + deltaXElement1);
		final int deltaYElement1 = yElement2 - element1.getView().getTop();
		LOG.verbose("deltaYElement1 " + deltaYElement1);

		final int xShouldElement1 = element1.getView().getLeft();
		final int yShouldElement1 = element1.getView().getTop();

		final int deltaXElement2 = xElement1 - xElement2;
		LOG.verbose("deltaXElement2 " + deltaXElement2);
		final int deltaYElement2 = yElement1 - yElement2;
		LOG.verbose("deltaYElement2 " + deltaYElement2);

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(300);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();

				int currentX = xShouldElement1 + (int) (deltaXElement1 * value);
				int currentY = yShouldElement1 + (int) (value * deltaYElement1);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) element1.getView().getLayoutParams();
				layoutParams.setMargins(currentX, currentY, 0, 0);
				element1.getView().setLayoutParams(layoutParams);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Each piece takes the other's slot number. Both end listeners call
				// countCorrectPieces, and only the one that sees all 12 correct ends the game.
				element1.setCurrentPosition(numberElement2);
				// Dragging is released only here, after the dragged piece has settled, which
				// blocks new drags during the swap.
				isDragging = false;
				countCorrectPieces(false);
			}
		});
		// Brought to the front so the moving piece draws over the pieces it passes; the other
		// piece is raised the same way below.
		element1.getView().bringToFront();
		animator.start();

		ValueAnimator animator2 = ValueAnimator.ofFloat(0f, 1f);
		animator2.setDuration(300);
		animator2.setInterpolator(new AccelerateDecelerateInterpolator());

		animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();

				int currentX = xElement2 + (int) (deltaXElement2 * value);
				int currentY = yElement2 + (int) (deltaYElement2 * value);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) element2.getView().getLayoutParams();
				layoutParams.setMargins(currentX, currentY, 0, 0);
				element2.getView().setLayoutParams(layoutParams);
			}
		});
		animator2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				element2.setCurrentPosition(numberElement1);
				countCorrectPieces(false);
			}
		});
		element2.getView().bringToFront();
		animator2.start();
	}

	/**
	 * Counts the pieces whose current position equals their correct position and returns the
	 * count. Unless ignoreFullCheck is set, a count of 12 strips the counter's listeners and
	 * cancels it, so its end listener cannot also start the wait, and then goes straight to
	 * evaluation.
	 */
	private int countCorrectPieces(boolean ignoreFullCheck) {

		int correct = 0;
		int error = 0;
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].getCurrentPosition() == pieces[i].getCorrectPosition()) {
				correct += 1;
			} else {
				error += 1;
			}
		}

		LOG.debug("correct " + correct);
		LOG.debug("faulty " + error);

		if (!ignoreFullCheck && correct == 12) {
			counterAnimator.removeAllListeners();
			counterAnimator.cancel();
			displayGameEvaluation();
		}
		return correct;
	}

	/**
	 * Runs once, guarded by debriefShown. It ends the ad display, covers the screen with an
	 * overlay, counts the correct pieces, works out success and a percentage from the match's
	 * answer distribution, shows the message, and moves to the debrief after 2 seconds.
	 */
	@Override
	protected void onGameEvaluation() {

		if (!debriefShown) {
			debriefShown = true;
			onAdDisplayFinished();

			// The empty click listener makes the overlay consume taps, so the pieces underneath
			// can no longer be dragged.
			RelativeLayout blockTouchOverlay = new RelativeLayout(this);
			blockTouchOverlay.setBackgroundResource(R.color.com_dordezo_black_overlay);
			blockTouchOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Stretched by the offsets on every side so it covers the screen area outside the 1280
			// by 720 design box as well.
			placeView(rootLayout, blockTouchOverlay, 1280 + offsetX * 2, 720 + offsetY * 2, 0 - offsetX, 0 - offsetY);

			// true keeps this count from setting off another evaluation.
			correctCount = countCorrectPieces(true);

			double aCorrectResult = ((double) correctCount) / ((double) 12);
        Double[] gameAnswerDistribution = gameSession.match.getGameAnswerDistribution();
        LOG.debug("distribution length " + gameAnswerDistribution.length);

		    double winNumber = 0;
		    boolean success = false;
		    // 0.6 of 12 is 7.2, so success needs 8 or more correct: 7/12 is about 0.583 and 8/12
		    // is about 0.667.
		    if (aCorrectResult >= 0.6) {
		        success = true;
      }

      // The index is correctCount − 1 clamped to 0..10, the same tenths onDebrief uses for the
      // score. For example, 12 correct gives index 10, and 0 or 1 correct gives index 0.
      int conditionNumber = correctCount - 1;
      if (conditionNumber < 0) {
        conditionNumber = 0;
      }
      if (conditionNumber > 10) {
        conditionNumber = 10;
      }
      // Sums the entries from that index up to 10, so the distribution needs at least 11 entries.
      // For example, 5 correct adds indexes 4 through 10, and 0 or 1 correct adds all eleven.
      for (int i = 10; i >= conditionNumber; i--) {
        winNumber += gameAnswerDistribution[i];
      }

      // The result is shown as a whole percent, and anything that rounds below 1 is shown as 1.
      // For example, 0.004 rounds to 0 and is shown as 1.
      int percentage = (int)Math.round(winNumber * 100);
      if (percentage < 1) {
        percentage = 1;
      }

			String msg = String.format(getResources().getString(R.string.swapGameDebriefText),
					correctCount, percentage);
			addEvaluationMessage(blockTouchOverlay, success, msg, false);

			startTimedAnimation(2000, new CompleteListener() {
				@Override
				public void onComplete(String result) {
					displayDebrief();
				}
			});
		}
	}

	/**
	 * Runs once, guarded by resultSubmitted. It frees the piece images, builds and sends the
	 * result with the current order and score, then shows the logo screen with a skip button.
	 */
	@Override
	protected void onDebrief() {

		if (!resultSubmitted) {
			resultSubmitted = true;

			// The piece bitmaps are recycled before setContentView replaces the puzzle views;
			// nothing draws the pieces after this.
			for (int i = 0; i < pieceBitmaps.length; i++) {
				pieceBitmaps[i].recycle();
			}

			setContentView(R.layout.com_dordezo_empty_layout);
			GameResultDto gameResultDto = gameSession.match.getGameResultDto();
			gameResultDto.setCanceled(false);

			OrderingGameAnswerDto gameAnswerDto = new OrderingGameAnswerDto();
			gameAnswerDto.setCorrect(correctCount);
			String orderStr = "";
			// Builds a comma-separated list of the position each piece now holds, taken in
			// piece-array order. The final substring drops the trailing comma; pieces always has
			// 12 entries here, so the string is never empty.
			for (int i = 0; i < pieces.length; i++) {
				orderStr += pieces[i].getCurrentPosition() + ",";
			}

			gameAnswerDto.setOrders(orderStr.substring(0, orderStr.length() - 1));
			gameResultDto.setGameAnswerDto(gameAnswerDto);

      //if all correct, set score to 1
      if (correctCount == 12) {
        // 12 correct scores 1. Otherwise the score is (correct − 1)/10, with 0 for one or none: 2
        // correct gives 0.1, and 7 gives 0.6.
        gameResultDto.setScore(1d);
      } else if (correctCount <= 1) { //if only one or none correct, set score to 0
        gameResultDto.setScore(0d);
      } else { //score depending on number of correct answers
        gameResultDto.setScore((correctCount - 1) / 10d);
      }

			// The result is sent before the logo screen is built, so it goes out even if the logo
			// fails to load.
			sendEvaluateRequest(gameResultDto);

			rootLayout = findViewById(R.id.dordezo_background);
			applyBackground(rootLayout, false, false);

			// The logo comes from the same disk cache, named by the hash of its URL.
			String logoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getLogoUrl();
			logoBitmap = BitmapLoader.load(DiskStorage.getStorageDir(this)
							+ "/" + UrlHasher.hash(logoUrl) + ".wag", (int)(scale * 720), (int)(scale * 1280));
			final ImageView logoView = new ImageView(this);
			logoView.setImageBitmap(logoBitmap);
			placeView(rootLayout, logoView, 1280, 720, 0, 0);

			addDebriefSkipButton(true, true);

			// Taps on the debrief screen are handled only when the match has banner events.
			if (bannerEvents != null && !bannerEvents.isEmpty()) {
				View.OnTouchListener listener = createTouchListener(false);
				rootLayout.setOnTouchListener(listener);
			}
		}

	}

	/**
	 * Cancels whichever of the counter and the wait is running, after saving how far it got.
	 * Listeners are stripped first, because cancelling would otherwise fire the end listeners and
	 * move the game on while it is paused.
	 */
	@Override
	protected void onGamePaused() {
		if (counterAnimator != null && counterAnimator.isRunning()) {
			// counterElapsed builds up across pauses. The first pause also counts the start delay,
			// so the total covers the whole round so far.
			if (counterElapsed != -1) {
				counterElapsed += counterAnimator.getCurrentPlayTime();
			} else {
				counterElapsed = counterAnimator.getStartDelay() + counterAnimator.getCurrentPlayTime();
			}
			// The current bar level is saved, so startCounter can resume draining from here
			// instead of from 1000.
			counterValue = (int) counterAnimator.getAnimatedValue();
			counterAnimator.removeAllListeners();
			counterAnimator.cancel();
			counterAnimator = null;
			LOG.debug("counterAnimation was running, stopping it");
		}

		// The same save-and-cancel is done for the wait, whose elapsed time startWaiting subtracts
		// from its 500 ms.
		if (waitingAnimator != null && waitingAnimator.isRunning()) {
			if (waitingElapsed != -1) {
				waitingElapsed += waitingAnimator.getCurrentPlayTime();
			} else {
				waitingElapsed = waitingAnimator.getCurrentPlayTime();
			}
			waitingAnimator.removeAllListeners();
			waitingAnimator.cancel();
			waitingAnimator = null;
			LOG.debug("waitingAnimation was running, stopping it");
		}
	}

	/**
	 * Restarts only what onGamePaused saved. The counter restarts when a partial level and an
	 * elapsed time were stored, and the wait restarts when it had time recorded.
	 */
	@Override
	protected void onGameResumed() {
		if (counterValue != 1000 && counterElapsed != -1) {
			LOG.debug("resuming counterAnimation");
			startCounter();
			// startCounter has already read counterValue, so it is set back to 1000 to mark that
			// nothing is pending to resume.
			counterValue = 1000;
		}
		if (waitingElapsed != -1) {
			LOG.debug("resuming waitingAnimation");
			startWaiting();
			// After the wait restarts with the shorter delay, waitingElapsed goes back to −1 so a
			// later fresh wait uses the full time.
			waitingElapsed = -1;
		}
	}

	/**
	 * Nothing to release here; the piece and source bitmaps are recycled during setup and in
	 * onDebrief.
	 */
	@Override
	protected void onGameFinished() {
	}
}
