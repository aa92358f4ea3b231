/*
 * Plays a single video ad inside the host player activity, draws a skip button and countdown over
 * it, and reports ad events through AdRegistry and tracking-pixel pings. onCreate builds the
 * views, then either reads the ad data from the launching intent or restores it from saved state,
 * and setupVideoView wires the click, completion, prepared and error listeners. Once the video is
 * prepared, playback starts and the start event is reported once. After that, onAfterResume polls
 * every half second to update the skip state and fire quartile events. The progress flags and play
 * position are saved with the other fields so that a recreated activity does not report an event
 * twice; skip, completion and error each report the ad as hidden, then closed, and finish the
 * activity.
 */
package ad.player;

import ad.vast.AdProperties;
import ad.vast.AdRegistry;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.melmedex.atgsdk.ATGSDKPlayer;
import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.SkipRules;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

public class VideoAdContent implements PlayerHandler {
	private String videoPath;
	private VideoView videoView;
	private TextView countdownView;
	private ImageView skipButton;
	private String[] impressionUrls;
	private String clickThroughUrl;
	private String vastEventUrlTemplate;
	private String[] startUrls;
	private String[] midpointUrls;
	private String[] firstQuartileUrls;
	private String[] thirdQuartileUrls;
	private String[] completeUrls;
	private String[] clickTrackingUrls;
	
    private String clickUrlTemplate;
    private String impressionUrlTemplate;
    
	/**
	 * True until the first onAfterResume. That first resume does not start playback, since
	 * onPrepared does it, while later resumes restart the video themselves. It is not saved, so a
	 * recreated instance starts at true again.
	 */
	private boolean firstResume = true;
	/**
	 * Each flag lets its event fire at most once. All four are saved and restored, so they survive
	 * recreation.
	 */
	private boolean startTracked = false;
	private boolean firstQuartileReached = false;
	private boolean midpointReached = false;
	private boolean thirdQuartileReached = false;
	

	/**
	 * Last known play position in milliseconds, set on pause and on restore. onPrepared seeks to
	 * it, and while it is 0 the prepared listener also reports the ad as ready.
	 */
	private int position = 0;

	private ATGSDKPlayer player;
	private SkipRules skipRules;
	private AdProperties adProperties;
	private int adId;
	private int videoDuration;
	/**
	 * Shared by every progress runnable, and each tick reposts itself here.
	 */
	final Handler handler = new Handler();
	
	public VideoAdContent(ATGSDKPlayer player) {
		this.player = player;
	}
	
	@Override
	public void onCreate(Intent intent, Bundle savedInstanceState) {
        // The views must exist before setupVideoView runs, because it attaches listeners to
        // videoView and skipButton.
        RelativeLayout layout = new RelativeLayout(player);
        videoView = new VideoView(player);
        countdownView = new TextView(player);
        skipButton = new ImageView(player);
        skipButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams countdownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        countdownParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        countdownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Both overlays start hidden, and the progress loop shows them once SkipRules reports a
        // change.
        countdownView.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        layout.addView(videoView, videoViewParams);
        layout.addView(countdownView, countdownParams);
        layout.addView(skipButton, skipParams);
        player.setContentView(layout);
        // With saved state, the restored position becomes the seek target. On a fresh start the
        // intent is read instead, and setupInstanceState then prepares the video from 0 itself.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
            setupVideoView(videoPath, position);
        } else {
        	setupInstanceState(intent);
        }
	}
	
	private void setupInstanceState(Intent intent) {
        videoPath = intent.getStringExtra("videoadpath");
        
        clickUrlTemplate = DeviceParams.getClickUrlTemplate(player);
        impressionUrlTemplate = DeviceParams.getImpressionUrlTemplate(player);
        vastEventUrlTemplate = DeviceParams.getVastEventUrlTemplate(player);
        
        impressionUrls = intent.getStringArrayExtra("impressionUrl");
        String[] clickUrls = intent.getStringArrayExtra("clickThroughUrl");
        // Only the first click-through URL is kept. A missing or empty array leaves
        // clickThroughUrl null, which the touch handler checks.
        if (clickUrls != null && clickUrls.length != 0) {
            clickThroughUrl = clickUrls[0];
        }
        startUrls = intent.getStringArrayExtra("start");
        midpointUrls = intent.getStringArrayExtra("midpoint");
        firstQuartileUrls = intent.getStringArrayExtra("firstquartile");
        thirdQuartileUrls = intent.getStringArrayExtra("thirdquartile");
        completeUrls = intent.getStringArrayExtra("complete");
        clickTrackingUrls = intent.getStringArrayExtra("clickTrackingUrl");
        
        adProperties = (AdProperties)(intent.getSerializableExtra("adProperties"));
        // SkipRules is built from the ad properties, so adProperties must be read before this
        // line.
        skipRules = new SkipRules(adProperties);
        // adId is 0 when the extra is missing.
        adId = intent.getIntExtra("adId", 0);
        	
        setupVideoView(videoPath, 0);
	}
	
	private void restoreInstanceState(Bundle bundle) {
        // These keys must match the ones written in onSaveInstanceState. A missing key yields
        // null, 0 or false.
        videoPath = bundle.getString("LOCATION");
        position = bundle.getInt("POSITION");
        impressionUrls = bundle.getStringArray("impressionUrl");
        clickThroughUrl = bundle.getString("clickThroughUrl");
        startUrls = bundle.getStringArray("start");
        firstQuartileUrls = bundle.getStringArray("firstquartile");
        midpointUrls = bundle.getStringArray("midpoint");
        thirdQuartileUrls = bundle.getStringArray("thirdquartile");
        completeUrls = bundle.getStringArray("complete"); 
        clickTrackingUrls = bundle.getStringArray("clickTrackingUrl");
        clickUrlTemplate = bundle.getString("ClickUrlTemplate");
        impressionUrlTemplate = bundle.getString("ImpressionUrlTemplate");
        vastEventUrlTemplate = bundle.getString("VastEventUrlTemplate");
        startTracked = bundle.getBoolean("videoStartHasBeenTracked");
        firstQuartileReached = bundle.getBoolean("reachedFirstQuarter");
        midpointReached = bundle.getBoolean("reachedHalf");
        thirdQuartileReached = bundle.getBoolean("reachedThirdQuarter");
        adProperties = (AdProperties)(bundle.getSerializable("adProperties"));
        skipRules = new SkipRules(adProperties);
        adId = bundle.getInt("adId");
	}
	
	/**
	 * Skipping reports the ad as hidden and then closed before the activity finishes.
	 */
	private void skipButtonClicked() {
        AdRegistry.notifyHidden(adId, adProperties);
        AdRegistry.notifyClosed(adId, adProperties);
        player.finish();
	}
	
	private void setupVideoView(String videoPath, final int seekPosition) {
        // No media controller is set, so the user gets no seek or pause controls over the ad.
        videoView.setMediaController(null);
        videoView.setClickable(true);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	skipButtonClicked();
            }
        });
        videoView.setVideoURI(Uri.parse(videoPath));
        // Returning true consumes every touch on the video. On a release, the click-tracking URLs
        // are pinged and the click is reported; if a click-through URL exists, it is also pinged
        // and opened with an ACTION_VIEW intent.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A tap counts once, on release (ACTION_UP), and not also on press or move.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	triggerUrls(clickTrackingUrls);
                	AdRegistry.notifyClicked(adId, adProperties);
                    if (clickThroughUrl != null) {
                    	UrlLoader.ping(clickThroughUrl, player);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                        player.startActivity(intent);
                    } else {
                        DebugLog.log("clickthrough url is null");
                    }
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
            	triggerUrls(completeUrls);
            	AdRegistry.notifyVastEvent(adId, adProperties, "complete");
            	AdRegistry.notifyHidden(adId, adProperties);
            	AdRegistry.notifyClosed(adId, adProperties);
                // The listener's parameter named player shadows the field, so the activity is
                // reached through VideoAdContent.this.player.
                VideoAdContent.this.player.finish();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ready is reported only while position is 0, which holds on a fresh start before
                // any pause or restore has recorded a nonzero position.
                if (position == 0) {
                	AdRegistry.notifyReady(adId, adProperties);
                }
                videoView.start();
                // The larger target wins. After a restore, both hold the saved position; on
                // re-preparation after a pause, seekPosition is 0 but position holds the paused
                // point, so a position of 12000 seeks to 12 s.
                videoView.seekTo(Math.max(seekPosition, position));
                // The duration is cached here for the quartile fractions in the progress loop, and
                // it stays 0 until the first preparation.
                videoDuration = videoView.getDuration();
                // Guarded by startTracked, so a second preparation does not resend the impression
                // and start events.
                trackVideoStart();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	mp.reset();
            	AdRegistry.notifyHidden(adId, adProperties);
            	AdRegistry.notifyClosed(adId, adProperties);
                player.finish();
                // Returning true marks the error as handled, so the completion listener does not
                // run as well and report the ad once more.
                return true;
            }
        });
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("LOCATION", videoPath);
		// The live position is saved rather than the position field, which only updates on pause.
		bundle.putInt("POSITION", videoView.getCurrentPosition());
		bundle.putStringArray("impressionUrl", impressionUrls);
		bundle.putString("clickThroughUrl", clickThroughUrl);
		bundle.putStringArray("start", startUrls);
		bundle.putStringArray("firstquartile", firstQuartileUrls);
		bundle.putStringArray("midpoint", midpointUrls);
		bundle.putStringArray("thirdquartile", thirdQuartileUrls);
		bundle.putStringArray("complete", completeUrls); 
		bundle.putStringArray("clickTrackingUrl", clickTrackingUrls);
		bundle.putString("ClickUrlTemplate", clickUrlTemplate);
		bundle.putString("ImpressionUrlTemplate", impressionUrlTemplate);
		bundle.putString("VastEventUrlTemplate", vastEventUrlTemplate);
		bundle.putBoolean("videoStartHasBeenTracked", startTracked);
		bundle.putBoolean("reachedFirstQuarter", firstQuartileReached);
		bundle.putBoolean("reachedHalf", midpointReached);
		bundle.putBoolean("reachedThirdQuarter", thirdQuartileReached);
		bundle.putSerializable("adProperties", adProperties);
		bundle.putInt("adId", adId);
	}
	
	/**
	 * Returning true from each onBefore hook lets ATGSDKPlayer run the matching Activity lifecycle
	 * step.
	 */
	@Override
	public boolean onBeforePause() {
		return true;
	}

	@Override
	public void onAfterPause() {
	    // The position is read before pausing, so a later re-preparation seeks back to it.
	    position = videoView.getCurrentPosition();
        videoView.pause();
	}

	@Override
	public boolean onBeforeStart() {
		return true;
	}

	@Override
	public void onAfterStart() {
	}

	@Override
	public boolean onBeforeStop() {
		return true;
	}

	@Override
	public void onAfterStop() {
	}

	@Override
	public boolean onBeforeResume() {
		return true;
	}

	@Override
	public void onAfterResume() {
		 if (!firstResume) { // this is a resume from paused state
		     new Handler().postDelayed(new Runnable() {
	             @Override
	             public void run() {
	                 videoView.start();
	             }
	         }, 300);
		 } else {
			 firstResume = false;
		 }
		 
		 // Each tick reads the position in milliseconds and passes whole seconds to SkipRules; for
		 // example, 4700 ms of 30000 ms gives update(4, 30). The finally block reposts the tick
		 // every 500 ms only while the video is playing, so a pause ends the loop and the next
		 // resume starts a new one with its first tick after 1000 ms. An exception in a tick is
		 // caught, so the repost still happens.
		 Runnable progressRunnable = new Runnable() {
		     @Override
		     public void run() {
		         try {
		         	boolean doUpdate = skipRules.update( videoView.getCurrentPosition() / 1000, videoView.getDuration() / 1000);
		         	
		         	if (skipRules.isCountdownVisible()) {
		         		// Example: with getSkipOffset() = 5 at 2.3 s the text says 3 seconds; the
		         		// result never drops below 1.
		         		String countdownText = "You can skip this Ad in " + Math.max(1 , adProperties.getSkipOffset() - videoView.getCurrentPosition() / 1000) + " seconds.";
		         		countdownView.setText(countdownText);
		         	}
		         	
		         	// Visibility changes only when update returns true, and then only for the
		         	// overlay that SkipRules flags as changed.
		         	if (doUpdate) {
		         		if (skipRules.skipButtonChanged())
		         			skipButton.setVisibility(skipRules.isSkippable() ? View.VISIBLE : View.INVISIBLE);
		         		if (skipRules.countdownChanged())
		         			countdownView.setVisibility(skipRules.isCountdownVisible() ? View.VISIBLE : View.INVISIBLE);
		         	}
		         	
		         
		         	// Float division: 7600 ms of 30000 ms gives 0.253, which is past 0.25, so the
		         	// first quartile fires on that tick. The checks are strict and independent, so
		         	// a jump in position can fire several events in one tick, in quartile order.
		         	float playedFraction = (float) videoView.getCurrentPosition() / videoDuration;
		         	if ((playedFraction > 0.25) && (!firstQuartileReached)) {
		         		firstQuartileReached = true;
		         		AdRegistry.notifyVastEvent(adId, adProperties, "firstquartile");
		         		triggerUrls(firstQuartileUrls);
		         	}
		         	if ((playedFraction > 0.5) && (!midpointReached)) {
		         		midpointReached = true;
		         		AdRegistry.notifyVastEvent(adId, adProperties, "midpoint");
		         		triggerUrls(midpointUrls);
		         	}
		         	if ((playedFraction > 0.75) && (!thirdQuartileReached)) {
		         		thirdQuartileReached = true;
		         		AdRegistry.notifyVastEvent(adId, adProperties, "thirdquartile");
		         		triggerUrls(thirdQuartileUrls);
		         	}
		         } catch (Exception e) {
		         } finally {
		        	 if (videoView != null && videoView.isPlaying()) 
				         handler.postDelayed(this, 500);
		         }
		     }
		 };
		 
		 handler.postDelayed(progressRunnable, 1000);
	}

	@Override
	public boolean onBackPressed() {
		// Back skips only when SkipRules allows it, and the null check covers a press before the
		// rules exist. Returning false means the activity's default back handling never runs.
		if (skipRules != null && skipRules.isSkippable())
			skipButtonClicked();
		return false;
	}

	@Override
	public boolean onBeforeDestroy() {
		return true;
	}

	@Override
	public void onAfterDestroy() {		
	}

	@Override
	public boolean finish() {
		// Returning true lets ATGSDKPlayer.finish close the activity.
		return true;
	}
	
	/**
	 * A null array and null entries are skipped; every other URL is pinged once per call.
	 */
	protected void triggerUrls(String pixelUrls[]) {
	    if (pixelUrls != null) {
	    	for (int i = 0; i < pixelUrls.length; i++) {
	    		if (pixelUrls[i] != null) {
	    			UrlLoader.ping(pixelUrls[i], player);
	    		}
	    	}
	    }
	}
	
	protected void trackVideoStart() {
	    // The impression and start events are sent together at most once per ad, even across
	    // recreation, since startTracked is saved.
	    if (!startTracked) {
	        startTracked = true;
	        AdRegistry.notifyShown(adId, adProperties);
	        triggerUrls(impressionUrls);
	        AdRegistry.notifyVastEvent(adId, adProperties, "start");
	        triggerUrls(startUrls);
	    }
	}
}
