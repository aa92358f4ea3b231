/*
 * An ad unit that never yields a playable ad. load pings an empty-impression URL when one can be
 * built, then always reports failure. play reports closed immediately.
 */
package ad.vast;

import com.melmedex.atgsdk.internal.AdManager;
import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.UrlBuilder;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

public class ImpressionAd extends AdUnit {
	
	public ImpressionAd(int adId, AdProperties properties) {
		super(adId, properties);
	}

	@Override
	public void load(AdLoadListener listener) {
		int adType = DeviceParams.getAdType(AdManager.getInstance().getContext());
		String url = UrlBuilder.buildEmptyUrl(adType, this, getProperties());
		if (url != null) {
			UrlLoader.ping(url, AdManager.getInstance().getContext());
		} else {
			DebugLog.warn("url for empty impression is null");
		}
		// Failure is reported whether or not the ping was sent.
		listener.onAdLoadFailed(this);
	}

	@Override
	public void play(AdEventListener eventListener) {
		eventListener.onAdClosed(adId, properties);
	}

}
