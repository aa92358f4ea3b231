/*
 * Callbacks for an ad's display lifecycle, each given the ad id and properties; AdRegistry routes
 * notifications to the listener registered under that id.
 */
package ad.vast;

public interface AdEventListener {
	
	public void onAdReady(int adId, AdProperties props);
	public void onVastEvent(int adId, AdProperties props, String event);
	public void onAdHidden(int adId, AdProperties props);
	public void onAdClicked(int adId, AdProperties props);
	public void onAdShown(int adId, AdProperties props);
	public void onAdClosed(int adId, AdProperties props);
	
}
