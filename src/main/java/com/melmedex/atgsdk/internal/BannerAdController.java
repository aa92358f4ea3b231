package com.melmedex.atgsdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.melmedex.atgsdk.ATGSDKBannerView;
import com.melmedex.atgsdk.internal.utils.DisplayUtils;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

/**
 * Controls the ad shown in a banner view: loads it into a WebView, resizes the
 * banner, schedules refreshes and pauses while the banner or screen is not visible.
 *
 */
public class BannerAdController implements AdLifecycle{
    private ATGSDKBannerView banner = null;
    private boolean heightUnsaved = true;
    private int savedHeight = 0;
    protected ATGAdWebView webView = null;
    private Runnable refreshTask;
    private boolean visible;
    private Handler handler;
    private boolean running = true;
    private boolean wasRunning = true;
    private boolean pendingLoad = false;
    private BroadcastReceiver screenReceiver = null;
    private boolean resized = false;
    private boolean registered = false;
    private AdQueue adQueue = null;

    /**
     * Constructor. Set the banner from the banner view and create the Runnable that reloads the ad, or marks a load as pending while the banner is not visible or paused.
     *
     * @param banner ATGSDKBannerView instance
     */
    public BannerAdController(ATGSDKBannerView banner) {
        this.banner = banner;
        this.refreshTask = new Runnable() {
            public void run() {
                // When a refresh falls due while the banner is hidden or paused, the load is
                // deferred. onResume then issues it once the banner is both running and visible.
                if (visible && running) {
                    AdManager.getInstance().loadBanner(getBanner(), adQueue.getCurrent().getProperties().getKeyword());
                } else {
                    pendingLoad = true;
                }
            }
        };

        handler = new Handler();
    }

    public void captureHeight() {
        // The original height is saved only once, when the banner is first collapsed. Later
        // collapses return 0 because the height is already 0.
        if (heightUnsaved) {
            heightUnsaved = false;
            savedHeight = collapseBanner();
        }
    }

    /**
     * @return the parent ATGSDKBannerView instance.
     */
    public ATGSDKBannerView getBanner() {
        return banner;
    }

    public boolean isValidAd(AdItem ad) {
        boolean retVal = false;

        switch (ad.getType()) {
		case 1:
		case 2:
		case 3:
			if (ad.markup != null) {
				String markup = ad.markup.trim();
				int shortest = 1;
				int ltPos = ad.markup.indexOf('<');
				int gtPos = ad.markup.indexOf('>');

				// A markup string is valid if it has at least one character after trimming and
				// contains both a '<' and a '>'. The order of the two is not checked.
				if (markup.length() >= shortest && ltPos >= 0 && gtPos >= 0) {
					retVal = true;
				}
			}
			break;
		case 4:
			try {
				int status = 0;
				int textLength = 0;

				if (ad.statusCode != null) {
					// A status that is not a number is caught below and leaves the ad invalid.
					status = Integer.parseInt(ad.statusCode);
				}

				if (ad.statusMessage != null) {
					textLength = ad.statusMessage.trim().length();
				}

				// A type 4 ad is valid only when the status is exactly 1 and the trimmed message
				// is not empty.
				if (status == 1 && textLength > 0) {
					retVal = true;
				}
			} catch (NumberFormatException e) {
			}
		// Case 4 falls through to default, which only breaks, so the result is unchanged.
		default:
			break;
		}
        return retVal;
    }

    /**
     * Collapse the banner down to a height of zero.
     *
     * @return the original height of the banner view.
     */
    private int collapseBanner() {
        int ret = 0;
        ViewGroup.LayoutParams layout = banner.getLayoutParams();

        if (layout != null) {
            ret = layout.height;
            layout.height = 0;

            banner.setLayoutParams(layout);
            // After a collapse, resized is false. stopAd reads this flag to decide whether
            // onAdHidden is sent and the WebView destroyed.
            resized = false;
        }

        return ret;
    }

    /**
     * Expand the banner.
     */
    public void setBannerSize(int width, int height) {
    	int pxWidth  = DisplayUtils.toPixels(AdManager.getInstance().getContext(), width);
    	int pxHeight = DisplayUtils.toPixels(AdManager.getInstance().getContext(), height);
        ViewGroup.LayoutParams layout = banner.getLayoutParams();

        // Layout parameters are reset only when the pixel size has actually changed. This avoids a
        // needless relayout on every refresh.
        if (layout != null && (layout.width != pxWidth || layout.height != pxHeight)) {
            layout.width = pxWidth;
            layout.height = pxHeight;

            banner.setLayoutParams(layout);
            resized = true;
        }
    }

    /**
     * Called when the visibility of the parent ATGSDKBannerView is changed. Pauses the controller while the banner is not visible.
     *
     * @param visibility visibility of the banner view.
     */
    public void onVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            visible = true;
            onResume();
        } else {
            visible = false;
            onPause();
        }
    }

    /**
     * Register a receiver for ACTION_SCREEN_OFF or ACTION_USER_PRESENT intents. If we get the first, call onPause. If we get the second, call onResume.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Only screen-off and user-present are handled. Screen-on alone does not
                    // resume, because the device may still be locked.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        onPause();
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        onResume();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            AdManager.getInstance().getContext().registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                AdManager.getInstance().getContext().unregisterReceiver(screenReceiver);
            } catch (Exception e){}

            screenReceiver = null;
        }
    }

    /**
     * Remove any pending refresh callback.
     */
    private void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Remove any previous callback to the view, then post a new delayed Runnable to the handler's queue to rerun after the appropriate number of seconds.
     *
     * @param seconds the time to wait before refreshing the advertisement in seconds.
     */
    public void scheduleRefresh(int seconds) {
        cancelRefresh();

        if (running && seconds > 0) {
            // The delay is given in milliseconds, so for example 30 seconds becomes 30000. A value
            // of zero or less, or a paused controller, means no refresh is scheduled.
            handler.postDelayed(refreshTask, 1000 * seconds);
        }
    }

    /**
     * Load an advertisement into the banner view.
     *
     * @param ad      AdItem instance of the advertisement
     * @param content the HTML source for the advertisement
     */
    protected void loadAd(AdItem ad, String content) {
        //  Create the WebView, or reset it if we already have it.

        if (webView == null) {
            webView = new ATGAdWebView(AdManager.getInstance().getContext());
            webView.setupWebView(this);
        } else {
            webView.release(false);
        }

        //  Load the contents into the WebView

        webView.loadDataWithBaseURL(ad.url, content, "text/html", "UTF-8", null);
    }

    /**
     * Tell the WebView to release itself from the controlled BannerAdController.
     */
    protected void destroyWebView() {
        if (webView != null) {
            webView.release(true);
            webView = null;
        }
    }

    /**
     * Notify the BannerAdController that the page has loaded.
     */
    protected void onPageLoaded() {
        showAd();
    }

    /**
     * Keep the supplied queue and start its current ad in the controlled WebView.
     *
     * @param queue the AdQueue whose current ad is shown.
     */
    protected void startAd(AdQueue queue) {
        AdItem adItem = queue.getCurrent();
        String markup = adItem.markup;
        adQueue = queue;

        running = true;
        pendingLoad = false;

        registerScreenReceiver();

        if (!registered) {
            AdManager.getInstance().addLifecycleListener(this);
            registered = true;
        }

        switch (adItem.getType()) {
        case 2:
        case 3:
            // Types 2 and 3 are wrapped in a zero-margin HTML page and then deliberately fall
            // through to case 1 to be loaded. Type 1 markup is loaded exactly as received.
            markup =  "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
            		  "<html><head><title>Advertisment</title></head><body style='padding:0px;margin:0px;'>" + markup +
            		  "</body></html>";
        case 1:
            loadAd(adItem, markup);
            break;
        case 4:
            // A type 4 ad has no markup, so any existing WebView is removed from the banner.
            destroyWebView();
            break;
        default:
            AdManager.getInstance().getBannerListener().onAdUnavailable();
            break;
        }
    }

    /**
     * Stop the any operation on the banner in order to immediately remove its advertisement.
     */
    public void stopAd() {
        // The flag is read before collapseBanner, which clears it. Otherwise onAdHidden would
        // never fire.
        boolean wasResized = resized;
        cancelRefresh();

        unregisterScreenReceiver();

        running = false;
        wasRunning = false;
        collapseBanner();

        if (registered) {
            AdManager.getInstance().removeLifecycleListener(this);
            registered = false;
        }

        if (wasResized) {
            AdManager.getInstance().getBannerListener().onAdHidden();
            destroyWebView();
        }
    }

    /**
     * Resize the banner to the ad and schedule the next refresh for the time specified in the response. Send an impression URL to the SDK for logging.
     */
    public void showAd() {
        AdItem ad = adQueue.getCurrent();

        setBannerSize(ad.getWidth(), ad.getHeight());
        scheduleRefresh(ad.getProperties().getRefreshSeconds());

        AdManager.getInstance().getBannerListener().onAdLoaded();

        // Notify of an impression

        if (ad.impressionUrl != null && ad.impressionUrl.length() > 0) {
            UrlLoader.ping(ad.impressionUrl, AdManager.getInstance().getContext());
        }
    }

    /**
     * Load the current ad click URL into the SDK and tell the banner listener that the advertisement has been clicked.
     */
    public void openClickUrl() {
        AdItem ad = adQueue.getCurrent();

        // Notify of a click

        if (ad.clickUrl != null && ad.clickUrl.length() > 0) {
            UrlLoader.ping(ad.clickUrl, AdManager.getInstance().getContext());
        }

        AdManager.getInstance().getBannerListener().onAdClicked();
    }

    @Override
	public void onPause() {
		if (running) {
			// Only the running state is remembered here. A second pause leaves wasRunning
			// untouched, so a paired onResume can restore it.
			wasRunning = running;
			running = false;
		}
	}

	@Override
	public void onResume() {
		if (!running) {
			// Resume restores the state saved at pause time, so a controller that was stopped
			// before pausing stays stopped.
			running = wasRunning;
			wasRunning = false;
		}
		
		// Fire off a fresh request if a refresh was skipped while paused
		
        if (running && visible && pendingLoad) {
    		// Screen and lifecycle callbacks can arrive outside the UI thread, so the load is
    		// posted to the activity's UI thread. adQueue is checked again there because it may
    		// have changed in the meantime.
    		AdManager.getInstance().getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if (adQueue != null && adQueue.getCurrent() != null) {
    					AdManager.getInstance().loadBanner(getBanner(), adQueue.getCurrent().getProperties().getKeyword());
    				}
    			}
    		});
        }
	}

}
