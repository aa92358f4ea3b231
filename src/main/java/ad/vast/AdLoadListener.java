/*
 * Receives the outcome of a load: the unit when it loaded, the ad when it failed.
 */
package ad.vast;

public interface AdLoadListener {
	
	public void onAdLoaded(AdUnit ad);
	public void onAdLoadFailed(Ad ad);
	
}
