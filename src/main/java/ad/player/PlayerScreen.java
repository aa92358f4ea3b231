/*
 * Shows a web page ad full-screen inside the hosting activity, with a progress row (bar plus close
 * button) above the page. onCreate builds the layout, loads the intent's base URL, registers a
 * screen-off receiver and starts a 100 ms timer. Each timer step, run on the UI thread, advances
 * the bar and asks the ad rules whether the close button may show. When the duration is reached,
 * it either closes the ad or reveals the close button. Closing notifies the registry that the ad
 * is hidden, then closed, and finishes the activity; finish() cancels the timer, blanks and
 * removes the web view and unregisters the receiver on the UI thread.
 */
package ad.player;

import ad.vast.AdProperties;
import ad.vast.AdRegistry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.melmedex.atgsdk.ATGSDKPlayer;
import com.melmedex.atgsdk.internal.utils.AdRules;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerScreen implements PlayerHandler {

    private ATGSDKPlayer activity;
    private BroadcastReceiver screenOffReceiver;
    private WebView webView;
    /**
     * Read from the launching intent in onCreate and passed to every AdRegistry notification, so
     * they reach the listener registered under this id.
     */
    private int adId;
    private AdProperties adProperties;
    private Timer countdownTimer;
    private ProgressBar progressBar;
    private ImageView closeButton;
    /**
     * Null until onCreate builds it from the properties, which is why onBackPressed checks for
     * null first.
     */
    private AdRules adRules = null;
    private LinearLayout rootLayout;
    private LinearLayout progressRow;
    
    public PlayerScreen(ATGSDKPlayer activity) {
        this.activity = activity;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Intent intent, Bundle savedInstanceState) {
    	
        activity.overridePendingTransition(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
                );
        
        webView = null;
        // A screen turning off closes the ad; the receiver is unregistered in finish().
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    closeAd();
                }
            }
        };
        
        activity.registerReceiver(screenOffReceiver, filter);
        
    	rootLayout = new LinearLayout(activity);
    	rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
    	activity.setContentView(rootLayout);
        
        // The web view is created before the chrome client below, whose onCreateWindow reads this
        // field for its context.
        webView = new WebView(activity);
        
        
        webView.setWebChromeClient(new WebChromeClient() {
            
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                if (userGesture) {
                AdRegistry.notifyClicked(adId, adProperties);
                }
                WebView newWebView = new WebView(webView.getContext());
                rootLayout.addView(newWebView);
                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
            });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.BLACK);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        progressBar = new ProgressBar(activity, null,  android.R.attr.progressBarStyleHorizontal);
        closeButton = new ImageView(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        progressBar.setVisibility(View.VISIBLE);
        // The close button starts hidden; the timer shows it when the ad rules allow, or when the
        // duration ends without autoclose.
        closeButton.setVisibility(View.INVISIBLE);
        
        progressRow = new LinearLayout(activity);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        progressRow.setGravity(Gravity.FILL_HORIZONTAL);

        // The bar is 10 pixels tall.
        LayoutParams progressBarParams = new LayoutParams(LayoutParams.FILL_PARENT, 10);
        progressBarParams.gravity = Gravity.LEFT;
        progressBarParams.weight = 1;
        progressRow.addView(progressBar, progressBarParams);
        
        LayoutParams closeButtonParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        closeButtonParams.gravity = Gravity.RIGHT;
        closeButtonParams.weight = 10;
        progressRow.addView(closeButton, closeButtonParams);

       // Added in this order, so the progress row sits above the page in the vertical root.
       rootLayout.addView(progressRow);
       rootLayout.addView(webView);
        
        // Extras come from WebAd.play; duration is in seconds, since the timer multiplies it by
        // 1000.
        Bundle extras = intent.getExtras();
        String baseUrl = extras.getString("baseUrl");
        final int duration = extras.getInt("duration");
        final boolean autoclose = extras.getBoolean("autoclose");

        webView.loadUrl(baseUrl);
        
        adProperties = (AdProperties) intent.getSerializableExtra("adProperties");
        adId = intent.getIntExtra("adId", 0);
        adRules = new AdRules(adProperties);
        
        // ticks every 100 ms; the counter is in milliseconds
        TimerTask countdownTask = new TimerTask() {
            // For example, a duration of 10 gives maxCount 10000, so the end is reached after 100
            // ticks.
            int maxCount = duration * 1000;
            int count = 0;
            
            @Override
            public void run() {
                progressBar.setMax(maxCount);
                progressBar.setProgress(count);
                
                // Timer tasks run on the timer's own thread, so view work is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The rules get whole seconds through integer division, e.g. count 2500
                        // and maxCount 10000 become 2 and 10.
                        boolean canShowCloseButton = adRules.update(count / 1000, maxCount / 1000);
                        // Visibility changes only while the web view exists, update returned true,
                        // and the rules control the button.
                        if (webView != null && canShowCloseButton && adRules.controlsCloseButton()) {
                            if (adRules.canClose()) {
                                closeButton.setVisibility(View.VISIBLE);
                            } else {
                                closeButton.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            if (count < maxCount) {
                                progressBar.setProgress(count);
                            }
                        }

                        // At the end, the timer is stopped first so no further ticks run; then the
                        // ad either closes itself or is left for the user to close.
                        if (count >= maxCount) {
                            cancelTimer();
                            if (webView != null) {
                                if (autoclose) {
                                    closeAd();
                                } else {
                                    closeButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        // The count advances after the step, so the first step sees 0.
                        count += 100;
                    }
                });
            }
        };
        countdownTimer = new Timer();
        // First run without delay, then every 100 ms.
        countdownTimer.schedule(countdownTask, 0, 100);
        
        closeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The timer is cancelled before closing, so no pending tick touches the views
                // afterwards.
                cancelTimer();
                closeAd();
            }
        });
    }
    
    /**
     * Nulling the field makes repeated calls do nothing.
     */
    private void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
    
    /**
     * Hidden must be sent before closed, because notifyClosed removes the listener from the
     * registry and any later notification for this id would be dropped.
     */
    private void closeAd() {
        AdRegistry.notifyHidden(adId, adProperties);
        AdRegistry.notifyClosed(adId, adProperties);
        activity.finish();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the ad only when the rules allow it; the method returns false in every case.
        if (adRules != null && adRules.canClose()) {
            closeAd();
        }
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
    public void onSaveInstanceState(Bundle outState) {
        
    }

    @Override
    public boolean onBeforePause() {
        return true;
    }

    @Override
    public void onAfterPause() {
    }

    @Override
    public boolean onBeforeResume() {
        return true;
    }

    @Override
    public void onAfterResume() {
        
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
    public boolean finish() {
        // Cleanup is posted to the UI thread, so off that thread this method returns true before
        // it runs; each resource is nulled after release, so a second run does nothing.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                
                if (webView != null) {
                    // The page is replaced with a blank one before the view is detached.
                    webView.loadUrl("about:blank");
                    rootLayout.removeView(webView);
                    webView = null;
                }
                if (screenOffReceiver != null) {
                    activity.unregisterReceiver(screenOffReceiver);
                    screenOffReceiver = null;
                }
            }
        });
        return true;
    }
    
}
