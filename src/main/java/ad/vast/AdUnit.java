/*
 * Ad that is loaded first and then played; load reports to an AdLoadListener and play reports to
 * an AdEventListener.
 */
package ad.vast;

public abstract class AdUnit extends Ad {
	
	public AdUnit(int adId, AdProperties properties) {
		super(adId, properties);
	}

	abstract public void play(AdEventListener eventListener);
	abstract public void load(AdLoadListener listener);
	
}
