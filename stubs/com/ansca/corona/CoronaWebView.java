// Stand-in for Corona's web view (Lua's native.newWebView): a plain WebView.
package com.ansca.corona;

import android.content.Context;
import android.webkit.WebView;

public class CoronaWebView extends WebView {
	public CoronaWebView(Context context) {
		super(context);
	}
}
