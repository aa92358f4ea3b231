/*
 * Builds a full-screen dialog holding an in-app browser for an ad's landing pages. It has a black
 * toolbar with a spinner and back, forward, stop, open-in-browser and close buttons above a
 * WebView. Views are laid out on a 1280 by 720 design grid when horizontal and 720 by 1280
 * otherwise, then scaled by placeView. The WebViewClient sends Play Store links to an external app
 * and fires STORE_OPENED once, counts loads to hide the spinner, and, once the end of the ad was
 * reached, drives a StoreRedirectTimer that checks the final page. The returned WebView has
 * nothing loaded, so the caller must load the first URL.
 */
package com.dordezo.androidsdk.service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordezo.androidsdk.R;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.interfaces.WebViewInterface;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WebViewDialog 
{
	
	private static final Logger logger = new Logger(WebViewDialog.class.getSimpleName());
	
	/**
	 * offsetX widens the toolbar and the WebView by 2*offsetX design units. eventToUrlsMap is
	 * edited here: its STORE_OPENED entry is removed after firing.
	 */
	public static WebView createWebView(final Context context, final WebViewInterface webViewInterface, double scale, int offsetX, int offsetY, boolean useHorizontal, final String sourceUrl, final boolean reachedEndOfAd, final boolean adRewarded, final Map<String, List<String>> eventToUrlsMap)
	{
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.com_dordezo_empty_layout);
        
        //set background
        RelativeLayout backgroundLayout = dialog.findViewById(R.id.dordezo_background);
        View toolbarBackground = new View(context);
        toolbarBackground.setBackgroundColor(Color.BLACK);
        // The toolbar strip is 75 units high at the top; with scale 0.5 and offsetX 0 the
        // horizontal strip is 640 by 37 pixels, since 37.5 is truncated.
        if (useHorizontal)
        	placeView(backgroundLayout, toolbarBackground, 1280+2*offsetX, 75, 0, 0, scale);
        else
        	placeView(backgroundLayout, toolbarBackground, 720+2*offsetX, 75, 0, 0, scale);

        //set loading Icon
        final ImageView loading = new ImageView(context);
        loading.setImageResource(R.drawable.webview_loading);
        // The pivot at 30*scale is the centre of the 60 by 60 unit icon, so the spinner turns in
        // place, one turn every 500 ms, until it is cancelled.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
        		(int)(30*scale), (int)(30*scale));
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loading.setAnimation(rotateAnimation);
        if (useHorizontal)
        	placeView(backgroundLayout, loading, 60, 60, 530, 8, scale);
        else
        	placeView(backgroundLayout, loading, 60, 60, 380, 8, scale);
        
        //set WebView
        final WebView webView = new WebView(context);
        final StoreRedirectTimer timer = new StoreRedirectTimer();
        final List<String> visitedUrls = new LinkedList<String>();
        webView.setWebViewClient(new WebViewClient() { 
        	// Counts loads still expected: each overridden navigation adds one, each finished page
        	// takes one away, and the spinner hides when the count reaches zero.
        	private int pendingLoads = 0;
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	try {
            		logger.debug("shouldOverrideUrlLoading "+url);
            		visitedUrls.add(url);
            		pendingLoads++;
		            // Store links leave the app through an ACTION_VIEW intent; cancelling the
		            // dialog also triggers the webViewInterface cancel callback.
		            if (url.startsWith("market://") ||url.startsWith("http://play.google.com/store") || url.startsWith("https://play.google.com/store")) {                     
		                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
		                    myIntent.setData(Uri.parse(url));
		                    context.startActivity(myIntent);

		                    dialog.cancel();
		                    
		                    if (eventToUrlsMap.containsKey("STORE_OPENED")) {
                            	TrackingEvents.sendTrackingEvent(context, "STORE_OPENED", eventToUrlsMap.get("STORE_OPENED"), adRewarded);
                            	// Removing the key keeps STORE_OPENED from firing again if a later
                            	// link also opens the store.
                            	eventToUrlsMap.remove("STORE_OPENED");
                            	logger.debug("fired event for AdEventStrings.STORE_OPENED");
                            }
		                } else {
		                	// Returning true tells WebView this method handled the navigation, so
		                	// other URLs are loaded explicitly here to keep them inside the
		                	// WebView.
		                	webView.loadUrl(url);
		                }
            	} catch(Exception ex) {
            		// Failures are only logged; the method still returns true, so the navigation
            		// is dropped.
            		logger.error("error in shouldOverrideUrlLoading");
            	}
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            	// The first load started by the caller never passes through
            	// shouldOverrideUrlLoading, so the count is raised to at least one here. For
            	// example, a start sets it to 1 and the finish drops it to 0, which hides the
            	// spinner.
            	pendingLoads = Math.max(pendingLoads, 1);
            	logger.debug("onPageStarted "+url);
            	if(reachedEndOfAd){
            		// A new page starting cancels any pending store check, so the check only runs
            		// 150 ms after a finish with no newer start.
            		timer.stopTimer();
            	}
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
            	logger.debug("onPageFinished "+url);
            	if(--pendingLoads==0){
            		logger.debug("loading finished ");
            		rotateAnimation.cancel();
            		loading.setVisibility(View.INVISIBLE);
            	}
            	
            	if(reachedEndOfAd){
            		// Passing the current time makes each later finish replace the pending check
            		// with this page's URL. visitedUrls is the same list object, so the check sees
            		// every URL recorded by the time it runs.
            		timer.startTimer(System.currentTimeMillis(), url, sourceUrl, visitedUrls);
            	}
            }
        });

        dialog.setCancelable(true);
        // JavaScript is enabled and the user agent comes from the SDK application object, both set
        // before the caller loads any content.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(DordezoSDK.getDordezoApplication().userAgent);
        dialog.show();
        // Any cancel, whether by the back key, the close button or a store redirect, is reported
        // to webViewInterface.onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            webViewInterface.onCancel();
          }
        });
        
        // The WebView sits directly under the 75-unit toolbar: 75+645 fills 720 units
        // horizontally, and 75+1205 fills 1280 vertically.
        if (useHorizontal)
        	placeView(backgroundLayout, webView, 1280+2*offsetX, 645, 0, 75, scale);
        else
        	placeView(backgroundLayout, webView, 720+2*offsetX, 1205, 0, 75, scale);
        
      //set back Icon
        ImageView backIcon = new ImageView(context);
        backIcon.setImageResource(R.drawable.webview_backbutton);
        backIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
        if (useHorizontal)
        	placeView(backgroundLayout, backIcon, 60, 60, 50, 8, scale);
        else
        	placeView(backgroundLayout, backIcon, 60, 60, 25, 8, scale);
        
      //set forward Icon
        ImageView forwardIcon = new ImageView(context);
        forwardIcon.setImageResource(R.drawable.webview_forwardbutton);
        forwardIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
        if (useHorizontal)
        	placeView(backgroundLayout, forwardIcon, 60, 60, 210, 8, scale);
        else
        	placeView(backgroundLayout, forwardIcon, 60, 60, 135, 8, scale);
        
      //set stop Icon
        ImageView stopIcon = new ImageView(context);
        stopIcon.setImageResource(R.drawable.webview_terminatebutton);
        stopIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.stopLoading();
			}
		});
        if (useHorizontal)
        	placeView(backgroundLayout, stopIcon, 60, 60, 370, 8, scale);
        else
        	placeView(backgroundLayout, stopIcon, 60, 60, 245, 8, scale);
        
      //set browser Icon
        ImageView browserIcon = new ImageView(context);
        browserIcon.setImageResource(R.drawable.webview_openbrowser);
        browserIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getUrl can be null before anything has loaded; then there is nothing to open.
				String url = webView.getUrl();
				if (url == null)
					return;
				// The dialog stays open while the page opens in an external app.
				Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse(url));
        		context.startActivity(intent);
			}
		});
        if (useHorizontal)
        	placeView(backgroundLayout, browserIcon, 60, 60, 690, 8, scale);
        else
        	placeView(backgroundLayout, browserIcon, 60, 60, 490, 8, scale);
        
      //set close Icon
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.webview_closebutton);
        closeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Loading about:blank replaces the shown page before the dialog is cancelled.
				webView.loadUrl("about:blank");
				dialog.cancel();
			}
		});
        if (useHorizontal)
        	placeView(backgroundLayout, closeIcon, 60, 60, 1212, 8, scale);
        else
        	placeView(backgroundLayout, closeIcon, 60, 60, 652, 8, scale);
        
        return webView;
	}

	private static void placeView(RelativeLayout layout, View view, int width, int height, int x, int y, double scale)
	{
		// Size and margins are both design units times scale, truncated to whole pixels. Only the
		// left and top margins are set, which places each view absolutely from the layout's
		// top-left corner.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(width*scale), (int)(height*scale));
		layoutParams.setMargins((int)(x*scale), (int)(y*scale), 0, 0);
		view.setLayoutParams(layoutParams);
		layout.addView(view);
	}
}
