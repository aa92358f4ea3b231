package ad.vast;

public interface AdLoadListener {
	
	public void onAdLoaded(AdUnit vastAd);
	public void onAdLoadFailed(Ad vastAd);
	
}
