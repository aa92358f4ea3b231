/*
 * A web page ad. load only checks that a URL is present, and play launches the player activity
 * with PlayerScreen as its content. The URL, duration, autoclose flag, size, id and properties are
 * passed as intent extras.
 */
package ad.vast;

import android.content.Context;
import android.content.Intent;

import com.melmedex.atgsdk.ATGSDKPlayer;
import com.melmedex.atgsdk.internal.AdManager;

import ad.player.PlayerScreen;

public class WebAd extends AdUnit {

	/**
	 * In seconds; PlayerScreen multiplies it by 1000 to get its millisecond countdown, so the
	 * default shows for 10 seconds.
	 */
	private int duration = 10;
	private boolean autoclose = false;
	private int width = 0;
	private int height = 0;

	private String url;

	public WebAd(int adId, AdProperties properties, String url) {
		super(adId, properties);
		this.url = url;
	}

	@Override
	public void play(AdEventListener eventListener) {

		if (url != null) {
			Context c = AdManager.getInstance().getContext();
			Intent intent = new Intent(c, ATGSDKPlayer.class);
			intent.putExtra("contentClass", PlayerScreen.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("adProperties", properties);
			intent.putExtra("adId", adId);
			intent.putExtra("baseUrl", url);
			intent.putExtra("duration", duration);
			intent.putExtra("autoclose", autoclose);
			intent.putExtra("width", width);
			intent.putExtra("height", height);
			// Registering first lets notifyReady reach this listener; onAdShown is then called
			// directly once the activity has been requested.
			AdRegistry.register(adId, eventListener);
			AdRegistry.notifyReady(adId, properties);
			c.startActivity(intent);
			eventListener.onAdShown(adId, properties);
		} else {
			eventListener.onAdClosed(adId, properties);
		}
	};

	@Override
	public void load(AdLoadListener listener) {
		// A blank or whitespace-only URL fails the load, but play checks only for null.
		if (url == null || url.trim().equalsIgnoreCase("")) {
			listener.onAdLoadFailed(this);
		} else {
			listener.onAdLoaded(this);
		}
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setAutoclose(boolean autoclose) {
		this.autoclose = autoclose;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
