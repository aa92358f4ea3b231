/*
 * Shows a banner as a frame view whose ad work is handed to a BannerAdController, which each
 * constructor binds to this view. Measuring has the controller record the height before the normal
 * measure pass, and window visibility changes reach the controller before the superclass handles
 * them.
 */
package com.melmedex.atgsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melmedex.atgsdk.internal.BannerAdController;

public class ATGSDKBannerView extends FrameLayout {

	private BannerAdController controller;
	
	public ATGSDKBannerView(Context context) {
		super(context, null);
		controller = new BannerAdController(this);
	}
	
    public ATGSDKBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new BannerAdController(this);
    }

    public ATGSDKBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        controller = new BannerAdController(this);
    }
	
    private BannerAdController getImplementation() {
    	return controller;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		controller.captureHeight();		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		controller.onVisibilityChanged(visibility);
		super.onWindowVisibilityChanged(visibility);		
	}
}
