package ad.vast;

public interface AdEventListener {
	
	public void onAdReady(int adId, AdProperties props);
	public void onAdError(int adId, AdProperties props, String code);
	public void onAdFailed(int adId, AdProperties props);
	public void onAdClicked(int adId, AdProperties props);
	public void onAdShown(int adId, AdProperties props);
	public void onAdClosed(int adId, AdProperties props);
	
}
