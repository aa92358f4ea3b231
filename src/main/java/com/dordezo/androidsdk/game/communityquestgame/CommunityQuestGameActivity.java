/*
 * Runs a two-answer community poll around a video ad, in three stages driven by the overridden
 * hooks of AbstractGameActivity. onIntroLayout shows the question, two answer buttons and a
 * looping intro animation; tapping an answer stores selectedIndex and calls startGame. onGameStart
 * switches to landscape and plays the locally stored ad video, with a tap-toggled overlay (banner
 * button, optional skip, timeline) that hides itself after three seconds and a progress animator
 * that fires quartile events. When the video completes, onDebrief submits the chosen answer and
 * score, shows that answer's share, and loops a muted copy of the same video as an end card.
 * onGamePaused and onGameResumed act on the main video until its completion sets videoView to
 * null, and on the end card once it exists.
 */
package com.dordezo.androidsdk.game.communityquestgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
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
import com.dordezo.wap.dto.sdk.entities.CommunityQuestGameDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.QuestionAnswerDto;
import com.dordezo.wap.dto.sdk.entities.QuestionGameAnswerDto;
import com.dordezo.wap.entities.match.AfterGameScreen;

public class CommunityQuestGameActivity extends AbstractGameActivity {
	private static final Logger logger = new Logger(CommunityQuestGameActivity.class.getSimpleName());

	/**
	 * Player of the main ad video, taken from onPrepared; pauseVideo, resumeVideo and the progress
	 * timer all use it, so it is null until the video has prepared.
	 */
	private MediaPlayer mediaPlayer;
	private VideoView videoView;

	/**
	 * Besides resuming playback, this value shortens the next progress animator, whose length is
	 * duration minus stopPosition; it stays 0 until the first pause.
	 */
	private int stopPosition; // will be set in pauseVideo method
	/**
	 * Length of the ad video in milliseconds as reported by the prepared player; used as the
	 * divisor for quartile checks and timeline progress.
	 */
	private int duration;
	/**
	 * Tracks whether overlayLayout is attached to rootLayout; the touch listener, the dismiss
	 * timer and the progress updates all read it so they never hide or update an overlay that is
	 * gone.
	 */
	private boolean overlayVisible = false;

	private RelativeLayout overlayLayout;
	private FontTextView timeLabel;
	private ImageView timeBarCircle;
	/**
	 * Drives timeline updates and quartile events while the video plays; cancelled on pause and on
	 * completion, and recreated by startProgressTimer.
	 */
	private ValueAnimator progressAnimator;
	/**
	 * Three-second timer after which the overlay hides itself; cancelled when the user hides the
	 * overlay by hand or opens the click-through page.
	 */
	private ValueAnimator dismissAnimator;
	/**
	 * Index of the tapped answer: -1 until a tap, then 0 or 1 from the button tag; onDebrief uses
	 * it to pick the answer, the score and the distribution entry.
	 */
	private int selectedIndex;

	private VideoView endCardVideo;
	/**
	 * Player of the muted end card video, set when that video prepares; pauseEndCard and
	 * resumeEndCard act on it.
	 */
	private MediaPlayer mutedPlayer;

	@Override
	protected void onIntroLayout(boolean portrait) {
		setContentView(R.layout.com_dordezo_empty_layout);

		rootLayout = findViewById(R.id.dordezo_background);
		// Reset on every intro layout so no answer from an earlier layout carries over.
		selectedIndex = -1;

		// Layout is done in design units (a 1280 by 720 area in landscape) that placeView maps to
		// the screen with scale and offsets; these fields must be set before any placeView call
		// below.
		ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, portrait);

		scale = scaleFactors.scale;
		offsetX = scaleFactors.offsetX;
		offsetY = scaleFactors.offsetY;

		applyBackground(rootLayout, true, portrait);

		FontTextView title = new FontTextView(this, fontName);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (100 * scale));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(textColor);
		title.setText(R.string.communityGameTitle);
		if (portrait) {
			title.setLines(2);
			placeView(rootLayout, title, 640, 240, 40, 120);
		} else {
			placeView(rootLayout, title, 640, 120, 320, 60);
		}

		addSkipButton(rootLayout, portrait);

		RelativeLayout animationLayout = new RelativeLayout(this);
		if (portrait) {
			placeView(rootLayout, animationLayout, 720, 300, 0, 360);
		} else {
			placeView(rootLayout, animationLayout, 720, 480, 40, 170);
		}
		final ImageView imageA = new ImageView(this);
		// Each image scales and rotates around a point on its bottom edge: 26,200 for the 206 by
		// 200 image A and 99,124 for the 130 by 124 image B, scaled like the layout. Both start at
		// scale 0 so they are invisible until the animation runs.
		imageA.setPivotX((float) (26 * scale));
		imageA.setPivotY((float) (200 * scale));
		imageA.setScaleX(0.0f);
		imageA.setScaleY(0.0f);
		imageA.setImageResource(R.drawable.introscreen_animation_community_a);

		// A colour of 0 is treated as unset, so the drawable keeps its own colours.
		if (adaption.getAnimationColor() != 0) {
			Drawable wrappedDrawable = imageA.getDrawable();
			DrawableCompat.setTint(wrappedDrawable, adaption.getAnimationColor());
		}

		placeViewAbsolute(animationLayout, imageA, 206, 200, 240, 60);

		final ImageView imageB = new ImageView(this);
		imageB.setPivotX((float) (99 * scale));
		imageB.setPivotY((float) (124 * scale));
		imageB.setScaleX(0.0f);
		imageB.setScaleY(0.0f);
		imageB.setImageResource(R.drawable.introscreen_animation_community_b);

		if (adaption.getAnimationColor() != 0) {
			Drawable wrappedDrawable = imageB.getDrawable();
			DrawableCompat.setTint(wrappedDrawable, adaption.getAnimationColor());
		}

		placeViewAbsolute(animationLayout, imageB, 130, 124, 390, 150);

		FontTextView description = new FontTextView(this, "RobotoCondensed-Bold");
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
		description.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_explanation_font_color));
		description.setText(R.string.communityGameDescription);
		if (portrait) {
			description.setGravity(Gravity.CENTER);
			placeView(rootLayout, description, 360, 60, 180, 674);
		} else {
			description.setGravity(Gravity.START);
			placeView(rootLayout, description, 360, 60, 692, 280);
		}

		FontTextView question = new FontTextView(this, fontName);
		question.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (45 * scale));
		question.setGravity(Gravity.CENTER);
		question.setLines(2);
		question.setTextColor(textColor);
		question.setText(((CommunityQuestGameDto) gameSession.match.getGameDto()).getQuestion().getCaption());
		if (adaption.isTextShadowEnabled()) {
			question.setShadowLayer(1, 3, 3, Color.BLACK);
		}
		if (portrait) {
			question.setGravity(Gravity.CENTER);
			placeView(rootLayout, question, 660, 80, 30, 730);
		} else {
			question.setGravity(Gravity.START);
			placeView(rootLayout, question, 660, 80, 694, 351);
		}

		View.OnClickListener startQuestion = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is "0" or "1", set on the two answer buttons below.
				selectedIndex = Integer.parseInt((String) v.getTag());
				// stop intro animation
				if (introAnimSet != null && introAnimSet.isRunning()) {
					// Listeners are removed before cancelling because cancel also ends the set,
					// and the end listener would otherwise post a restart of the loop; setting the
					// field to null also stops a restart that is already posted.
					introAnimSet.removeAllListeners();
					introAnimSet.cancel();
					introAnimSet = null;
				}
				// start game
				startGame();
			}
		};

		// answer button 1
		Button answerPlayButton1 = createPlayButton();
		// Both answer buttons share one click listener and differ only by this tag.
		answerPlayButton1.setTag("0");
		answerPlayButton1.setOnClickListener(startQuestion);

		FontTextView answerText = new FontTextView(this, fontName);
		answerText.setMaxLines(2);
		answerText.setGravity(Gravity.CENTER);
		answerText.setText(((CommunityQuestGameDto) gameSession.match.getGameDto()).getQuestion().getPossibleAnswers().get(0).getCaption());
		answerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (39 * scale));
		answerText.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));


		// answer button 2
		Button answerPlayButton2 = createPlayButton();
		answerPlayButton2.setTag("1");
		answerPlayButton2.setOnClickListener(startQuestion);

		FontTextView answerText2 = new FontTextView(this, fontName);
		answerText2.setMaxLines(2);
		answerText2.setGravity(Gravity.CENTER);
		answerText2.setText(((CommunityQuestGameDto) gameSession.match.getGameDto()).getQuestion().getPossibleAnswers().get(1).getCaption());
		answerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (39 * scale));
		answerText2.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));

		if (portrait) {
			placeView(rootLayout, answerPlayButton1, 546, 127, 87, 911);
			// The text is 20 units narrower and 3 units shorter than its button and is shifted by
			// 10 and 1.5, which centres it on the button (546 - 526 = 20, 127 - 124 = 3).
			placeView(rootLayout, answerText, 526, 124, 97, 912.5);
			placeView(rootLayout, answerPlayButton2, 546, 127, 87, 1057);
			placeView(rootLayout, answerText2, 526, 124, 97, 1058.5);
		} else {
			placeView(rootLayout, answerPlayButton1, 546, 127, 52, 560);
			placeView(rootLayout, answerText, 526, 124, 62, 561.5);
			placeView(rootLayout, answerPlayButton2, 546, 127, 656, 560);
			placeView(rootLayout, answerText2, 526, 124, 666, 561.5);
		}

		// The intro animation begins one second after the layout is built.
		startTimedAnimation(1000, new CompleteListener() {
			@Override
			public void onComplete(String param) {
				// an answer tapped within this second has already started the game
				if (gameStarted) {
					return;
				}
				try {
					// 1. scale image A on x axis
					ObjectAnimator aScaleXAnim = createKeyframeAnimator(imageA, "scaleX",
							Keyframe.ofFloat(0.000f, 0),
							Keyframe.ofFloat(0.288888889f, 1),
							Keyframe.ofFloat(0.411111111f, 1),
							Keyframe.ofFloat(0.711111111f, 0.64f),
							Keyframe.ofFloat(1.000f, 1));
					aScaleXAnim.setDuration(3600);
					aScaleXAnim.setStartDelay(0);

					// 2. same for y axis
					ObjectAnimator aScaleYAnim = createKeyframeAnimator(imageA, "scaleY",
							Keyframe.ofFloat(0.000f, 0),
							Keyframe.ofFloat(0.288888889f, 1),
							Keyframe.ofFloat(0.411111111f, 1),
							Keyframe.ofFloat(0.711111111f, 0.64f),
							Keyframe.ofFloat(1.000f, 1));
					aScaleYAnim.setDuration(3600);

					// 3. rotation
					ObjectAnimator aRotationAnim = createKeyframeAnimator(imageA, "rotation",
							Keyframe.ofFloat(0.000f, 25),
							Keyframe.ofFloat(1.000f, 0));
					// 1040 ms matches the moment both images reach full size, so the turn from 25
					// degrees to 0 ends as the growth ends.
					aRotationAnim.setDuration(1040);

					// 1. scale image B on x axis
					ObjectAnimator bScaleXAnim = createKeyframeAnimator(imageB, "scaleX",
							Keyframe.ofFloat(0.000f, 0),
							Keyframe.ofFloat(0.288888889f, 1),
							Keyframe.ofFloat(0.411111111f, 1),
							Keyframe.ofFloat(0.711111111f, 1.58f),
							Keyframe.ofFloat(1.000f, 1));
					bScaleXAnim.setDuration(3600);

					// 2. same for y axis
					ObjectAnimator bScaleYAnim = createKeyframeAnimator(imageB, "scaleY",
							Keyframe.ofFloat(0.000f, 0),
							Keyframe.ofFloat(0.288888889f, 1),
							Keyframe.ofFloat(0.411111111f, 1),
							Keyframe.ofFloat(0.711111111f, 1.58f),
							Keyframe.ofFloat(1.000f, 1));
					bScaleYAnim.setDuration(3600);

					// 3. rotation
					ObjectAnimator bRotationAnim = createKeyframeAnimator(imageB, "rotation",
							Keyframe.ofFloat(0.000f, -35),
							Keyframe.ofFloat(1.000f, 0));
					bRotationAnim.setDuration(1040);

					// start again after finish
					final Handler mainHandler = new Handler(getMainLooper());
					// The set is stored in the field so the answer click listener can stop it.
					introAnimSet = new AnimatorSet();
					introAnimSet.playTogether(aScaleXAnim, aScaleYAnim, aRotationAnim, bScaleXAnim, bScaleYAnim, bRotationAnim);
					introAnimSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							try {
								logger.debug("animation finished, restarting");
								// restart anim.
								imageA.setScaleX(0);
								imageA.setScaleY(0);
								imageB.setScaleX(0);
								imageB.setScaleY(0);

								Runnable myRunnable = new Runnable() {
									@Override
									public void run() {
										// start the new animation on the UI thread
										if (introAnimSet != null) {
											introAnimSet.start();
										}
									}
								};
								// The restart is posted to the main looper rather than run inside
								// the end callback of the same set.
								mainHandler.post(myRunnable);
							} catch (Exception e) {
								logger.error("Exception in intro animation", e);
							}
						}
					});
					introAnimSet.start();
				} catch (Exception e) {
					logger.error("Exception in intro animation", e);
				}
			}
		});

		if (portrait) {
			addDordezoLogo(rootLayout, true);
		}

	}

	/**
	 * Both intro answer buttons use the portrait play button resource from the adaption when it is
	 * nonzero, otherwise the built-in default, in either orientation.
	 */
	private Button createPlayButton() {
		Button buttonPlay = new Button(this);
		if (adaption.getIntroPlayButtonPortraitResourceId() != 0) {
			buttonPlay.setBackgroundResource(adaption.getIntroPlayButtonPortraitResourceId());
		} else {
			buttonPlay.setBackgroundResource(R.drawable.introscreen_button_play_portrait_default);
		}
		addPressEffect(buttonPlay);

		return buttonPlay;
	}

	@Override
	protected void onGameStart() {
		// force landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Scale factors are computed for landscape to match the orientation forced above.
		ScaleFactors scaleFactors = LayoutBuilder.getScaleFactors(this, false);

		scale = scaleFactors.scale;
		offsetX = scaleFactors.offsetX;
		offsetY = scaleFactors.offsetY;

		setContentView(R.layout.com_dordezo_empty_layout);

		rootLayout = findViewById(R.id.dordezo_background);
		rootLayout.setBackgroundColor(Color.BLACK);

		// display ad in landscape
		String adUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
		// The ad video is read from a local file whose name is a hash of its media URL; onDebrief
		// builds the same path for the end card.
		String filePath = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(adUrl) + ".wag";

		videoView = new VideoView(this);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout videoHolder = new FrameLayout(this);
		videoHolder.setLayoutParams(layoutParams);

		// init video view center in holder
		FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		videoParams.gravity = Gravity.CENTER;
		videoView.setLayoutParams(videoParams);
		videoHolder.addView(videoView);
		rootLayout.addView(videoHolder);

		// The first touch down shows the overlay and the next one hides it; only ACTION_DOWN is
		// consumed, other actions return false.
		View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				try {
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (!overlayVisible) {
							showVideoOverlay();
						} else {
							// user touched the overlay instead of the banner:
							// cancel dismiss animation, hide overlay
							if (dismissAnimator != null && dismissAnimator.isRunning()) {
								// Listeners are removed before cancel so the end callback cannot
								// call hideVideoOverlay a second time.
								dismissAnimator.removeAllListeners();
								dismissAnimator.cancel();
								dismissAnimator = null;
							}
							hideVideoOverlay();
						}
						return true;
					default:
						return false;
					}
				} catch (Exception e) {
					logger.error("Exception displaying VideoOverlay", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error displaying VideoOverlay", "", e, gameSession.match.getGameResultDto().getId(), null);
				}
				return true;
			}
		};
		// All listeners are registered before setVideoURI so the prepared, error and completion
		// callbacks of this source are caught.
		videoView.setOnTouchListener(overlayTouchListener);

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// play failed
				onNotDisplayable();
				abortGame();
				return false;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			    // Playback starts only here, after the VideoView has prepared the file; duration
			    // must be read before startProgressTimer because the timer's length and the
			    // progress ratios depend on it.
			    mediaPlayer = mp;
				mp.setScreenOnWhilePlaying(true);
				duration = mediaPlayer.getDuration();
				logger.debug("duration " + duration);
				mediaPlayer.start();
				startProgressTimer(); // update videoOverlay
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onAdDisplayFinished();

				if (progressAnimator != null && progressAnimator.isRunning()) {
					progressAnimator.removeAllListeners();
					progressAnimator.cancel();
				}
				// Setting videoView to null is what makes onGamePaused and onGameResumed skip the
				// main video from now on.
				videoView = null;
				displayDebrief();
			}
		});

		videoView.setVideoURI(Uri.parse(filePath));
	}

	private void showVideoOverlay() {
		overlayLayout = new RelativeLayout(this);
		// The overlay covers the whole screen rather than only the design area: it is 2 * offsetX
		// wider and 2 * offsetY taller and starts at minus the offsets.
		placeView(rootLayout, overlayLayout, offsetX * 2 + 1280, offsetY * 2 + 720, 0-offsetX, 0-offsetY);

		// top bar
		RelativeLayout bannerContainer = new RelativeLayout(this);
		bannerContainer.setBackgroundResource(R.color.com_dordezo_black_overlay_video);
		placeView(overlayLayout, bannerContainer, offsetX * 2 + 1280, 85, 0-offsetX, 0-offsetY);
		// The overlay hides itself three seconds after it is shown unless the dismiss timer is
		// cancelled.
		startDismissAnimation();

		// banner
		ButtonTextView downloadButton = new ButtonTextView(this, "RobotoCondensed-Regular");
		downloadButton.setBackgroundResource(R.drawable.video_overlay_download_button);
		addPressEffect(downloadButton);

		FontTextView downloadText = new FontTextView(this, "RobotoCondensed-Regular");
		downloadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
		downloadText.setTextColor(Color.WHITE);
		downloadText.setGravity(Gravity.CENTER);

		if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen() == AfterGameScreen.APP_DOWNLOAD) {
			downloadText.setText(R.string.download);
		} else {
			downloadText.setText(R.string.more);
		}
		// The label reads the download text when the banner leads to an app download and the more
		// text otherwise, always in upper case.
		downloadText.setText(downloadText.getText().toString().toUpperCase());

		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// fire clicks
					fireBannerClick(null);

					// Only a CLICK_REDIRECT event opens the in-app page; without it the click only
					// fires the banner click events.
					if (bannerEvents.containsKey("CLICK_REDIRECT")) {
						logger.debug("opening in app browser for event AdEventStrings.BANNER_CLICK_REDIRECT");
						// The dismiss timer is stopped so the overlay stays while the page is
						// open; onCancel restarts both the video and the timer.
						if (dismissAnimator != null && dismissAnimator.isStarted()) {
							dismissAnimator.removeAllListeners();
							dismissAnimator.cancel();
						}

						pauseVideo();

						WebViewInterface callback = new WebViewInterface() {
							@Override
							public void onCancel() {
								resumeVideo();
								startDismissAnimation();
							}
						};

						WebView webView = WebViewDialog.createWebView(CommunityQuestGameActivity.this, callback, scale, offsetX, offsetY, true, gameSession.match.getGameResultDto().getId(), gameSession.match
								.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen().equals(AfterGameScreen.APP_DOWNLOAD), rewarded,bannerEvents);
						// Timestamp and ad type are filled into the redirect URLs before the first
						// URL of the list is loaded.
						TrackingEvents.replaceTimestampInUrls(bannerEvents.get("CLICK_REDIRECT"));
						TrackingEvents.replaceAdTypeInUrls(bannerEvents.get("CLICK_REDIRECT"), rewarded);
						webView.loadUrl(bannerEvents.get("CLICK_REDIRECT").get(0));
					}

				} catch (Exception e) {
					logger.error("error in onClick of video", e);
					RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error onClick of video", "", e, gameSession.match.getGameResultDto().getId(), null);
				}
			}
		});

		placeView(bannerContainer, downloadButton, 301, 70, 5-offsetX, 7-offsetY);
		placeView(bannerContainer, downloadText, 291, 65, 10-offsetX, 9.5-offsetY);

		// if skip is enabled
		if (DordezoSDK.getDordezoApplication().skipButtonEnabled) {
			Button skipButton = new Button(this);
			skipButton.setBackgroundResource(R.drawable.introscreen_button_skip);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The skip button exists only when the application enables skipping and
					// completes the game at once from the overlay.
					completeGame(true);
				}
			});
			placeView(bannerContainer, skipButton, 44, 44, 1207-offsetX, 22-offsetY);
		}

		// timeline
		RelativeLayout timeContainer = new RelativeLayout(this);
		timeContainer.setBackgroundResource(R.color.com_dordezo_black_overlay_video);
		placeView(overlayLayout, timeContainer, offsetX * 2 + 1280, 70, 0, 650);

		timeLabel = new FontTextView(this, "RobotoCondensed-Regular");
		timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * scale));
		timeLabel.setTextColor(Color.WHITE);
		timeLabel.setGravity(Gravity.CENTER);

		placeView(timeContainer, timeLabel, 100, 70, 25-offsetX, 0-offsetY);

		ImageView timeBar = new ImageView(this);
		timeBar.setImageResource(R.drawable.video_overlay_timebar);
		placeView(timeContainer, timeBar, 1100, 6, 135-offsetX, 32-offsetY);

		timeBarCircle = new ImageView(this);
		timeBarCircle.setImageResource(R.drawable.video_overlay_timebar_circle);
		// The 40-unit circle starts at x 115, so its centre at 135 sits on the start of the time
		// bar; updateProgress moves it along the bar.
		placeView(timeContainer, timeBarCircle, 40, 40, 115-offsetX, 15-offsetY);

		overlayVisible = true;
	}

	private void startDismissAnimation() {

		// A value animator with a single target value used only as a 3000 ms timer; nothing
		// listens to its updates.
		dismissAnimator = ValueAnimator.ofFloat(1.0f);

		dismissAnimator.setDuration(3000);
		dismissAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				logger.debug("dismissAnimation finished");
				// overlay may already have been hidden
				if (overlayVisible) {
					hideVideoOverlay();
				}
			}
		});
		dismissAnimator.start();
		logger.debug("started dismissAnimation");
	}

	private void hideVideoOverlay() {
		rootLayout.removeView(overlayLayout);
		overlayVisible = false;
	}

	private void startProgressTimer() {
		// The animator runs linearly for the remaining playback time (duration - stopPosition) and
		// only serves as a per-frame tick; progress itself is read from the player position.
		progressAnimator = ValueAnimator.ofFloat(0, 1.0f);
		progressAnimator.setDuration(duration - stopPosition);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {

						// These calls run on every frame while the video plays, and each quartile
						// event is fired on every frame after its threshold is passed, e.g. with
						// duration 20000 the midpoint event fires from position 10000 on.
						onAdDisplayStarted();
						fireEvent("AD_ENTER_FULLSCREEN");
						int currentPos = mediaPlayer.getCurrentPosition();
						if ((double)currentPos/(double)duration >= 0.25)
							fireEvent("AD_DISPLAY_FIRST_QUARTILE");
						if ((double)currentPos/(double)duration >= 0.5)
							fireEvent("AD_DISPLAY_MIDPOINT");
						if ((double)currentPos/(double)duration >= 0.75)
							fireEvent("AD_DISPLAY_THIRD_QUARTILE");
						// overlay could have changed without canceling the animation!
						if (overlayVisible) {
							// The remaining time and ratio come from the player, e.g. position
							// 5000 of 20000 gives 15000 ms left and progress 0.25.
							updateProgress(duration - currentPos, (double)currentPos / (double)duration);
						}
					}
				} catch (IllegalStateException e) {
					// An IllegalStateException from the player ends the timer for good; it is
					// recreated only by the next startProgressTimer call.
					logger.error("illegalStateException within animation of communityGame", e);
					progressAnimator.removeAllListeners();
					progressAnimator.cancel();
					progressAnimator = null;
				} catch (Exception e) {
					logger.error("error within animation of communityGame", e);
				}
			}
		});
		progressAnimator.start();
	}

	private void updateProgress(int remainingTimeInMillis, double progress) {
		String timerText;

		// Remaining time is truncated to whole seconds and shown as mm:ss, e.g. 75500 ms gives 75
		// s, minutes 1, seconds 15 and the text 01:15.
		int remainingSeconds = remainingTimeInMillis / 1000;

		int minutes = (int) (remainingSeconds / 60.0);
		int seconds = remainingSeconds % 60;

		String minutesString = "";
		if (minutes < 10) {
			minutesString += "0";
		}
		minutesString += minutes;

		String secondsString = "";
		if (seconds < 10) {
			secondsString += "0";
		}
		secondsString += seconds;

		timerText = minutesString + ":" + secondsString;

		timeLabel.setText(timerText);

		// calculate progress for timeCircle
		int timeBarWidth = (int) (1100 * scale);
		int currentWidth = (int) (timeBarWidth * progress);
		int currentTimePositionX = (int) (115 * scale) + currentWidth;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeBarCircle.getLayoutParams();
		layoutParams.leftMargin = currentTimePositionX;
		timeBarCircle.setLayoutParams(layoutParams);
	}

	/**
	 * The lint suppression covers the String.format call on communityGameResult1 below.
	 */
	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onDebrief() {
		setContentView(R.layout.com_dordezo_empty_layout);

	    GameResultDto gameResultDto = gameSession.match.getGameResultDto();
		// The result is filled in and sent before the debrief view is built.
		gameResultDto.setCanceled(false);

		QuestionGameAnswerDto answer = new QuestionGameAnswerDto();
		// selectedIndex is 0 or 1 here because the game starts only from an answer tap.
		answer.setAnswer(((CommunityQuestGameDto) gameSession.match.getGameDto()).getQuestion().getPossibleAnswers().get(selectedIndex));
		gameResultDto.setGameAnswerDto(answer);
		// The first answer scores 1.0 and the second 0.9.
		double score = (10 - selectedIndex) / 10.0;
		gameResultDto.setScore(score);

		sendEvaluateRequest(gameResultDto);

		rootLayout = findViewById(R.id.dordezo_background);
		applyBackground(rootLayout, false, false);

		addDebriefSkipButton(true, false);

		FontTextView resultText1 = new FontTextView(this, fontName);
		resultText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (200 * scale));
		resultText1.setTextColor(textColor);
		resultText1.setGravity(Gravity.BOTTOM);

		Double[] distribution = gameSession.match.getGameAnswerDistribution();

		logger.debug("distribution length " + distribution.length);
		// The entry read is distribution[10 - selectedIndex], so index 10 for the first answer and
		// 9 for the second; the array needs at least 11 entries. The value is scaled by 10,
		// rounded and raised to at least 1, e.g. 4.26 gives 43 and 0.02 gives 1.
		int percentage = (int) Math.round(distribution[10 - selectedIndex] * 10);
		if (percentage < 1) {
			percentage = 1;
		}
		resultText1.setText(String.format(getResources().getString(R.string.communityGameResult1), percentage));
		if (adaption.isTextShadowEnabled()) {
			resultText1.setShadowLayer(1, 3, 3, Color.BLACK);
		}
		placeView(rootLayout, resultText1, 80, 120, 819, 166);

		FontTextView resultText2 = new FontTextView(this, fontName);
		resultText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (53 * scale));
		resultText2.setTextColor(textColor);
		resultText2.setGravity(Gravity.BOTTOM);
		resultText2.setText(R.string.communityGameResult2);
		if (adaption.isTextShadowEnabled()) {
			resultText2.setShadowLayer(1, 3, 3, Color.BLACK);
		}
		placeView(rootLayout, resultText2, 100, 100, 899, 176);

		FontTextView resultText3 = new FontTextView(this, fontName);
		resultText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (200 * scale));
		resultText3.setTextColor(textColor);
		resultText3.setGravity(Gravity.BOTTOM);
		resultText3.setText(R.string.communityGameResult3);
		if (adaption.isTextShadowEnabled()) {
			resultText3.setShadowLayer(1, 3, 3, Color.BLACK);
		}
		placeView(rootLayout, resultText3, 80, 120, 999, 166);

		FontTextView resultText4 = new FontTextView(this, fontName);
		resultText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (53 * scale));
		resultText4.setTextColor(textColor);
		resultText4.setGravity(Gravity.START);
		resultText4.setText(R.string.communityGameResult4);
		if (adaption.isTextShadowEnabled()) {
			resultText4.setShadowLayer(1, 3, 3, Color.BLACK);
		}
		placeView(rootLayout, resultText4, 388, 100, 819, 303);

		// init video for end card
		endCardVideo = new VideoView(this);
		String adUrl = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getMediaUrl();
		String filePath = DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(adUrl) + ".wag";

		endCardVideo.setVideoURI(Uri.parse(filePath));

		endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mutedPlayer = mp;
				// The end card is always muted; resumeEndCard mutes it again when the player is
				// replaced.
				mp.setVolume(0, 0);  // mute audio
			}
		});

		endCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restarting on completion makes the end card loop for as long as the debrief is
				// shown.
				endCardVideo.start();
			}
		});
		// start is called before the video has prepared; playback begins once preparation
		// completes.
		endCardVideo.start();
		placeView(rootLayout, endCardVideo, 678, 380, 80, 80);

		// add background for footline of endcard
		RelativeLayout footerFrame = new RelativeLayout(this);
		if (adaption.getEndcardFooterColorResourceId() != 0) {
			footerFrame.setBackgroundResource(adaption.getEndcardFooterColorResourceId());
		} else {
			footerFrame.setBackgroundResource(R.color.com_dordezo_white);
		}
		// The footer spans the full screen width and runs from y 461 to the bottom edge: 461 + 259
		// = 720 plus offsetY for the area below the design frame.
		placeView(rootLayout, footerFrame, (offsetX * 2 + 1280), (259+offsetY), 0-offsetX, 461);

		// create button
		ButtonTextView endcardActionButton = new ButtonTextView(this, fontName);
		if (adaption.getEndcardButtonStandardResourceId() != 0) {
			endcardActionButton.setBackgroundResource(adaption.getEndcardButtonStandardResourceId());
		} else {
			endcardActionButton.setBackgroundResource(R.drawable.debrief_community_button_default);
		}
		endcardActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (50 * scale));
		endcardActionButton.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));
		endcardActionButton.setGravity(Gravity.CENTER);

		if (gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen() == AfterGameScreen.APP_DOWNLOAD) {
			endcardActionButton.setText(R.string.download);
		} else {
			endcardActionButton.setText(R.string.more);
		}
		endcardActionButton.setText(endcardActionButton.getText().toString().toUpperCase());

		addPressEffect(endcardActionButton); // apply presseffect to button

		// With game info available, addDebriefInfo places the button; otherwise it is centred on
		// the design width (443 + 394 / 2 = 640).
		if (gameSession.match.getGameDto().getGameInfoDto() != null) {
			addDebriefInfo(endcardActionButton, false);
		} else {
			// add button on RootFrame
			placeView(rootLayout, endcardActionButton, 394, 128, 443, 497);
		}

		ImageView bottom = new ImageView(this);
		if (adaption.isDordezoLogoWhite()) {
			bottom.setImageResource(R.drawable.introscreen_image_dordezo_logo_light);
		} else {
			bottom.setImageResource(R.drawable.introscreen_image_dordezo_logo);
		}
		// Centred horizontally as well: 557.5 + 165 / 2 = 640.
		placeView(rootLayout, bottom, 165, 22, 557.5, 678);

		// The end card video and button get the touch listener only when banner events exist.
		if (bannerEvents != null && !bannerEvents.isEmpty()) {
			View.OnTouchListener touchListener = createTouchListener(false);
			endCardVideo.setOnTouchListener(touchListener);
			endcardActionButton.setOnTouchListener(touchListener);
		}
	}

	private void pauseVideo() {
		// The position must be stored before pausing so resumeVideo can seek back to it and
		// startProgressTimer can shorten the next timer.
		stopPosition = videoView.getCurrentPosition(); // stopPosition is an int
		mediaPlayer.pause();
		logger.debug("stopPosition " + stopPosition);
		// The timer is dropped rather than paused; resumeVideo starts a new one for the remaining
		// time.
		if (progressAnimator != null && progressAnimator.isRunning()) {
			progressAnimator.removeAllListeners();
			progressAnimator.cancel();
			progressAnimator = null;
		}
	}

	private void resumeVideo() {
		try {
			// When the player cannot simply restart, the catch block waits for the VideoView to
			// prepare again, seeks to stopPosition if the new player is elsewhere, and then
			// restarts playback and the timer.
			mediaPlayer.start();
			startProgressTimer();
		} catch (Exception e) {
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						logger.debug("prepared");
						if (mp.getCurrentPosition() != stopPosition) {
							logger.debug("position was not stored, seeking to " + stopPosition);
							mp.seekTo(stopPosition);
						}
						mp.start();
						mediaPlayer = mp;
						startProgressTimer(); // update videoOverlay
					} catch (Exception ex) {
						logger.error("error in prepare listener", ex);
					}
				}
			});
		}
	}

	private void pauseEndCard() {
		// mutedPlayer is set only after the end card video is prepared, so it is null if a pause
		// comes first; then there is nothing to pause.
		if (mutedPlayer != null) {
			mutedPlayer.pause();
		}
	}

	private void resumeEndCard() {
		try {
			// If mutedPlayer is still null or cannot start, the catch block waits for the end card
			// to prepare, then starts it and mutes the new player.
			mutedPlayer.start();
		} catch (Exception e) {
			endCardVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						mp.start();
						mutedPlayer = mp;
						mutedPlayer.setVolume(0, 0);
					} catch (Exception ex) {
						logger.error("error in prepare listener", ex);
					}
				}
			});
		}
	}

	@Override
	protected void onGamePaused() {
		// The ad pause is reported only while the main video is actually playing, so a pause after
		// completion, when videoView is null, leaves it alone.
		if (videoView != null && videoView.isPlaying()) {
			onAdPaused();
			pauseVideo();
		}
		if (endCardVideo != null) {
			pauseEndCard();
		}
	}

	@Override
	protected void onGameResumed() {
		// The main video is resumed only if it exists and is not already playing; the end card is
		// resumed whenever it has been created.
		if (videoView != null && !videoView.isPlaying()) {
			onAdResumed();
			resumeVideo();
		}
		if (endCardVideo != null) {
			resumeEndCard();
		}
	}
}
