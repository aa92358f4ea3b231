/*
 * Pairs an ad id with its properties; subclasses read both fields directly.
 */
package ad.vast;

public class Ad {

	protected int adId;
	protected AdProperties properties;
	
	public Ad(int adId, AdProperties properties) {
		this.adId = adId;
		this.properties = properties;
	}
	
	public int getAdId() {
		return adId;
	}

	public AdProperties getProperties() {
		return properties;
	}
}
