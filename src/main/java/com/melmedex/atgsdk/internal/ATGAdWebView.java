package com.melmedex.atgsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmedex.atgsdk.internal.utils.DebugLog;

import java.util.ArrayList;

/**
 * Extension to WebView that shows the ad markup inside the banner and supports
 * "Open in new window" ads by loading the popup in a removable popup view.
 * Once the page has loaded, http and https links are opened in an external
 * browser.
 */
public class ATGAdWebView extends WebView {
	protected boolean pageLoaded;
	protected BannerAdController controller = null;
	protected ArrayList<WebView> popupViews = null;

	public ATGAdWebView(Context context) {
		super(context);
		popupViews = new ArrayList<WebView>();
	}

	/**
	 * WebViewClient implementation to deal with page loading and tracking
	 * complete
	 *
	 * @return WebViewClient implementation
	 */
	private WebViewClient createClient() {
		return new WebViewClient() {
			/**
			 * Called by the callback when the page has loaded.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				// This fires only once per load, even though onPageFinished can run several times
				// (for frames, redirects or popups). The flag is cleared by setupWebView and
				// release(false).
				if (!pageLoaded) {
					controller.onPageLoaded();
					pageLoaded = true;
				}
			}

			/**
			 * Called by the callback when a URL is about to load. Once the page
			 * has loaded, it takes control and opens http and https URLs in an
			 * external browser.
			 *
			 * @param view
			 *            WebView instance
			 * @param url
			 *            String url
			 * @return boolean True to cancel native handling
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DebugLog.log("shouldOverrideUrlLoading=" + url);

				// Until the first page finishes, the markup's own navigation loads normally, so
				// redirects during the initial load stay inside the WebView.
				if (!pageLoaded) {
					return super.shouldOverrideUrlLoading(view, url);
				}

				// Only http and https links leave for the external browser. Every other scheme is
				// swallowed, because the method returns true in all cases once the page has
				// loaded.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					controller.openClickUrl();

					Context context = AdManager.getInstance().getContext();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(intent);

					// Popup windows are torn down once the click has gone to the browser, so the
					// banner shows only its own ad again.
					for (WebView popup : popupViews) {
						controller.getBanner().removeView(popup);
					}
					popupViews.clear();
				}

				return true; // Prohibit loading of URLs in ATG WebView
			}
		};
	}

	/**
	 * Adds this instance of WebView to the layout of the specified
	 * BannerAdController instance, and takes over control of it.
	 * 
	 * @param controller
	 *            BannerAdController instance
	 */
	public void setupWebView(BannerAdController controller) {
		pageLoaded = false;
		this.controller = controller;
		this.controller.getBanner().addView(this);

		setWebViewClient(createClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Each popup gets the same client logic as the banner, so links in a popup also
				// open externally. The popup is kept in popupViews so a click can later remove it.
				WebView newView = new WebView(getContext());
				popupViews.add(newView);

				newView.setWebViewClient(createClient());
				newView.setWebChromeClient(this);
				ATGAdWebView.this.controller.getBanner().addView(newView);

				// The new view must be handed back through the transport and the message sent, or
				// the window-open request is never completed.
				WebViewTransport transport = (WebViewTransport) resultMsg.obj;
				transport.setWebView(newView);
				resultMsg.sendToTarget();

				return true;
			}
		});

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		WebSettings settings = getSettings();
		// Without multiple-window support, onCreateWindow is never called, and "open in new
		// window" ads would not get a popup.
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(true);
	}

	/**
	 * Release this instance of WebView from the bound banner, or reset it for
	 * reuse.
	 */
	public void release(boolean remove) {
		if (remove) {
			controller.getBanner().removeView(this);
		} else {
			// This resets the view for the next ad. pageLoaded is cleared so the next
			// onPageFinished reports the new ad as loaded.
			loadUrl("about:_blank");
			clearHistory();
			pageLoaded = false;
		}
	}
}
