/*
 * Checks, shortly after the last page in a redirect chain finishes, whether that page is a Play
 * Store URL, and queues a warning log listing every visited URL if it is not. Each startTimer call
 * with a later deadline replaces the pending 150 ms animator, so only the most recent URL gets
 * checked. stopTimer drops any pending check.
 */
package com.dordezo.androidsdk.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.LogLevel;

import java.util.List;

public class StoreRedirectTimer 
{
  private String targetUrl;
  
  private String sourceUrl;
  
  private long timerDeadline;
  
  private ValueAnimator animator;
  
  private final Logger logger = new Logger(StoreRedirectTimer.class.getSimpleName());
  
  public StoreRedirectTimer()
  {
        
  }
  
  
  public void startTimer(long deadline, String targetUrl, String sourceUrl, final List<String> urls)
  {
    logger.debug("startTimer");
    
    // Only a strictly later deadline restarts the timer; a second call with the same millisecond
    // value is ignored, and targetUrl keeps the earlier URL.
    if (deadline>timerDeadline)
    {
		logger.debug("restarting the Timer");

    	this.targetUrl = targetUrl;
    	this.sourceUrl = sourceUrl; 
    	this.timerDeadline = deadline;

        if (animator!=null)
        {
        	// Listeners are removed first because cancel also delivers onAnimationEnd, which would
        	// otherwise run the check for the URL being replaced.
        	animator.removeAllListeners();
        	animator.cancel();
        }
    	
        // The animator serves only as a 150 ms delay; its animated value is never read.
        animator = ValueAnimator.ofFloat(1f);
        animator.setDuration(150);
        
	    animator.addListener(
		      new AnimatorListenerAdapter() {
		        @Override
		        public void onAnimationEnd(Animator animation) {
		          logger.debug("time is up!");
		          
		          checkFinalUrl(urls);
		        }
		      });
	    animator.start();
    }
  }
  
  public void stopTimer()
  {
	logger.debug("stopping timer");
	  
	if (animator!=null)
      {
      	animator.removeAllListeners();
      	animator.cancel();
      	animator = null;
      }
    
  }
  
  private void checkFinalUrl(List<String> urls)
  {
	  boolean isPlayStore = false;
	  
	  if (targetUrl.startsWith("market://"))
	  {
		  isPlayStore = true;
	  }
	  else if (targetUrl.startsWith("http://play.google.com/store"))
	  {
		  isPlayStore = true;
	  }
	  else if (targetUrl.startsWith("https://play.google.com/store"))
	  {
		  isPlayStore = true;
	  }
	  
	  if (isPlayStore)
		  logger.debug("final URL pointed into the play store");
	  else
	  {
          logger.error("final URL didn't point to the play store!");
          
          StringBuilder builder = new StringBuilder();
          // For [a, b] this builds "a, b, ", trailing separator included.
          for(String url: urls)
          {
          	builder.append(url).append(", ");
          	logger.debug("added url "+url);
          }
          
          RequestDispatcher.queueErrorLog(LogLevel.WARN, "Final URL didn't point to the play store", "url "+builder.toString(), sourceUrl, null);
          
	  }
  }
}
