/*
 * Runs one full-screen game ad. onCreate reads the zoneId and gameMode extras, looks up the
 * matching GameRecord in the application's appGames map, caches the game and banner tracking-event
 * maps, locks the current orientation and shows the intro through showDescription. Subclasses fill
 * in the hook methods (onIntroLayout, onGameStart, onGameEvaluation, onDebrief, onGameFinished,
 * onGamePaused, onGameResumed), and the wrappers around them log any exception and abort. The
 * layout helpers work in design units: scale converts them to pixels and offsetX/offsetY shift
 * them, and the touch listener reverses that mapping. The session ends through completeGame, which
 * reports complete or cancelled, or through abortGame, which reports an error. Both mark the
 * record COMPLETED and drop it from appGames.
 */
package com.dordezo.androidsdk.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.BitmapLoader;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.views.ButtonTextView;
import com.dordezo.androidsdk.views.FontTextView;
import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.GameStatus;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.NativeAdaption;
import com.dordezo.androidsdk.interfaces.CompleteListener;
import com.dordezo.androidsdk.interfaces.WebViewInterface;
import com.dordezo.androidsdk.service.DiskStorage;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.service.RequestStamper;
import com.dordezo.androidsdk.service.TrackingEvents;
import com.dordezo.androidsdk.service.WebViewDialog;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.dto.sdk.entities.PositionDto;
import com.dordezo.wap.dto.sdk.request.EvaluateRequest;
import com.dordezo.wap.entities.match.AfterGameScreen;
import com.dordezo.wap.entities.stats.AdType;

import java.util.List;
import java.util.Map;

public class AbstractGameActivity extends Activity {

    private static final Logger logger = new Logger(AbstractGameActivity.class.getSimpleName());

    /**
     * Key into the application's appGames map for this session, taken from the "zoneId" intent
     * extra; onCreate aborts when it is null.
     */
    protected String zoneId;
    /**
     * Record stored in appGames under zoneId. Its match supplies the game id, the result id used
     * in every error log, and the media and banner DTOs.
     */
    protected GameRecord gameSession;
    /**
     * Customisation resource ids from the application; an id of 0 means the SDK's own drawable or
     * colour is used instead.
     */
    protected NativeAdaption adaption;
    /**
     * Container that the debrief helpers place views into; this class never assigns it, so a
     * subclass must set it before calling them.
     */
    protected RelativeLayout rootLayout;

    // custom page offset to get our nice, pixel-perfect layout
    protected int offsetX = 0;
    /**
     * Offsets in design units. placeView adds them before scaling, and the touch listener
     * subtracts them after dividing by scale.
     */
    protected int offsetY = 0;

    /**
     * Design-units-to-pixels factor for placement, text sizes and touch normalisation. It starts
     * at 0 and is not assigned here; with 0, every placed view gets zero size and zero margins.
     */
    protected double scale;

    /**
     * Set to RobotoCondensed-Regular only by applyBackground when applyTextStuff is true; until
     * then the play button and the evaluation text receive null.
     */
    protected String fontName;
    protected int textColor;

    /**
     * Intro animation built by a subclass. While it is non-null the intro counts as running:
     * startGame, displayDebrief and the play button cancel it and clear it, and onPause and
     * onResume branch on it.
     */
    protected AnimatorSet introAnimSet;
    // Set when the player starts the game, so an intro animation still due is no longer built.
    protected boolean gameStarted;

    /**
     * True only when the gameMode extra is AdType.REWARDED. It is passed to every tracking call
     * and picks the ad type of the evaluate request.
     */
    protected boolean rewarded;

    /**
     * Event name mapped to tracking URLs. fireEvent removes an entry once it has been sent, so
     * each event reaches the network at most once per map.
     */
    protected Map<String, List<String>> gameEvents;
    /**
     * Banner events. CLICK_TRACK is removed after its first send, while CLICK_REDIRECT stays so
     * that the redirect can be opened again after the web view is cancelled.
     */
    protected Map<String, List<String>> bannerEvents;

    /**
     * Each validation failure queues an error log, writes to the logger, calls abortGame and
     * returns, so no intro is ever built. Any exception, such as the one thrown when the extras
     * bundle is null, lands in the catch and also aborts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            zoneId = getIntent().getExtras().getString("zoneId");
            AdType mode = (AdType) getIntent().getExtras().getSerializable("gameMode");
            if (zoneId == null) {
                String msg = "zoneId was null in AbstractGameActivity";
                RequestDispatcher.queueErrorLog(LogLevel.ERROR, "Error in game onCreate", msg, null, null);
                logger.error(msg);
                abortGame();
                return;
            }
            if (mode == null) {
                String msg = "gameMode was null in AbstractGameActivity";
                RequestDispatcher.queueErrorLog(LogLevel.ERROR, "Error in game onCreate", msg, null, null);
                logger.error(msg);
                abortGame();
                return;
            }

            // Any mode other than REWARDED, including INTERSTITIAL, leaves rewarded false.
            rewarded = (mode == AdType.REWARDED);

            if (DordezoSDK.getDordezoApplication().appGames == null) {
                String msg = "DordezoSDK.getDordezoApplication().appGames was null in AbstractGameActivity";
                RequestDispatcher.queueErrorLog(LogLevel.ERROR, "Error in game onCreate", msg, null, null);
                logger.error(msg);
                abortGame();
                return;
            }
            if (DordezoSDK.getDordezoApplication().appGames.get(zoneId) == null) {
                String msg = "DordezoSDK.getDordezoApplication().appGames didn't contain a game with the given zoneId AbstractGameActivity";
                RequestDispatcher.queueErrorLog(LogLevel.ERROR, "Error in game onCreate", msg, null, null);
                logger.error(msg);
                abortGame();
                return;
            }
            gameSession = DordezoSDK.getDordezoApplication().appGames.get(zoneId);
            adaption = DordezoSDK.getDordezoApplication().nativeAdaption;

            // Both chains assume that every intermediate DTO is present; a null anywhere throws
            // into the catch below, which aborts the game.
            gameEvents = gameSession.match.getGameDto().getGameMediaTargetingDto().getGameMediaDto().getEventsMap();
            bannerEvents = gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getEventsMap();

            // dual mode
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locks the orientation the activity started in. The sensor variant still allows
                // both landscape directions but never portrait; showDescription then receives the
                // matching flag.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                showDescription(false);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                showDescription(true);
            }

        } catch (Exception e) {
            // gameSession is still null when the failure happened before it was assigned, so the
            // result id is passed only when it exists.
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "Error in game onCreate", "", e,
                    gameSession != null ? gameSession.match.getGameResultDto().getId() : null, null);
            logger.error("error in onCreate", e);
            abortGame();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; nothing is laid out again here.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            logger.debug("new Config portrait");
        else
            logger.debug("new Config landscape");
    }


    ///////////////////
    ////// INTRO //////
    ///////////////////

    private void showDescription(boolean portrait) {
        // Fires GAME_INTRO_STARTED, which sends only on its first call, marks the stored record
        // RUNNING, persists all games and lets the subclass build the intro. It runs from onCreate
        // and again from onResume while introAnimSet is still set.
        try {
            logger.debug("showDescriptionCatcher");
            fireEvent("GAME_INTRO_STARTED");

            DordezoSDK.getDordezoApplication().appGames.get(zoneId).status = GameStatus.RUNNING;
            DiskStorage.saveGames(this);

            onIntroLayout(portrait);
        } catch (Exception e) {
            logger.error("error within description!", e);
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within description!", "", e, gameSession.match.getGameResultDto().getId(), null);
            abortGame();
        }
    }

    /**
     * The button is always created, but it is added only when the application enables intro
     * skipping. Both positions leave a 22-unit margin at the top and right: 638 + 60 = 698, which
     * is 22 short of 720, and 1198 + 60 = 1258, which is 22 short of 1280.
     */
    protected void addSkipButton(RelativeLayout base, boolean portrait) {
        ImageView cancelButton = createSkipButton();
        if (DordezoSDK.getDordezoApplication().introSkipButtonEnabled) {
            if (portrait)
                placeView(base, cancelButton, 60, 60, 638, 22);
            else
                placeView(base, cancelButton, 60, 60, 1198, 22);
        }
    }

    /**
     * Uses the custom cancel image when its id is non-zero. A click ends the game as cancelled,
     * which calls onAdCancelled and fires AD_SKIP.
     */
    protected ImageView createSkipButton() {
        ImageView cancelButton = new ImageView(this);
        if (adaption.getCancelButtonResourceId() != 0)
            cancelButton.setImageResource(adaption.getCancelButtonResourceId());
        else
            cancelButton.setImageResource(R.drawable.introscreen_button_skip);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeGame(true);
            }
        });
        addPressEffect(cancelButton);
        return cancelButton;
    }

    /**
     * Hook for building the intro screen in the given orientation; called by showDescription after
     * the record is marked RUNNING.
     */
    protected void onIntroLayout(boolean portrait) {
        // games override this
    }


    ///////////////////////////
    ///// INTERACTION //////
    ///////////////////////////

    protected void startGame() {
        // Listeners are removed before cancel because Animator.cancel also delivers
        // onAnimationEnd, which would otherwise let intro callbacks run after the game has
        // started. Any exception from the subclass hook aborts the game.
        try {
            if (introAnimSet != null) {
                // remove any existing animation listeners before canceling, because we don't want to be invoked here now
                introAnimSet.removeAllListeners();
                introAnimSet.cancel();
                introAnimSet = null;
                logger.debug("removed introAnimSet listener and cancelled animation");
            }

            gameStarted = true;
            onGameStart();
        } catch (Exception e) {
            logger.error("error within playGame!", e);
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within playGame!", "", e, gameSession.match.getGameResultDto().getId(), null);
            abortGame();
        }
    }

    protected void onGameStart() {
        // will be overridden by concrete game to start the game
    }


    ///////////////////////////
    ///////// AD EVENTS ///////
    ///////////////////////////

    protected void onAdDisplayStarted() {
        // Impression is sent before display-started. Each one is sent only if the game event map
        // holds it and it has not already been fired.
        fireEvent("AD_IMPRESSION");
        fireEvent("AD_DISPLAY_STARTED");
    }

    protected void onAdDisplayFinished() {
        fireEvent("AD_DISPLAY_FINISHED");
    }

    /**
     * Sends the click-track URLs with the normalised click position and then removes the key, so
     * only the first banner click is tracked.
     */
    protected void fireBannerClick(PositionDto clickPosition) {
        if (bannerEvents.containsKey("CLICK_TRACK")) {
            TrackingEvents.sendTrackingEvent(this, "CLICK_TRACK", bannerEvents.get("CLICK_TRACK"), rewarded, clickPosition);
            bannerEvents.remove("CLICK_TRACK");
            logger.debug("fired event for AdEventStrings.BANNER_CLICK_TRACK");
        }
    }

    protected void onAdPaused() {
        // Because fireEvent removes sent events, only the first pause is reported; onAdResumed
        // behaves the same way for AD_RESUME.
        fireEvent("AD_PAUSED");
    }

    protected void onAdResumed() {
        fireEvent("AD_RESUME");
    }

    protected void onNotDisplayable() {
        fireEvent("NOT_DISPLAYABLE");
    }

    /**
     * Example: the first fireEvent("AD_PAUSED") sends that list and removes the key. A second call
     * finds no key and does nothing, as does any call when the map is null or empty.
     */
    protected void fireEvent(String eventName) {
        if (gameEvents != null && !gameEvents.isEmpty()) {
            if (gameEvents.containsKey(eventName)) {
                TrackingEvents.sendTrackingEvent(this, eventName, gameEvents.get(eventName), rewarded);
                gameEvents.remove(eventName);
                logger.debug("fired event for " + eventName);
            }
        }
    }


    ///////////////////////////
    ///// DEBRIEF //////
    ///////////////////////////

    protected void displayGameEvaluation() {
        // Same guard as the other wrappers: an exception in the subclass evaluation is logged with
        // the result id and aborts the game.
        try {
            onGameEvaluation();
        } catch (Exception e) {
            logger.error("error within displayGameEvaluation!", e);
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within displayGameEvaluation!", "", e, gameSession.match.getGameResultDto().getId(), null);
            abortGame();
        }
    }

    protected void onGameEvaluation() {
        // will be overridden by concrete game to evaluate the game
    }

    protected void displayDebrief() {
        // Cancels a still-present intro animation with its listeners removed first, so no intro
        // end callback can run over the debrief.
        try {
            if (introAnimSet != null) {
                // remove any existing animation listeners before canceling, because we don't want to be invoked here now
                introAnimSet.removeAllListeners();
                introAnimSet.cancel();
                introAnimSet = null;
                logger.debug("removed introAnimSet listener and cancelled animation");
            }

            onDebrief();
        } catch (Exception e) {
            logger.error("error within displayDebrief!", e);
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within displayDebrief!", "", e, gameSession.match.getGameResultDto().getId(), null);
            abortGame();
        }
    }

    protected void onDebrief() {
        // will be overridden by concrete game to display the debrief
    }


    //////////////////////////////////////
    /// UI HELPER METHODS ///
    //////////////////////////////////////

    protected void placeView(RelativeLayout base, View view, double width, double height, double x, double y) {
        // Arguments are in design units. Example: scale 1.5, offsetX 10 and x 638 give a left
        // margin of (int)(15 + 957) = 972 px, and a width of 60 becomes 90 px. Each call adds the
        // view to base as a new child.
        RelativeLayout.LayoutParams testParams = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        testParams.setMargins((int) (offsetX * scale + x * scale), (int) (offsetY * scale + y * scale), 0, 0);
        view.setLayoutParams(testParams);
        base.addView(view);
    }

    protected void placeViewAbsolute(RelativeLayout base, View view, double width, double height, double x, double y) {
        // Same as placeView but ignores offsetX and offsetY, for views that must not follow the
        // page offset.
        RelativeLayout.LayoutParams testParams = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
        testParams.setMargins((int) (x * scale), (int) (y * scale), 0, 0);
        view.setLayoutParams(testParams);
        base.addView(view);
    }

    protected ObjectAnimator createKeyframeAnimator(View target, String propertyName, Keyframe... keyframes) {
        // Wraps the keyframes in a single property holder, so one ObjectAnimator drives the named
        // property on target through all of them.
        PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(
                propertyName,
                keyframes
        );
        return ObjectAnimator.ofPropertyValuesHolder(target, pvh);
    }

    /**
     * Chooses the orientation's custom background when its id is non-zero, otherwise the shared
     * default. It reads nativeAdaption from the application directly, which is the same object
     * onCreate stores in adaption.
     */
    protected void applyBackground(RelativeLayout base, boolean applyTextStuff, boolean portrait) {
        // load backgrounds, depending on orientation and set them
        if (portrait) {
            if (DordezoSDK.getDordezoApplication().nativeAdaption.getBackgroundPortraitResourceId() != 0) {
                base.setBackgroundResource(DordezoSDK.getDordezoApplication().nativeAdaption.getBackgroundPortraitResourceId());
            } else {
                base.setBackgroundResource(R.drawable.introscreen_background);
            }
        } else {
            if (DordezoSDK.getDordezoApplication().nativeAdaption.getBackgroundLandscapeResourceId() != 0) {
                base.setBackgroundResource(DordezoSDK.getDordezoApplication().nativeAdaption.getBackgroundLandscapeResourceId());
            } else {
                base.setBackgroundResource(R.drawable.introscreen_background);
            }
        }

        // check and apply fonts, general color scheme.
        if (applyTextStuff) {
            // Only this branch assigns fontName and textColor, so text helpers that run before it
            // get a null font name.
            fontName = "RobotoCondensed-Regular";
            if (DordezoSDK.getDordezoApplication().nativeAdaption.getTextColorResourceId() != 0) {
                textColor = ContextCompat.getColor(this, DordezoSDK.getDordezoApplication().nativeAdaption.getTextColorResourceId());
            } else {
                textColor = ContextCompat.getColor(this, R.color.com_dordezo_main_font_color);
            }
        }
    }

    protected void addPlayButton(RelativeLayout base, boolean portrait, boolean showedInRotated) {
        // The label is the "go" string upper-cased at 50 design units. A click cancels the intro
        // the same way startGame does, then calls startGame.
        ButtonTextView playButton = new ButtonTextView(this, fontName);

        playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (50 * scale));
        playButton.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_play_font_color));
        playButton.setGravity(Gravity.CENTER);
        playButton.setText(getResources().getString(R.string.go).toUpperCase());
        playButton.setPadding(0, 0, 0, 0);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (introAnimSet != null) {
                    // remove any existing animation listeners before canceling, because we don't want to be invoked here now
                    introAnimSet.removeAllListeners();
                    introAnimSet.cancel();
                    introAnimSet = null;
                    logger.debug("removed introAnimSet listener and cancelled animation");
                }
                startGame();
            }
        });
        addPressEffect(playButton);

        if (portrait) {
            if (adaption.getIntroPlayButtonPortraitResourceId() != 0)
                playButton.setBackgroundResource(adaption.getIntroPlayButtonPortraitResourceId());
            else
                playButton.setBackgroundResource(R.drawable.introscreen_button_play_portrait_default);
            placeView(base, playButton, 546, 127, 87, 1057);
            // showedInRotated works in opposite directions: in portrait the rotate-to-landscape
            // hint appears only when it is false, and in landscape the rotate-to-portrait hint
            // appears only when it is true.
            if (!showedInRotated) {
                ImageView rotateImage = new ImageView(this);
                rotateImage.setImageResource(R.drawable.introscreen_image_rotate_to_landscape);
                // The sums place the 68x40 hint at (493, 1100.5), just above the right part of the
                // play button, which starts at y 1057.
                placeView(base, rotateImage, 68, 40, 493, 1017 + 83.5);
            }
        } else {
            if (adaption.getIntroPlayButtonLandscapeResourceId() != 0)
                playButton.setBackgroundResource(adaption.getIntroPlayButtonLandscapeResourceId());
            else
                playButton.setBackgroundResource(R.drawable.introscreen_button_play_landscape_default);
            placeView(base, playButton, 746, 127, 269, 560);
            if (showedInRotated) {
                ImageView rotateImage = new ImageView(this);
                rotateImage.setImageResource(R.drawable.introscreen_image_rotate_to_portrait);
                // Resolves to (893, 603.5), overlapping the right side of the landscape play
                // button, which spans x 269 to 1015 and y 560 to 687.
                placeView(base, rotateImage, 68, 40, 823 + 70, 533 + 70.5);
            }
        }
    }

    /**
     * Picks the light or dark logo. The portrait x of 277.5 centres the 165-wide logo in 720
     * units: (720 - 165) / 2.
     */
    protected void addDordezoLogo(RelativeLayout base, boolean portrait) {
        ImageView logo = new ImageView(this);

        if (adaption.isDordezoLogoWhite()) {
            logo.setImageResource(R.drawable.introscreen_image_dordezo_logo_light);
        } else {
            logo.setImageResource(R.drawable.introscreen_image_dordezo_logo);
        }

        if (portrait)
            placeView(base, logo, 165, 22, 277.5, 1231);
        else
            placeView(base, logo, 165, 22, 1073, 656);
    }

    /**
     * The text sits 20 units inside each side of the 580-wide image; in portrait the image spans x
     * 70 to 650 and the text x 90 to 630. The text is white, at most two lines of 60 design units.
     */
    protected void addEvaluationMessage(RelativeLayout base, boolean correct, String text, boolean portrait) {
        Button evaluationImage = new Button(this);

        if (correct) {
            if (adaption.getEvaluationImageCorrectResourceId() != 0)
                evaluationImage.setBackgroundResource(adaption.getEvaluationImageCorrectResourceId());
            else
                evaluationImage.setBackgroundResource(R.drawable.game_evaluation_correct);
        } else {
            if (adaption.getEvaluationImageFaultyResourceId() != 0)
                evaluationImage.setBackgroundResource(adaption.getEvaluationImageFaultyResourceId());
            else
                evaluationImage.setBackgroundResource(R.drawable.game_evaluation_wrong);
        }


        FontTextView evaluationTextView = new FontTextView(this, fontName);
        evaluationTextView.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_white));
        evaluationTextView.setGravity(Gravity.CENTER);
        evaluationTextView.setText(text);
        evaluationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (60 * scale));
        evaluationTextView.setMaxLines(2);

        if (portrait) {
            placeView(base, evaluationImage, 580, 220, 70, 520);
            placeView(base, evaluationTextView, 580 - 40, 220, 90, 520);
        } else {
            placeView(base, evaluationImage, 580, 220, 350, 240);
            placeView(base, evaluationTextView, 580 - 40, 220, 350 + 20, 240);
        }
    }

    /**
     * Shrinks the view to 97.5% on press and restores it on release. Returning false leaves the
     * event unconsumed, so the view's click listener still fires.
     */
    protected void addPressEffect(final View target) {
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        target.setScaleX(0.975f);
                        target.setScaleY(0.975f);
                        break;
                    case MotionEvent.ACTION_UP:
                        target.setScaleX(1f);
                        target.setScaleY(1f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The custom cancel image is used only when its id is non-zero and noDarkBackground is false.
     * Unlike the intro skip button, a click reports the ad as complete, not cancelled.
     */
    protected void addDebriefSkipButton(boolean landscape, boolean noDarkBackground) {
        Button c = new Button(this);

        if (adaption.getCancelButtonResourceId() != 0 && !noDarkBackground)
            c.setBackgroundResource(adaption.getCancelButtonResourceId());
        else
            c.setBackgroundResource(R.drawable.debrief_skip_button);

        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeGame(false);
            }
        });
        addPressEffect(c);

        if (landscape)
            placeView(rootLayout, c, 60, 60, 1198, 22);
        else
            placeView(rootLayout, c, 60, 60, 638, 22);
    }


    /////////////////////////
    /// services ///
    /////////////////////////

    @Override
    public void onBackPressed() {
        // ignore
    }

    /**
     * Order matters: the record is marked COMPLETED and saved before it leaves appGames. The
     * listener is notified, the subclass hook runs, and only then does the activity finish.
     */
    protected void completeGame(boolean cancelled) {
        logger.debug("gameFinished");
        // A second tap before the screen has closed reports nothing more.
        if (isFinishing())
            return;

        // set the game status to finished
        if (DordezoSDK.getDordezoApplication().appGames.containsKey(zoneId))
            DordezoSDK.getDordezoApplication().appGames.get(zoneId).status = GameStatus.COMPLETED;
        // and save it to disk
        DiskStorage.saveGames(this);

        // Removing the entry frees zoneId, so this record can no longer be found through appGames.
        if (DordezoSDK.getDordezoApplication().appGames.containsKey(zoneId)) {
            DordezoSDK.getDordezoApplication().appGames.remove(zoneId);
        }

        // A cancelled game reports onAdCancelled and sends AD_SKIP. Otherwise onAdComplete
        // receives the result id.
        if (cancelled) {
            DordezoSDK.getDordezoApplication().adListener.onAdCancelled();
            fireEvent("AD_SKIP");
        } else {
            DordezoSDK.getDordezoApplication().adListener.onAdComplete(gameSession.match.getGameResultDto().getId());
        }

        onGameFinished();
        finish();
    }

    protected void onGameFinished() {
        // override to do sth on game finished
    }

    /**
     * Nothing is sent when the session, its match or its game DTO is missing; a null game id is
     * logged instead of sent. Otherwise the request is stamped and stored through DiskStorage
     * before RequestDispatcher.sendGameResults is asked to send stored results.
     */
    protected void sendEvaluateRequest(GameResultDto gameResultDto) {
        logger.debug("sending evaluate request");
        if (gameSession != null && gameSession.match != null && gameSession.match.getGameDto() != null) {
            EvaluateRequest request = new EvaluateRequest();

            request.setGameId(gameSession.match.getGameDto().getId());
            if (gameSession.match.getGameDto().getId() == null) {
                String msg = "GameId was null, couldn't send proper gameResult";
                logger.error(msg);
                RequestDispatcher.queueErrorLog(LogLevel.ERROR, msg, "", gameSession.match.getGameResultDto().getId(), null);
            } else {
                // Any non-rewarded session is reported as INTERSTITIAL.
                if (rewarded) {
                    request.setAdType(AdType.REWARDED);
                } else {
                    request.setAdType(AdType.INTERSTITIAL);
                }

                request.setGameResultDto(gameResultDto);
                RequestStamper.stamp(request);
                DiskStorage.addEvaluateRequest(this, request);
                RequestDispatcher.sendGameResults(this);
            }
        }
    }

    protected View.OnTouchListener createTouchListener(final boolean portrait) {
        // On release only, the raw screen position is mapped back into design units and divided by
        // the orientation's design size. Example: portrait, scale 1.5, offsetX 0 and rawX 540 give
        // 540 / 1.5 = 360, and 360 / 720 = 0.5. Returning true consumes every touch event.
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logger.debug("touch with event " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int coordX = 720;
                    int coordY = 1280;
                    if (!portrait) {
                        coordX = 1280;
                        coordY = 720;
                    }

                    PositionDto position = new PositionDto();

                    // Raw coordinates are screen-relative rather than view-relative, which matches
                    // placeView's margins only when the layout starts at the screen's top-left
                    // corner.
                    float x = (float) (((event.getRawX() / scale) - offsetX) / coordX);
                    float y = (float) (((event.getRawY() / scale) - offsetY) / coordY);
                    position.setX(x);
                    position.setY(y);

                    handleRedirectClick(position, portrait);
                }
                return true;
            }
        };
    }

    // prevents multi clicks in webview
    private final boolean[] redirectClicked = new boolean[1];

    /**
     * Every click first tries the one-time click track. The redirect opens only when
     * CLICK_REDIRECT exists and no redirect web view is marked open; the flag clears again when
     * the web view reports onCancel.
     */
    private void handleRedirectClick(PositionDto clickPosition, boolean portrait) {

        fireBannerClick(clickPosition);

        if (bannerEvents.containsKey("CLICK_REDIRECT") && !redirectClicked[0]) {
            // prevent multi clicks in webview
            WebView cv = WebViewDialog.createWebView(this, new WebViewInterface() {
                @Override
                public void onCancel() {
                    redirectClicked[0] = false;
                }
            }, scale, offsetX, offsetY, !portrait, gameSession.match.getGameResultDto().getId(),
                    gameSession.match.getGameDto().getGameMediaTargetingDto().getBannerDto().getAppScreen().equals(AfterGameScreen.APP_DOWNLOAD),
                    rewarded, bannerEvents);

            // The timestamp, ad type and click position replacements all run on the redirect list
            // before its first entry is loaded.
            TrackingEvents.replaceTimestampInUrls(bannerEvents.get("CLICK_REDIRECT"));
            TrackingEvents.replaceAdTypeInUrls(bannerEvents.get("CLICK_REDIRECT"), rewarded);
            TrackingEvents.replaceClickPositionInUrls(bannerEvents.get("CLICK_REDIRECT"), clickPosition);
            // Only the first redirect URL is loaded, and the flag is set afterwards, which blocks
            // further redirects until onCancel.
            cv.loadUrl(bannerEvents.get("CLICK_REDIRECT").get(0));
            redirectClicked[0] = true;
        }
    }

    /**
     * When icon, name, rating count and rating are all empty, only the start button is placed.
     * Otherwise each present field is drawn and the start button goes to the same spot as in the
     * empty case.
     */
    protected void addDebriefInfo(View startButton, boolean portrait) {
        String iconUrl = gameSession.match.getGameDto().getGameInfoDto().getIconUrl();
        String appName = gameSession.match.getGameDto().getGameInfoDto().getName();
        int ratedAmount = gameSession.match.getGameDto().getGameInfoDto().getRatedAmount();
        double rating = gameSession.match.getGameDto().getGameInfoDto().getRating();

        boolean notDisplayable = (iconUrl == null && appName == null && ratedAmount == 0 && rating == 0);

        if (notDisplayable) {
            if (portrait)
                placeView(rootLayout, startButton, 546, 127, 87, 1075);
            else
                placeView(rootLayout, startButton, 394, 128, 816, 497);
        } else {
            if (iconUrl != null) {
                ImageView appImage = new ImageView(this);
                // The icon is read from local storage, from a file named by UrlHasher.hash of its
                // URL plus ".wag", and decoded at 120 design units; portrait then shows it at 98.
                appImage.setImageBitmap(BitmapLoader.load(
                        DiskStorage.getStorageDir(this) + "/" + UrlHasher.hash(iconUrl) + ".wag",
                        (int) (120 * scale),
                        (int) (120 * scale)));
                if (portrait)
                    placeView(rootLayout, appImage, 98, 98, 60, 15 + 11);
                else
                    placeView(rootLayout, appImage, 120, 120, 76, 499);
            }
            if (appName != null) {
                FontTextView textView = new FontTextView(this, "RobotoCondensed-Bold");
                // Names longer than 25 characters are cut. Example: a 30-character name shows its
                // first 25 characters followed by "...".
                textView.setText(appName.length() > 25 ? appName.substring(0, 25) + "..." : appName);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (42 * scale));
                textView.setGravity(Gravity.START);
                textView.setTextColor(Color.BLACK);
                if (portrait)
                    placeView(rootLayout, textView, 450, 60, 181 + 15, 5 + 15);
                else
                    placeView(rootLayout, textView, 450, 60, 211 + 15, 494 + 15);
            }

            // rating
            if (rating != 0) {
                // Five empty stars are drawn 37 units apart (portrait x 195, 232, 269, 306, 343),
                // with fills on top. Example: a rating of 3.4 fills stars one to three, gives star
                // four a 0.4 partial fill, and leaves star five empty.
                float y = portrait ? 85f : 578f;
                float xStart = portrait ? 195f : 225f;

                for (int i = 0; i < 5; i++) {
                    ImageView appRatingFull1 = new ImageView(this);
                    appRatingFull1.setImageResource(R.drawable.debrief_star_empty);
                    placeView(rootLayout, appRatingFull1, 32, 32, xStart + i * 37, y);
                    if (rating >= i + 1) {
                        ImageView appRatingFull2 = new ImageView(this);
                        appRatingFull2.setImageResource(R.drawable.debrief_star_filled);
                        placeView(rootLayout, appRatingFull2, 32, 32, xStart + i * 37, y);
                    } else if (rating > i) {
                        addPartialStar(rating - i, xStart + i * 37, y);
                    }
                }
            }

            if (ratedAmount != 0) {
                FontTextView textView = new FontTextView(this, fontName);
                // The count appears in parentheses, for example "(1532)", to the right of the
                // stars.
                textView.setText("(" + ratedAmount + ")");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (35 * scale));
                textView.setGravity(Gravity.START);
                textView.setTextColor(ContextCompat.getColor(this, R.color.com_dordezo_app_rating_color));
                if (portrait)
                    placeView(rootLayout, textView, 200, 45, 395, 80);
                else
                    placeView(rootLayout, textView, 200, 45, 425, 570);
            }

            if (portrait)
                placeView(rootLayout, startButton, 546, 127, 87, 1075);
            else
                placeView(rootLayout, startButton, 394, 128, 816, 497);
        }
    }

    /**
     * Draws the filled star at full size inside a layout that is only 32 * partialValue design
     * units wide, so the layout clips the star to its left part. Example: 0.4 gives 12.8 units,
     * which shows the left 40%.
     */
    private void addPartialStar(double partialValue, float xStart, float y) {
        RelativeLayout starLayout = new RelativeLayout(this);
        double width = 32 * partialValue;

        ImageView appRatingPartial1 = new ImageView(this);
        appRatingPartial1.setImageResource(R.drawable.debrief_star_filled);
        appRatingPartial1.setScaleType(ImageView.ScaleType.MATRIX);
        Bitmap b1 = ((BitmapDrawable) appRatingPartial1.getDrawable()).getBitmap();
        int oldWidth = b1.getWidth();
        int oldHeight = b1.getHeight();
        RectF src = new RectF(0, 0, oldWidth, oldHeight);
        RectF dst = new RectF(0, 0, (int) (32 * scale), (int) (32 * scale));
        // The matrix scales the bitmap from its own pixel size to the full scaled 32x32 box, so
        // the star keeps its full size however narrow the clipping layout is.
        Matrix matrix = appRatingPartial1.getImageMatrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        appRatingPartial1.setImageMatrix(matrix);

        starLayout.addView(appRatingPartial1);
        // the narrower layout clips the filled star to the partial rating
        placeView(rootLayout, starLayout, width, 32, xStart, y);
    }

    protected ValueAnimator startTimedAnimation(long duration, final CompleteListener completeListener) {
        // The 0 to 1 value is ignored; the animator only serves as a timer that calls
        // onComplete(null) when it ends. Since cancel also delivers onAnimationEnd, cancelling the
        // returned animator still triggers the listener unless its listeners are removed first.
        ValueAnimator oaZone = ValueAnimator.ofFloat(0f, 1f);
        oaZone.setDuration(duration);
        oaZone.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                completeListener.onComplete(null);
            }
        });
        oaZone.start();
        return oaZone;
    }

    /**
     * Reports onAdError when a listener exists. The record is marked COMPLETED, saved and removed
     * only if it equals this session; when onCreate failed before gameSession was set,
     * equals(null) is false and appGames stays untouched. onGameFinished is not called on this
     * path.
     */
    protected void abortGame() {
        logger.debug("finishGame");

        if (DordezoSDK.getDordezoApplication().adListener != null) {
            DordezoSDK.getDordezoApplication().adListener.onAdError();
        }
        if (DordezoSDK.getDordezoApplication().appGames != null
                && DordezoSDK.getDordezoApplication().appGames.containsKey(zoneId)
                && DordezoSDK.getDordezoApplication().appGames.get(zoneId).equals(gameSession)) {
            DordezoSDK.getDordezoApplication().appGames.get(zoneId).status = GameStatus.COMPLETED;
            DiskStorage.saveGames(this);
            DordezoSDK.getDordezoApplication().appGames.remove(zoneId);
        }

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (introAnimSet != null) {
                introAnimSet.removeAllListeners();
                introAnimSet.cancel();
            } else {
                onGamePaused();
            }
        } catch (Exception e) {
            logger.error("couldn't pause AbstractGameActivity");
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within onPause", "couldn't pause game", e, gameSession.match.getGameResultDto().getId(), null);
        }
    }

    protected void onGamePaused() {
        // not needed for all
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (introAnimSet != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    showDescription(false);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    showDescription(true);
                }
            } else {
                onGameResumed();
            }
        } catch (Exception e) {
            logger.error("couldn't resume AbstractGameActivity");
            RequestDispatcher.logErrorWithIds(LogLevel.ERROR, "error within onResume", "couldn't resume game", e, gameSession.match.getGameResultDto().getId(), null);
        }
    }

    /**
     * Hook for subclasses that must resume timers or media after a pause that happened outside the
     * intro.
     */
    protected void onGameResumed() {
        // not needed for all
    }
}
