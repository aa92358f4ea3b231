/*
 * Loads a VAST ad, caches its media file locally and launches the video player activity for it.
 * load requests the VAST URL. Each response is parsed into a map of lists of strings, and a
 * wrapper's next URL is followed with the same callback until a document yields a media file. That
 * file is downloaded as bytes into private storage, recorded in CacheUtil, and stored in
 * cachedFileName before the listener hears onAdLoaded. play only starts the player when that name
 * is set; otherwise it reports closed.
 */
package ad.vast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melmedex.atgsdk.ATGSDKPlayer;
import com.melmedex.atgsdk.internal.AdManager;
import com.melmedex.atgsdk.internal.utils.HttpCallback;
import com.melmedex.atgsdk.internal.utils.UrlLoader;
import com.melmedex.atgsdk.internal.utils.VastParser;

import ad.player.VideoAdContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class VastAd extends AdUnit {
	
	/**
	 * Parsed VAST values by key, such as "mediaFile" and "nextVastUrl"; the current map is handed
	 * back to the parser on each wrapper hop.
	 */
	private Map<String, List<String>> vastProperties = null;
	private AdLoadListener listener;
	private String vastUrl;
	/**
	 * Set only after the media bytes are written, so play can tell a loaded ad from an unloaded
	 * one.
	 */
	private String cachedFileName = null;
	
	/**
	 * Only these parsed keys are forwarded to the player, each as a string array extra.
	 */
	private String[] trackedKeys = { "clickThroughUrl", "impressionUrl",
			"start", "midpoint", "firstquartile", "thirdquartile", "complete",
			"clickTrackingUrl" };
    
    public VastAd(int adId, AdProperties properties, String vastUrl) {
    	super(adId, properties);
    	this.vastUrl = vastUrl;
    }
	
	@Override
	public void load(final AdLoadListener listener) {
		// Clears results from any earlier load, so parsing starts from an empty state.
		vastProperties = null;
		this.listener = listener;
		HttpCallback loadVastListener = new HttpCallback() {
			@Override
			public void onSuccess(int statusCode, String data) {
				// Any status other than 200 counts as a failure, even on the success path.
				if (statusCode != HttpURLConnection.HTTP_OK) {
					VastAd.this.listener.onAdLoadFailed(VastAd.this);
					return;
				}
				
				try {
					vastProperties = VastParser.parse(vastProperties, data, AdManager.getInstance().getContext());
				} catch (XmlPullParserException e) {
					VastAd.this.listener.onAdLoadFailed(VastAd.this);
					return;
				} catch (IOException e) {
					VastAd.this.listener.onAdLoadFailed(VastAd.this);
					return;
				}
				
				// a wrapper points to a further VAST document, which is loaded with this same callback
				if (vastProperties.containsKey("nextVastUrl")) {
					// The first wrapper URL is used and removed before the next request, so the
					// map handed to the parser next no longer carries it.
					String url = vastProperties.get("nextVastUrl").get(0);
					vastProperties.remove("nextVastUrl");
					UrlLoader.request(url, AdManager.getInstance().getContext(), this);
					return;
				}
				
				// Without at least one media file the load fails; otherwise only the first one is
				// downloaded.
				if (vastProperties.get("mediaFile") == null
					|| vastProperties.get("mediaFile").isEmpty()) {
					VastAd.this.listener.onAdLoadFailed(VastAd.this);
				} else {
					
					Uri videoUri = Uri.parse(vastProperties.get("mediaFile").get(0));
					if (videoUri != null) {
						loadMedia(videoUri);
					} else {
						VastAd.this.listener.onAdLoadFailed(VastAd.this);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String data) {
				VastAd.this.listener.onAdLoadFailed(VastAd.this);
			}
		};
		
		if (vastUrl != null) {
			UrlLoader.request(vastUrl, AdManager.getInstance().getContext(), loadVastListener);
		} else {
			VastAd.this.listener.onAdLoadFailed(VastAd.this);
		}
	}
	
	protected void loadMedia(Uri videoUri) {
		// The cache name comes from the URL's last path segment, e.g. ".../ad video.mp4" gives
		// "ad_video.mp4".
		final String fileName = CacheUtil.sanitizeFileName(videoUri.getLastPathSegment());
		final File file = new File(AdManager.getInstance().getContext().getFilesDir(), fileName);
		UrlLoader.request(vastProperties.get("mediaFile").get(0),
				AdManager.getInstance().getContext(), new HttpCallback() {

			@Override
			public void onBytesResponse(int statusCode, byte[] data) {

				// On 200, the bytes are written to a private file and recorded before onAdLoaded,
				// so play can find the file. If the write fails, failure is reported and the file
				// is deleted.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					try {
						Context c = AdManager.getInstance().getContext();
						// Some filenames have whitespaces, making it hard to manipulate
						String properFileName = CacheUtil.sanitizeFileName(fileName);
						FileOutputStream fOut = c.openFileOutput(properFileName, Context.MODE_PRIVATE);
						try {
							fOut.write(data);
						} finally {
							fOut.close();
						}
						cachedFileName = properFileName;
						CacheUtil.recordCachedFile(c, cachedFileName);
						VastAd.this.listener.onAdLoaded(VastAd.this);
						
						return;
					} catch (FileNotFoundException e) {
						VastAd.this.listener.onAdLoadFailed(VastAd.this);
					} catch (IOException e) {
						VastAd.this.listener.onAdLoadFailed(VastAd.this);
					}
					file.delete();
				} else {
					file.delete();
					VastAd.this.listener.onAdLoadFailed(VastAd.this);
				}
			}

			// the media file is received as raw bytes
			@Override
			public boolean isBinary() {
				return true;
			}

			@Override
			public void onFailure(int statusCode, String data) {
				VastAd.this.listener.onAdLoadFailed(VastAd.this);
			}
		});
	}

	@Override
	public void play(AdEventListener eventListener) {
		// With no cached file, the listener is told the ad closed instead of opening the player.
		if (cachedFileName != null) {
			Context c = AdManager.getInstance().getContext();
			Intent intent = new Intent(c, ATGSDKPlayer.class);
			String videoPath = Uri.fromFile(new File(c.getFilesDir(), cachedFileName)).toString();
			intent.putExtra("videoadpath", videoPath);
			// Required when starting an activity from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (vastProperties != null) {
				for (String key : vastProperties.keySet()) {
					if (Arrays.asList(trackedKeys).contains(key)) {
						if (!vastProperties.get(key).isEmpty()) {
							intent.putExtra(key, vastProperties.get(key).toArray(new String[vastProperties.get(key).size()]));
						}
					}
				}
			}
			intent.putExtra("adProperties", properties);
			intent.putExtra("adId", adId);
			intent.putExtra("contentClass", VideoAdContent.class.getName());
			// The listener is registered before the activity starts, so the player's notifications
			// for this id can reach it.
			AdRegistry.register(adId, eventListener);
			c.startActivity(intent);
		} else {
			eventListener.onAdClosed(adId, properties);
		}
	}
	
}
