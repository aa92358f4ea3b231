/*
 * Runs a video quiz ad game in stages: an intro screen with a looping demo animation, full-screen
 * playback of the cached ad video, a four-answer question with a seven-second timer, a short
 * correct or wrong message, and an end card that submits the result and loops the same video
 * muted. Callbacks move the game between stages: video completion opens the question screen, an
 * answer tap leads through the evaluation hooks, and either the answer timer or the evaluation
 * timer calls displayDebrief. The debriefShown and resultSubmitted flags let the evaluation
 * overlay and the end card each be built at most once, even when both timers fire. The pause and
 * resume hooks store the video position and the elapsed answer time, so playback, the progress
 * animator and the answer timer continue where they stopped.
 */
package com.dordezo.androidsdk.game.spotgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.ArrayShuffler;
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
import com.dordezo.androidsdk.interfaces.WebViewInterface;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.service.TrackingEvents;
import com.dordezo.androidsdk.service.WebViewDialog;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.PositionDto;
import com.dordezo.wap.dto.sdk.entities.QuestionAnswerDto;
import com.dordezo.wap.dto.sdk.entities.QuestionGameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.SpotGameDto;
import com.dordezo.wap.entities.match.AfterGameScreen;

import java.util.List;

/**
 * Uses the inherited scale, offsetX, offsetY, rootLayout and gameSession fields. Scale and offsets
 * are recomputed in onIntroLayout and onGameStart, so they always match the screen currently being
 * laid out.
 */
public class SpotGameActivity extends AbstractGameActivity {

	private static final Logger logger = new Logger(SpotGameActivity.class.getSimpleName());

	//for storing the QuestionAnswer the user selected
	private QuestionAnswerDto selectedAnswer;
	/**
	 * Set by the answer listener and read by onGameEvaluation for the message and by onDebrief for
	 * the score. It stays false when no answer was tapped.
	 */
	private boolean answeredCorrectly;

	/**
	 * True while videoOverlay is attached to rootLayout. The touch listener toggles on it, and the
	 * progress animator only updates the time bar while it holds, because timeText and
	 * timeBarCircle belong to the current overlay.
	 */
	private boolean overlayShowing = false;
	/**
	 * Set on the first evaluation, so that repeated answer taps, each scheduling its own
	 * evaluation, show the message overlay only once.
	 */
	private boolean debriefShown = false;
	/**
	 * Set when the end card is built. It also blocks a late evaluation, so whichever of the answer
	 * timer and the evaluation timer reaches the debrief first decides the outcome.
	 */
	private boolean resultSubmitted = false;

	/**
	 * The main video view. It is nulled on completion, which the pause and resume hooks read as no
	 * main video left.
	 */
	private VideoView videoView;
	/**
	 * The player handed over by the VideoView's prepare callback. resumeVideo may replace it with
	 * a newly prepared one.
	 */
	private MediaPlayer videoPlayer;
	private RelativeLayout videoOverlay;
	/**
	 * Supplies frame ticks while the video plays. It is rebuilt after every pause for the
	 * remaining time only.
	 */
	private ValueAnimator progressAnimator;
	private FontTextView timeText;
	/**
	 * Duration in milliseconds, read once the video is prepared. It is the denominator of every
	 * progress fraction.
	 */
	private int videoDuration;
	private ValueAnimator waitingAnimator;
	/**
	 * Milliseconds of the answer timer used up before pauses; -1 means it has not been paused yet.
	 * onGameResumed treats any other value with no running timer as a timer to restart.
	 */
	private long elapsedWaitTime = -1;
	/**
	 * Three-second timer that hides the overlay. It is cancelled with its listeners removed
	 * whenever the overlay must stay or is already gone.
	 */
	private ValueAnimator dismissAnimator;
	/**
	 * Video position in milliseconds at the last pause. It is 0 until then, so the first progress
	 * animator spans the whole video.
	 */
	private int stopPosition;
	/**
	 * Replaced with each new overlay. updateTimeBar moves it by changing its left margin.
	 */
	private ImageView timeBarCircle;

	private VideoView endCardVideo;
	/**
	 * Null until the end card video is prepared, which is why pauseEndCardVideo checks it.
	 */
	private MediaPlayer endCardPlayer;

	@Override
	protected void onIntroLayout(boolean orientationPortrait) {

		setContentView(R.layout.com_dordezo_empty_layout);

		//CREATE INTRO LAYOUT		
		ScaleFactors factors = LayoutBuilder.getScaleFactors(this, orientationPortrait);
		// Every placeView call below reads these values, so they must be set before any view is
		// placed.
		scale = factors.scale;
		offsetX = factors.offsetX;
		offsetY = factors.offsetY;

		rootLayout = findViewById(R.id.dordezo_background);

		applyBackground(rootLayout, true, orientationPortrait);

		{
			//@formatter:off
			final FontTextView view = new FontTextView(this, fontName);
    		//@formatter:on

			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100 * scale));
			view.setGravity(Gravity.CENTER);
			view.setTextColor(textColor);
			view.setText(R.string.spotGameTitle);

			if (orientationPortrait) {
				placeView(rootLayout, view, 640, 120, 40, 170);
			} else {
				placeView(rootLayout, view, 640, 120, 320, 60);
			}
		}

		addSkipButton(rootLayout, orientationPortrait);

		{
			//@formatter:off
			final FontTextView view = new FontTextView(this, "RobotoCondensed-Bold");
    		//@formatter:on
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
			view.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_explanation_font_color));
			view.setText(R.string.spotGameDescription);
			if (orientationPortrait) {
				view.setGravity(Gravity.CENTER);
				placeView(rootLayout, view, 360, 60, 180, 764);
			} else {
				view.setGravity(Gravity.START);
				placeView(rootLayout, view, 360, 60, 692, 325);
			}
		}
		{
			//@formatter:off
			final FontTextView view = new FontTextView(this, fontName);
    		//@formatter:on

			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (45 * scale));
			view.setLines(2);
			view.setTextColor(textColor);
			if (adaption.isTextShadowEnabled()) {
				view.setShadowLayer(1, 3, 3, Color.BLACK);
			}
			// The caption comes from the same SpotGameDto question that the answer screen shows
			// later.
			view.setText(((SpotGameDto) gameSession.match.getGameDto()).getQuestion().getCaption());

			if (orientationPortrait) {
				view.setGravity(Gravity.CENTER);
				placeView(rootLayout, view, 660, 80, 30, 820);
			} else {
				view.setGravity(Gravity.START);
				placeView(rootLayout, view, 660, 80, 694, 381);
			}
		}

		addPlayButton(rootLayout, orientationPortrait, false);

		addDordezoLogo(rootLayout, orientationPortrait);

		//CREATE INTRO ANIMATION
		//create parent container
		final RelativeLayout animationParent = new RelativeLayout(this);
		{
			// Landscape moves the demo beside the text and shrinks it to 80% through view scale.
			// View scale leaves its layout size and its children's coordinates unchanged.
			if (orientationPortrait) {
				placeView(rootLayout, animationParent, 720, 480, 0, 280);
			} else {
				placeView(rootLayout, animationParent, 720, 480, 47, 132);
				animationParent.setScaleX(0.8f);
				animationParent.setScaleY(0.8f);
			}
		}

		//create movie parent
		final RelativeLayout movieParent = new RelativeLayout(this);
		{
			// The views below start hidden or collapsed (alpha 0 or scale 0) because the animation
			// reveals them. The end listener restores these start values before each loop.
			movieParent.setAlpha(0);
			placeViewAbsolute(animationParent, movieParent, 550, 330, 85, 50);
		}

		//create black movie background
		{
			final ImageView imageView = new ImageView(this);

			imageView.setImageResource(R.drawable.introscreen_animation_movie_background);
			// An animation colour of 0 means no tint, so the drawable keeps its own colours.
			if (adaption.getAnimationColor() != 0) {
				DrawableCompat.setTint(imageView.getDrawable(), adaption.getAnimationColor());
			}

			placeViewAbsolute(movieParent, imageView, 550, 330, 0, 0);
		}

		//create play icon
		final ImageView playIcon;
		{
			playIcon = new ImageView(this);

			playIcon.setImageResource(R.drawable.introscreen_animation_play);

			placeViewAbsolute(movieParent, playIcon, 59, 66, 245, 132);
		}

		//create timeline
		final ImageView timeline;
		{
			timeline = new ImageView(this);

			// Pivot 0 makes the scaleX animation grow the timeline from its left edge instead of
			// from its centre.
			timeline.setPivotX(0);
			timeline.setScaleX(0);
			timeline.setImageResource(R.drawable.introscreen_animation_timeline);
			if (adaption.getAnimationColor() != 0) {
				DrawableCompat.setTint(timeline.getDrawable(), adaption.getAnimationColor());
			}

			placeViewAbsolute(animationParent, timeline, 550, 3, 85, 410);
		}

		//create circle for timeline
		final ImageView timelineCircle;
		{
			timelineCircle = new ImageView(this);

			timelineCircle.setScaleX(0);
			timelineCircle.setScaleY(0);
			timelineCircle.setImageResource(R.drawable.introscreen_animation_timeline_circle);
			if (adaption.getAnimationColor() != 0) {
				DrawableCompat.setTint(timelineCircle.getDrawable(), adaption.getAnimationColor());
			}

			// The 37-unit circle starts at 66.5, so its centre sits at 85, the timeline's left
			// end. Its 550-unit translation later carries it to the right end.
			placeViewAbsolute(animationParent, timelineCircle, 37, 37, 66.5, 393);
		}

		//create question screen
		final ImageView questionScreen;
		{
			questionScreen = new ImageView(this);

			questionScreen.setAlpha(0);
			questionScreen.setImageResource(R.drawable.introscreen_animation_questionscreen);
			if (adaption.getAnimationColor() != 0) {
				DrawableCompat.setTint(questionScreen.getDrawable(), adaption.getAnimationColor());
			}

			placeViewAbsolute(animationParent, questionScreen, 570, 342, 75, 50);
		}

		//create parent for answers
		final RelativeLayout answerParent = new RelativeLayout(this);
		{
			answerParent.setAlpha(0);
			placeViewAbsolute(animationParent, answerParent, 200, 36, 365, 300);
		}

		//create unselected answer
		{
			final ImageView unselectedAnswer = new ImageView(this);

			unselectedAnswer.setImageResource(R.drawable.introscreen_animation_unselected_answer);
			if (adaption.getAnimationColor() != 0) {
				DrawableCompat.setTint(unselectedAnswer.getDrawable(), adaption.getAnimationColor());
			}
			placeViewAbsolute(answerParent, unselectedAnswer, 200, 36, 0, 0);
		}

		//create selected answer
		final ImageView selectedAnswer;
		{
			selectedAnswer = new ImageView(this);

			selectedAnswer.setAlpha(0);
			selectedAnswer.setImageResource(R.drawable.introscreen_animation_selected_answer);

			placeViewAbsolute(answerParent, selectedAnswer, 200, 36, 0, 0);
		}

		//create click effect
		final ImageView clickEffect;
		{
			clickEffect = new ImageView(this);

			clickEffect.setAlpha(0);
			clickEffect.setImageResource(R.drawable.introscreen_animation_click_effect);

			placeViewAbsolute(animationParent, clickEffect, 100, 70, 425, 270);
		}

		//create hand
		final ImageView hand;
		{
			hand = new ImageView(this);

			hand.setAlpha(0);
			hand.setImageResource(R.drawable.introscreen_animation_hand);

			placeViewAbsolute(animationParent, hand, 78, 90, 460, 390);
		}

		startTimedAnimation(1000, new CompleteListener() {
			@Override
			public void onComplete(String result) {
				// GO tapped within this second has already started the game
				if (gameStarted) {
					return;
				}
				try {

					//MOVIE PARENT
					final ObjectAnimator parentAlpha = createKeyframeAnimator(movieParent, "alpha", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(60f / 268f, 1f), Keyframe.ofFloat(216f / 268f, 1f), Keyframe.ofFloat(1f, 0f));
					// Keyframe fractions are written as n/268 of a 2680 ms run, so the numerator
					// times 10 gives milliseconds. The movie fades in until 600 ms, holds until
					// 2160 ms and is gone at 2680 ms, when the timeline and the circle also finish
					// fading.
					parentAlpha.setDuration(2680);

					final ObjectAnimator parentMove = createKeyframeAnimator(movieParent, "translationY", Keyframe.ofFloat(0f, 0),
							Keyframe.ofFloat(2f / 3f, (float) (-31 * scale)), Keyframe.ofFloat(1f, (float) (-17 * scale)));
					// Over 600 ms the movie rises to -31 units at 400 ms, then settles back to
					// -17.
					parentMove.setDuration(600);

					//PLAY ANIMATION GROW			
					final ObjectAnimator playAnimX = createKeyframeAnimator(playIcon, "scaleX", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(2f / 7f, 0.7f), Keyframe.ofFloat(1f, 1f));
					final ObjectAnimator playAnimY = createKeyframeAnimator(playIcon, "scaleY", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(2f / 7f, 0.7f), Keyframe.ofFloat(1f, 1f));
					playAnimX.setDuration(280);
					// The play icon dips to 70% at 2/7 of its 280 ms run, which is 80 ms after its
					// 760 ms delay, so at 840 ms.
					playAnimX.setStartDelay(760);

					playAnimY.setDuration(280);
					playAnimY.setStartDelay(760);

					//TIMELINE undo
					final ObjectAnimator timelineFadeOut = createKeyframeAnimator(timeline, "alpha", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f, 0f));
					timelineFadeOut.setDuration(520);
					timelineFadeOut.setStartDelay(2160);
					final ObjectAnimator timelineShow = createKeyframeAnimator(timeline, "scaleX", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					// No start delay: the timeline grows from the left during the first 600 ms,
					// together with the movie fade-in.
					timelineShow.setDuration(600);

					//CIRCLE FOR TIMELINE move
					final ObjectAnimator timelineCircleMove = createKeyframeAnimator(timelineCircle, "translationX",
							Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, (float) (550 * scale)));
					// The circle grows in between 600 and 1160 ms. It then travels 550 scaled
					// units, the timeline's full width, between 1160 and 2160 ms.
					timelineCircleMove.setDuration(1000);
					timelineCircleMove.setStartDelay(1160);

					final ObjectAnimator timelineCircleShowX = createKeyframeAnimator(timelineCircle, "scaleX",
							Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
					timelineCircleShowX.setDuration(560);
					timelineCircleShowX.setStartDelay(600);
					final ObjectAnimator timelineCircleShowY = createKeyframeAnimator(timelineCircle, "scaleY",
							Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 1f));
					timelineCircleShowY.setDuration(560);
					timelineCircleShowY.setStartDelay(600);

					//undo circle for timeline
					final ObjectAnimator timelineCircleFadeOut = createKeyframeAnimator(timelineCircle, "alpha", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f, 0f));
					timelineCircleFadeOut.setDuration(520);
					timelineCircleFadeOut.setStartDelay(2160);

					//NEW question
					final ObjectAnimator questionAlpha = createKeyframeAnimator(questionScreen, "alpha", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(60f / 236f, 1f), Keyframe.ofFloat(176f / 236f, 1f), Keyframe.ofFloat(1f, 0f));
					questionAlpha.setDuration(2360);
					// From 2240 ms the question screen fades in until 2840 ms (60/236 of 2360 ms),
					// holds until 4000 ms and is gone at 4600 ms.
					questionAlpha.setStartDelay(2240);

					//hand grabs 
					final ObjectAnimator handGrab = createKeyframeAnimator(hand, "translationY", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, (float) (-82 * scale)));
					handGrab.setDuration(400);
					// The hand rises 82 units between 2720 and 3120 ms, which is when the click
					// effect starts.
					handGrab.setStartDelay(2720);

					final ObjectAnimator handAppearAndFade = createKeyframeAnimator(hand, "alpha", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(40f / 188f, 1f), Keyframe.ofFloat(128f / 188f, 1f), Keyframe.ofFloat(1f, 0f));
					handAppearAndFade.setDuration(1880);
					// Visible from 3120 ms (40/188 of 1880 ms after the delay) and faded out by
					// 4600 ms, the same end time as the question screen.
					handAppearAndFade.setStartDelay(2720);

					final ObjectAnimator handPulseX = createKeyframeAnimator(hand, "scaleX", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f / 5f, 0.95f), Keyframe.ofFloat(1f, 1f));
					handPulseX.setDuration(400);
					handPulseX.setStartDelay(3160);
					final ObjectAnimator handPulseY = createKeyframeAnimator(hand, "scaleY", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f / 5f, 0.95f), Keyframe.ofFloat(1f, 1f));
					handPulseY.setDuration(400);
					// The hand pulse, the answer row pulse and the selected-answer fade all start
					// at 3160 ms, so the dip to 95% and the highlight happen together.
					handPulseY.setStartDelay(3160);

					//answers available
					final ObjectAnimator answerFadeIn = createKeyframeAnimator(answerParent, "alpha", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(60f / 236f, 1f), Keyframe.ofFloat(176f / 236f, 1f), Keyframe.ofFloat(1f, 0f));
					answerFadeIn.setDuration(2360);
					answerFadeIn.setStartDelay(2240);

					final ObjectAnimator answerPulseX = createKeyframeAnimator(answerParent, "scaleX", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f / 5f, 0.95f), Keyframe.ofFloat(1f, 1f));
					answerPulseX.setDuration(400);
					answerPulseX.setStartDelay(3160);
					final ObjectAnimator answerPulseY = createKeyframeAnimator(answerParent, "scaleY", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f / 5f, 0.95f), Keyframe.ofFloat(1f, 1f));
					answerPulseY.setDuration(400);
					answerPulseY.setStartDelay(3160);

					//selected answer
					final ObjectAnimator selectedFadeIn = createKeyframeAnimator(selectedAnswer, "alpha", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					selectedFadeIn.setDuration(160);
					selectedFadeIn.setStartDelay(3160);

					//click effect
					final ObjectAnimator clickFadeIn = createKeyframeAnimator(clickEffect, "alpha", Keyframe.ofFloat(0f, 1f),
							Keyframe.ofFloat(1f, 0f));
					clickFadeIn.setDuration(480);
					// The click ripple grows from scale 0 to 1 while it fades out over 480 ms,
					// starting 40 ms before the press dip.
					clickFadeIn.setStartDelay(3120);

					final ObjectAnimator clickGrowX = createKeyframeAnimator(clickEffect, "scaleX", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					clickGrowX.setDuration(480);
					clickGrowX.setStartDelay(3120);

					final ObjectAnimator clickGrowY = createKeyframeAnimator(clickEffect, "scaleY", Keyframe.ofFloat(0f, 0f),
							Keyframe.ofFloat(1f, 1f));
					clickGrowY.setDuration(480);
					clickGrowY.setStartDelay(3120);

					// Main-looper handler used to restart the set outside its own end callback.
					final Handler mainHandler = new Handler(getMainLooper());

					introAnimSet = new AnimatorSet();
					// The set ends when its longest members end. questionAlpha, handAppearAndFade
					// and answerFadeIn all finish at 4600 ms, so each loop lasts 4.6 seconds.
					introAnimSet.playTogether(parentAlpha, parentMove, playAnimX, playAnimY, timelineFadeOut, timelineShow, timelineCircleMove,
							timelineCircleShowX, timelineCircleShowY, timelineCircleFadeOut, questionAlpha, handGrab, handAppearAndFade, handPulseX,
							handPulseY, answerFadeIn, answerPulseX, answerPulseY, selectedFadeIn, clickFadeIn, clickGrowX, clickGrowY);

					introAnimSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							try {
								//resetting fields that are modified in the animations

								timeline.setScaleX(0);
								// Several members have start delays. These resets put the
								// timeline, the circle and the highlight back in their hidden
								// start state, so they don't show the previous loop's end values
								// while waiting for their delay.
								timeline.setAlpha(1);

								timelineCircle.setScaleX(0);
								timelineCircle.setScaleY(0);
								timelineCircle.setTranslationX(0);
								timelineCircle.setAlpha(1);

								selectedAnswer.setAlpha(0);

								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										// A null introAnimSet ends the loop. The check runs when
										// the posted restart executes, not when it is posted.
										if (introAnimSet != null) {
											introAnimSet.start();
										}
									}
								};

								// Posting defers the restart until after this end callback has
								// returned.
								mainHandler.post(runnable);

							} catch (final Exception e) {
								logger.error("Exception in restarting intro animation", e);
							}
						}
					});

					introAnimSet.start();
					logger.debug("started animations");
				} catch (final Exception e) {
					logger.error("Exception in intro animation", e);
				}
			}
		});

	}

	@Override
	protected void onGameStart() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		//DISPLAY VIDEO
		final ScaleFactors factors = LayoutBuilder.getScaleFactors(this, false);
		// Recomputed for landscape whatever the intro orientation was, because every later screen
		// is laid out in landscape.
		scale = factors.scale;
		offsetX = factors.offsetX;
		offsetY = factors.offsetY;

		setContentView(R.layout.com_dordezo_empty_layout);

		rootLayout = findViewById(R.id.dordezo_background);
		// Black fills any area around the centred video.
		rootLayout.setBackgroundColor(Color.BLACK);

		final String mediaUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();

		// Local path of the downloaded media: the storage directory, then a hash of the media URL,
		// then the .wag extension. onDebrief builds the end card and logo paths the same way.
		final String url = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(mediaUrl) + ".wag";
		videoView = new VideoView(this);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		final FrameLayout parent = new FrameLayout(this);
		parent.setLayoutParams(layoutParams);
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		videoView.setLayoutParams(layoutParams);
		parent.addView(videoView);
		rootLayout.addView(parent);
		videoView.setVideoURI(Uri.parse(url));

		final OnTouchListener listener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				try {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// ACTION_DOWN shows the overlay when it is hidden and hides it
							// otherwise. Other actions return false, so they are not consumed.
							if (!overlayShowing) {
								showVideoOverlay();
							} else {
								// The pending dismiss timer has its listeners removed before it is
								// cancelled, because Animator.cancel still calls onAnimationEnd on
								// any listener left on it.
								if (dismissAnimator != null && dismissAnimator.isRunning()) {
									dismissAnimator.removeAllListeners();
									dismissAnimator.cancel();
									dismissAnimator = null;
								}
								hideVideoOverlay();
							}
							break;
						default:
							return false;
					}
				} catch (final Exception e) {
					logger.error("Exception displaying VideoOverlay", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error displaying VideoOverlay", "", e,
							gameSession.match.getGameResultDto().getId(), null);
				}

				// ACTION_DOWN is reported as handled even when building the overlay threw and was
				// logged.
				return true;
			}
		};

		videoView.setOnTouchListener(listener);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Kept for pause, resume and progress queries. The duration is read here because
				// it is only known once the player is prepared.
				videoPlayer = mp;
				videoPlayer.setScreenOnWhilePlaying(true);
				videoDuration = videoPlayer.getDuration();
				logger.debug("duration " + videoDuration);
				videoPlayer.start();

				// Started after playback begins, so the animator's updates find the player
				// playing.
				startVideoProgress();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					onAdDisplayFinished();
					// The progress animator is stopped with its listeners removed, so no more
					// progress events or time bar updates run after the video ends.
					if (progressAnimator != null && progressAnimator.isRunning()) {
						progressAnimator.removeAllListeners();
						progressAnimator.cancel();
					}
					// Clearing videoView tells onGamePaused and onGameResumed that there is no
					// main video left to pause or resume.
					videoView = null;
					showQuestionScreen();
				} catch (final Exception e) {
					logger.error("error within displayQuestion!", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within displayQuestion!", "", e,
							gameSession.match.getGameResultDto().getId(), null);
				}
			}
		});
	}

	/**
	 * Builds a fresh overlay on every show and attaches it to rootLayout. It holds a top bar with
	 * the download or more button and an optional skip button, and a bottom bar with the remaining
	 * time and a progress circle. The overlay is 1280x720 plus twice each offset and is shifted by
	 * the negative offsets, so it covers the margins around the design area.
	 */
	private void showVideoOverlay() {
		videoOverlay = new RelativeLayout(this);
		placeView(rootLayout, videoOverlay, 1280 + offsetX * 2, 720 + offsetY * 2, -offsetX, -offsetY);

		{
			final RelativeLayout parent = new RelativeLayout(this);
			parent.setBackgroundResource(R.color.com_dordezo_black_overlay_video);
			placeView(videoOverlay, parent, 1280 + offsetX * 2, 85, -offsetX, -offsetY);

			//DISMISS TIMER
			startDismissTimer();

			{
				//@formatter:off
				final ButtonTextView view = new ButtonTextView(this, "RobotoCondensed-Regular");
        		//@formatter:on

				view.setBackgroundResource(R.drawable.video_overlay_download_button);
				addPressEffect(view);

				//@formatter:off
				final FontTextView textView = new FontTextView(this, "RobotoCondensed-Regular");
        		//@formatter:on

				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
				textView.setTextColor(Color.WHITE);
				textView.setGravity(Gravity.CENTER);
				// The banner's app screen picks the label: DOWNLOAD for APP_DOWNLOAD, MORE
				// otherwise. The next line upper-cases it.
				if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen() == AfterGameScreen.APP_DOWNLOAD) {
					textView.setText(R.string.download);
				} else {
					textView.setText(R.string.more);
				}
				textView.setText(textView.getText().toString().toUpperCase());

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							// The click is always reported. The in-app browser opens only when a
							// CLICK_REDIRECT event is configured.
							fireBannerClick((PositionDto) null);

							if (bannerEvents.containsKey("CLICK_REDIRECT")) {
								logger.debug("opening in app browser for event AdEventType.BANNER_CLICK_REDIRECT");
								// Cancelling the dismiss timer keeps the overlay up behind the
								// browser. onCancel starts a new timer.
								if (dismissAnimator != null && dismissAnimator.isStarted()) {
									dismissAnimator.removeAllListeners();
									dismissAnimator.cancel();
								}

								// Stores the position and stops the progress animator, so
								// resumeVideo can continue from the same point.
								pauseVideoForClick();

								final WebView webView = WebViewDialog.createWebView(SpotGameActivity.this, new WebViewInterface() {

									@Override
									public void onCancel() {
										// Closing the browser resumes playback and restarts the
										// three-second auto-hide.
										resumeVideo();
										startDismissTimer();
									}

								}, scale, offsetX, offsetY, true, gameSession.match.getGameResultDto().getId(), gameSession.match.getGameDto()
										.getGameMediaTargetingDto().getBannerDto().getAppScreen().equals(AfterGameScreen.APP_DOWNLOAD), rewarded,
										bannerEvents);

								TrackingEvents.replaceTimestampInUrls(bannerEvents.get("CLICK_REDIRECT"));
								TrackingEvents.replaceAdTypeInUrls(bannerEvents.get("CLICK_REDIRECT"), rewarded);

								// Only the first URL of the CLICK_REDIRECT list is loaded, after
								// the two replace calls have run on that list.
								webView.loadUrl(bannerEvents.get("CLICK_REDIRECT").get(0));
							}
						} catch (Exception e) {
							logger.error("error in onClick of video", e);
							RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error in onClick of video", "", e,
									gameSession.match.getGameResultDto().getId(), null);
						}
					}
				});
				placeView(parent, view, 301, 70, 5 - offsetX, 7 - offsetY);
				placeView(parent, textView, 291, 65, 10 - offsetX, 9.5 - offsetY);
			}

			// The skip button appears only when the SDK application enables it. completeGame(true)
			// ends the game straight from the video.
			if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
				final Button closeButton = new Button(this);
				closeButton.setBackgroundResource(R.drawable.introscreen_button_skip);
				closeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						completeGame(true);
					}
				});
				placeView(parent, closeButton, 44, 44, 1250 - 43 - offsetX, 22 - offsetY);
			}
		}

		{
			final RelativeLayout parent = new RelativeLayout(this);
			parent.setBackgroundResource(R.color.com_dordezo_black_overlay_video);
			// Bottom bar, 70 units tall and starting at y 650, so it ends at the 720-unit design
			// height.
			placeView(videoOverlay, parent, 1280 + offsetX * 2, 70, 0, 650);

			//@formatter:off
			timeText = new FontTextView(this, "RobotoCondensed-Regular");
    		//@formatter:on

			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
			timeText.setTextColor(Color.WHITE);
			timeText.setGravity(Gravity.CENTER);

			placeView(parent, timeText, 100, 70, 25 - offsetX, 20 - 20 - offsetY);

			final ImageView timeBar = new ImageView(this);
			timeBar.setImageResource(R.drawable.video_overlay_timebar);

			placeView(parent, timeBar, 1100, 6, 135 - offsetX, 52 - 20 - offsetY);

			timeBarCircle = new ImageView(this);
			timeBarCircle.setImageResource(R.drawable.video_overlay_timebar_circle);

			placeView(parent, timeBarCircle, 40, 40, 115 - offsetX, 35 - 20 - offsetY);
		}
		// Set last, after timeText and timeBarCircle exist, because the progress animator reads
		// them as soon as this is true.
		overlayShowing = true;
	}

	/**
	 * Uses a 3000 ms ValueAnimator purely as a timer; when it ends it hides the overlay if that is
	 * still showing. It replaces the dismissAnimator reference without cancelling an earlier
	 * timer.
	 */
	private void startDismissTimer() {
		dismissAnimator = ValueAnimator.ofFloat(1);
		dismissAnimator.setDuration(3000);
		dismissAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				logger.debug("dismissAnimation finished");
				// A tap may already have hidden the overlay.
				if (overlayShowing) {
					hideVideoOverlay();
				}
			}
		});
		dismissAnimator.start();
		logger.debug("started dismissAnimation");
	}

	/**
	 * Removes the overlay views. timeText and timeBarCircle then refer to detached views until the
	 * next show.
	 */
	private void hideVideoOverlay() {
		rootLayout.removeView(videoOverlay);
		overlayShowing = false;
	}

	/**
	 * Runs a linear animator for the remaining video time (duration minus stopPosition). Its
	 * frames poll the real player position, and its own fraction is unused. Example: a 30000 ms
	 * video paused at 12000 ms gets an 18000 ms animator on resume.
	 */
	private void startVideoProgress() {
		progressAnimator = ValueAnimator.ofFloat(0, 1);
		progressAnimator.setDuration(videoDuration - stopPosition);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					if (videoPlayer != null && videoPlayer.isPlaying()) {
						// Called on every frame while the video plays, together with the
						// AD_ENTER_FULLSCREEN event.
						onAdDisplayStarted();
						fireEvent("AD_ENTER_FULLSCREEN");

						int currentPosition = videoPlayer.getCurrentPosition();

						// All thresholds are checked again on each frame. At 12000 ms of a 20000
						// ms video (0.6), both the first-quartile and the midpoint events are
						// requested on every frame.
						if (currentPosition / (double) videoDuration >= 0.25) {
							fireEvent("AD_DISPLAY_FIRST_QUARTILE");
						}
						if (currentPosition / (double) videoDuration >= 0.5) {
							fireEvent("AD_DISPLAY_MIDPOINT");
						}
						if (currentPosition / (double) videoDuration >= 0.75) {
							fireEvent("AD_DISPLAY_THIRD_QUARTILE");
						}

						if (overlayShowing) {
							// Passes the remaining milliseconds and the played fraction, for
							// example 20000 - 12000 = 8000 ms and 0.6.
							updateTimeBar(videoDuration - currentPosition, currentPosition / (double) videoDuration);
						}
					}
				} catch (final IllegalStateException e) {
					// MediaPlayer throws IllegalStateException when it is queried in a wrong
					// state. The animator is then dropped, so it stops polling.
					logger.error("illegalStateException within animation of spotGame", e);
					progressAnimator.removeAllListeners();
					progressAnimator.cancel();
					progressAnimator = null;
				} catch (final Exception e) {
					logger.error("error within animation of spotGame", e);
				}
			}
		});
		progressAnimator.start();
	}

	/**
	 * Formats the remaining time as mm:ss and moves the circle along the 1100-unit bar. Example:
	 * 83500 ms gives 83 s, which is 1 minute and 23 seconds, shown as 01:23. At half progress with
	 * scale 1, the circle's left margin becomes 115 + 550 = 665 px.
	 */
	private void updateTimeBar(final int millisUntilFinished, double percentFinished) {
		//TIME TEXT
		int seconds = millisUntilFinished / 1000;
		int minutes = (int) (seconds / 60.0);
		seconds = seconds % 60;

		String minuteString = minutes < 10 ? "0" + minutes : "" + minutes;
		String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
		timeText.setText(minuteString + ":" + secondsString);

		//Layout Hack to Move Time Bar			
		//calculate the new margin
		final int fullTimeBarLength = (int) (1100 * scale);
		int offset = (int) (percentFinished * fullTimeBarLength);
		int absoluteOffset = (int) (115 * scale) + offset;

		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timeBarCircle.getLayoutParams();
		// The margin is in pixels, which is why the 115-unit start is scaled. Setting the layout
		// params again makes the view lay out at the new position.
		lp.leftMargin = absoluteOffset;
		timeBarCircle.setLayoutParams(lp);
	}

	/**
	 * Replaces the video with the question and four answer buttons in shuffled order, then starts
	 * the answer timer. The answer list needs at least four entries, and only the first four can
	 * be shown.
	 */
	private void showQuestionScreen() {
		setContentView(R.layout.com_dordezo_empty_layout);

		final List<QuestionAnswerDto> answers = ((SpotGameDto) gameSession.match.getGameDto()).getQuestion().getPossibleAnswers();

		//create an array with integers from 0 - 3
		final int[] order = new int[4];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		//shuffle this array
		ArrayShuffler.shuffle(order);
		//shuffle the array again
		ArrayShuffler.shuffle(order);

		// order[slot] is the index of the answer shown on that button slot. For example, with
		// order {2,0,3,1} the button tagged 1 shows and selects answers.get(0).
		final Button[] buttons = new Button[4];

		final OnClickListener answerListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				//retrieve id of pressed button
				int i = Integer.parseInt(view.getTag().toString());

				// The tag string maps back to the slot, and order maps the slot to the answer.
				selectedAnswer = answers.get(order[i]);
				if (answers.get(order[i]).isCorrect()) {
					logger.debug("answer was correct");
					answeredCorrectly = true;
				} else {
					logger.debug("answer was wrong");
					answeredCorrectly = false;
				}
				// Half a second passes before the evaluation is shown.
				startTimedAnimation(500, new CompleteListener() {
					@Override
					public void onComplete(String result) {
						displayGameEvaluation();
					}
				});
			}
		};

		// Looked up again after setContentView, because the previous rootLayout belonged to the
		// video screen.
		rootLayout = findViewById(R.id.dordezo_background);

		applyBackground(rootLayout, false, false);

		//TEXT
		{
			//@formatter:off
			final FontTextView view = new FontTextView(this, fontName);
    		//@formatter:on

			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (49 * scale));
			view.setGravity(Gravity.CENTER);
			view.setTextColor(textColor);
			view.setText(((SpotGameDto) gameSession.match.getGameDto()).getQuestion().getCaption());
			if (adaption.isTextShadowEnabled()) {
				view.setShadowLayer(1, 3, 3, Color.BLACK);
			}
			placeView(rootLayout, view, 1200, 80, 40, 160);
		}

		final FontTextView finalAnswerText1;
		final FontTextView finalAnswerText2;
		final FontTextView finalAnswerText3;
		final FontTextView finalAnswerText4;

		{
			final Button button = createAnswerButton();
			button.setOnClickListener(answerListener);
			placeView(rootLayout, button, 550, 110, 60, 360);
			buttons[0] = button;

			{
				//@formatter:off
				final FontTextView view = new FontTextView(this, fontName);
        		//@formatter:on

				view.setMaxLines(2);
				view.setGravity(Gravity.CENTER);
				view.setText(answers.get(order[0]).getCaption());
				view.setTextColor(textColor);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (69 * scale));

				placeView(rootLayout, view, 500, 100, 75, 365);
				finalAnswerText1 = view;
			}
		}
		{
			final Button button = createAnswerButton();
			button.setOnClickListener(answerListener);
			placeView(rootLayout, button, 550, 110, 670, 360);
			buttons[1] = button;

			{
				//@formatter:off
				final FontTextView view = new FontTextView(this, fontName);
        		//@formatter:on

				view.setMaxLines(2);
				view.setGravity(Gravity.CENTER);
				view.setText(answers.get(order[1]).getCaption());
				view.setTextColor(textColor);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (69 * scale));

				placeView(rootLayout, view, 500, 100, 695, 365);
				finalAnswerText2 = view;
			}
		}
		{
			final Button button = createAnswerButton();
			button.setOnClickListener(answerListener);
			placeView(rootLayout, button, 550, 110, 60, 530);
			buttons[2] = button;

			{
				//@formatter:off
				final FontTextView view = new FontTextView(this, fontName);
        		//@formatter:on

				view.setMaxLines(2);
				view.setGravity(Gravity.CENTER);
				view.setText(answers.get(order[2]).getCaption());
				view.setTextColor(textColor);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (69 * scale));

				placeView(rootLayout, view, 500, 100, 75, 535);
				finalAnswerText3 = view;
			}
		}
		{
			final Button button = createAnswerButton();
			button.setOnClickListener(answerListener);
			placeView(rootLayout, button, 550, 110, 670, 530);
			buttons[3] = button;

			{
				//@formatter:off
				final FontTextView view = new FontTextView(this, fontName);
        		//@formatter:on

				view.setMaxLines(2);
				view.setGravity(Gravity.CENTER);
				view.setText(answers.get(order[3]).getCaption());
				view.setTextColor(textColor);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (69 * scale));

				placeView(rootLayout, view, 500, 100, 695, 535);
				finalAnswerText4 = view;
			}
		}

		// answerListener reads these tags, so each must match its button's slot in order.
		buttons[0].setTag("0");
		buttons[1].setTag("1");
		buttons[2].setTag("2");
		buttons[3].setTag("3");

		//Automatically reduce the text-size of all four answers, if one is too big
		finalAnswerText4.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on the first call, so the sizes are made equal only once.
				// removeOnGlobalLayoutListener exists from API 16; older versions only have
				// removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					finalAnswerText4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					finalAnswerText4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				int size1 = finalAnswerText1.getCurrentTextSize();
				int size2 = finalAnswerText2.getCurrentTextSize();
				int size3 = finalAnswerText3.getCurrentTextSize();
				int size4 = finalAnswerText4.getCurrentTextSize();

				logger.debug("answerText1 size " + size1);
				logger.debug("answerText2 size " + size2);
				logger.debug("answerText3 size " + size3);
				logger.debug("answerText4 size " + size4);

				// Keeps the smallest of the four sizes. For example, 69, 52, 69 and 60 px give 52
				// px for every answer.
				size1 = size1 > size2 ? size2 : size1;
				size1 = size1 > size3 ? size3 : size1;
				size1 = size1 > size4 ? size4 : size1;

				finalAnswerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size1);
				finalAnswerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size1);
				finalAnswerText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, size1);
				finalAnswerText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, size1);
			}
		});

		// Started only after all buttons exist.
		startWaitingAnimation();
	}

	/**
	 * Starts the answer timer for whatever is left of seven seconds. If it completes, the game
	 * goes to the debrief without an evaluation. Example: after a pause at 3000 ms,
	 * elapsedWaitTime is 3000 and the resumed timer runs 4000 ms.
	 */
	private void startWaitingAnimation() {
		//time left to answer, reduced by the time already waited before a pause
		waitingAnimator = startTimedAnimation(7000 - elapsedWaitTime, new CompleteListener() {
			@Override
			public void onComplete(String result) {
				displayDebrief();
			}
		});
	}

	private Button createAnswerButton() {
		Button button = new Button(this);
		// A resource id of 0 means no custom answer button, so the default drawable is used.
		if (adaption.getGameAnswerButtonResourceId() != 0) {
			button.setBackgroundResource(adaption.getGameAnswerButtonResourceId());
		} else {
			button.setBackgroundResource(R.drawable.game_spot_answer_default);
		}
		addPressEffect(button);
		return button;
	}

	@Override
	protected void onGameEvaluation() {
		if (!debriefShown && !resultSubmitted) {
			debriefShown = true;

			final RelativeLayout overlay = new RelativeLayout(this);
			overlay.setBackgroundResource(R.color.com_dordezo_black_overlay);
			// The empty click listener makes the overlay consume taps, so the answer buttons
			// beneath can't be reached.
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// do nothing
				}
			});
			placeView(rootLayout, overlay, 1280 + offsetX * 2, 720 + offsetY * 2, -offsetX, -offsetY);

			final Double[] distribution = gameSession.match.getGameAnswerDistribution();

			logger.debug("distribution length " + distribution.length);

			String message = "";
			if (answeredCorrectly) {
				// Takes the distribution entry at index 10 as a fraction and rounds it to a whole
				// percent, with 1 as the floor: 0.237 gives 24, and 0.004 gives 0, which is raised
				// to 1. The array must have at least 11 entries.
				int intPercentage = (int) Math.round(distribution[10] * 100);
				if (intPercentage < 1) {
					intPercentage = 1;
				}
				message = String.format(getResources().getString(R.string.spotGameDebriefTextCorrect), intPercentage);
			} else {
				message = getResources().getString(R.string.spotGameDebriefTextFaulty);
			}

			addEvaluationMessage(overlay, answeredCorrectly, message, false);

			// This timer and the answer timer may both reach displayDebrief; the resultSubmitted
			// guard in onDebrief makes the second arrival do nothing.
			startTimedAnimation(2000, new CompleteListener() {
				@Override
				public void onComplete(String result) {
					displayDebrief();
				}
			});
		}
	}

	@Override
	protected void onDebrief() {
		if (!resultSubmitted) {
			resultSubmitted = true;

			setContentView(R.layout.com_dordezo_empty_layout);

			//CREATE DTO			
			final GameResultDto dto = gameSession.match.getGameResultDto();
			dto.setCanceled(false);

			// selectedAnswer is null when the timer ran out before any tap. The score is then 0,
			// because answeredCorrectly stayed false.
			final QuestionGameAnswerDto answerDto = new QuestionGameAnswerDto();
			answerDto.setAnswer(selectedAnswer);
			dto.setGameAnswerDto(answerDto);

			if (answeredCorrectly) {
				dto.setScore(1D);
			} else {
				dto.setScore(0D);
			}

			sendEvaluateRequest(dto);

			rootLayout = findViewById(R.id.dordezo_background);

			applyBackground(rootLayout, false, false);

			// Same path scheme as the main video, here applied to the banner's logo URL.
			final String url = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto()
							.getLogoUrl()) + ".wag";
			Bitmap bitmap = BitmapLoader.load(url, (int) (720 * scale), (int) (1280 * scale));

			ImageView img = new ImageView(this);
			img.setImageBitmap(bitmap);

			placeView(rootLayout, img, 1280, 720, 0, 0);

			addDebriefSkipButton(true, true);

			endCardVideo = new VideoView(this);

			placeView(rootLayout, endCardVideo, 496, 278, 50, 220);

			final String videoUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();

			final String mediaUrl = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(videoUrl) + ".wag";

			// The end card plays the same cached file as the main video.
			endCardVideo.setVideoURI(Uri.parse(mediaUrl));

			endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Kept for pause and resume; the player is muted as soon as it is prepared.
					endCardPlayer = mp;
					//mute the looping video
					mp.setVolume(0, 0);
				}
			});

			endCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restarting on completion makes the end card video loop.
					endCardVideo.start();
				}
			});

			endCardVideo.start();

			// Taps on the end card background are handled only when banner events exist.
			if (bannerEvents != null && !bannerEvents.isEmpty()) {
				final OnTouchListener listener = createTouchListener(false);
				rootLayout.setOnTouchListener(listener);
			}
		}
	}

	/**
	 * Saves the VideoView position in milliseconds, pauses the held player, then drops the
	 * progress animator with its listeners removed. It uses videoView and videoPlayer directly, so
	 * the video must already be prepared.
	 */
	private void pauseVideoForClick() {
		stopPosition = videoView.getCurrentPosition(); //stopPosition is in milliseconds
		videoPlayer.pause();
		logger.debug("stopPosition " + stopPosition);
		if (progressAnimator != null) {
			progressAnimator.removeAllListeners();
			progressAnimator.cancel();
			progressAnimator = null;
		}
	}

	/**
	 * Restarts the held player and starts a new progress animator for the remaining time. If start
	 * throws, the fallback waits for the VideoView's next prepare. It then seeks back to
	 * stopPosition if the new player is at another position, starts it and makes it the held
	 * player.
	 */
	private void resumeVideo() {
		try {
			videoPlayer.start();
			startVideoProgress();
		} catch (final Exception e) {
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mediaPlayer) {
					try {
						logger.debug("prepared");
						if (mediaPlayer.getCurrentPosition() != stopPosition) {
							logger.debug("position was not stored, seeking to " + stopPosition);
							mediaPlayer.seekTo(stopPosition);
						}

						mediaPlayer.start();

						videoPlayer = mediaPlayer;

						startVideoProgress();
					} catch (final Exception e) {
						logger.error("error in prepare listener", e);
					}
				}
			});
		}
	}

	/**
	 * endCardPlayer is null before prepare, so a pause at that point does nothing.
	 */
	private void pauseEndCardVideo() {
		if (endCardPlayer != null) {
			endCardPlayer.pause();
		}
	}

	/**
	 * Restarts the end card player. If that throws, the fallback waits for the next prepare,
	 * starts that player, keeps it and mutes it again, because a new player starts at normal
	 * volume.
	 */
	private void resumeEndCardVideo() {
		try {
			endCardPlayer.start();
		} catch (final Exception e) {
			endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mediaPlayer) {
					try {
						mediaPlayer.start();

						endCardPlayer = mediaPlayer;
						endCardPlayer.setVolume(0, 0);
					} catch (final Exception e) {
						logger.error("error in prepare listener", e);
					}
				}
			});
		}
	}

	/**
	 * Pauses whichever stage is active: the main video, reporting the ad pause; the answer timer,
	 * adding its played time to elapsedWaitTime; and the end card video.
	 */
	@Override
	protected void onGamePaused() {
		if (videoView != null && videoView.isPlaying()) {
			onAdPaused();
			pauseVideoForClick();
		}
		if (waitingAnimator != null && waitingAnimator.isRunning()) {
			if (elapsedWaitTime != -1) {
				// Adds to the time from earlier pauses. For example, 3000 ms and then 1000 ms more
				// gives 4000 ms, which leaves 3000 ms on resume.
				elapsedWaitTime += waitingAnimator.getCurrentPlayTime();
			} else {
				elapsedWaitTime = waitingAnimator.getCurrentPlayTime();
			}
			// Listeners are removed before cancel, because cancel still calls onAnimationEnd on
			// any listener left on the animator.
			waitingAnimator.removeAllListeners();
			waitingAnimator.cancel();
			// onGameResumed checks for null here to know it must restart the timer.
			waitingAnimator = null;

			logger.debug("waitingAnimation was running, stopping it");
		}
		if (endCardVideo != null) {
			pauseEndCardVideo();
		}
	}

	@Override
	protected void onGameResumed() {
		// Only a main video that is not playing is resumed. After completion videoView is null, so
		// this step is skipped.
		if (videoView != null && !videoView.isPlaying()) {
			onAdResumed();
			resumeVideo();
		}
		// A value other than -1 with no timer means the answer timer was stopped by a pause. It
		// stays set, so later pauses add to the time already waited.
		if (elapsedWaitTime != -1 && waitingAnimator == null) {
			logger.debug("resuming waitingAnimation");
			startWaitingAnimation();
		}
		// Runs only once the end card has been built.
		if (endCardVideo != null) {
			resumeEndCardVideo();
		}
	}
}
