/*
 * Holds per-ad settings and tracking URLs. It is Serializable so it can travel as an intent extra
 * to the player activity and be read back there. Zone, keyword, skip offset, bitrate and timeout
 * are delegated to an AdSettings object. The three URLs and the refresh interval live here.
 */
package ad.vast;

import java.io.Serializable;

public class AdProperties implements Serializable {

	private static final long serialVersionUID = 587026138421263412L;
	protected AdSettings settings;
	protected String clickThroughUrl, impressionUrl, clickTrackingUrl;
	protected int refreshSeconds = 0;

	/**
	 * Shares the same settings object rather than copying it, so setZoneId or setTimeout on the
	 * copy also changes the original. The URLs are not copied, so the copy's URL getters return
	 * the caller's fallback until they are set.
	 */
	public AdProperties(AdProperties copy) {
		this.settings = copy.settings;
		this.refreshSeconds = copy.refreshSeconds;
	}
	
	public AdProperties(String keyword) {
		settings = new AdSettings(keyword);
	}
	
	/**
	 * Returns the stored zone id, or currentValue when none is set.
	 */
	public String getZoneId(String currentValue) {
		return settings.getZoneId(currentValue);
	}
	
	public void setZoneId(String zoneId) {
		settings.setZoneId(zoneId);
	}
	
	public String getKeyword() {
		return settings.getKeyword();
	}
	
	/**
	 * Falls back to the argument when no URL was set, e.g. unset with "x" returns "x"; the two
	 * getters below work the same way.
	 */
	public String getClickThroughUrl(String currentValue) {
		return clickThroughUrl != null ? clickThroughUrl : currentValue;
	}
	
	public void setClickThroughUrl(String clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public String getImpressionUrl(String currentValue) {
		return impressionUrl != null ? impressionUrl : currentValue;
	}
	
	public void setImpressionUrl(String impressionUrl) {
		this.impressionUrl = impressionUrl;
	}

	public String getClickTrackingUrl(String currentValue) {
		return clickTrackingUrl != null ? clickTrackingUrl : currentValue;
	}

	public void setClickTrackingUrl(String clickTrackingUrl) {
		this.clickTrackingUrl = clickTrackingUrl;
	}
	
	public int getSkipOffset() {
		return settings.getSkipOffset();
	}

	public void setSkipOffset(int skipOffset) {
		settings.setSkipOffset(skipOffset);
	}

	public int getMaxBitrate() {
		return settings.getMaxBitrate();
	}

	public void setMaxBitrate(int maxBitrate) {
		settings.setMaxBitrate(maxBitrate);
	}

	public int getTimeout() {
		return settings.getTimeout();
	}

	public void setTimeout(int timeout) {
		this.settings.setTimeout(timeout);
	}

	public void setRefreshSeconds(int refreshSeconds) {
		this.refreshSeconds = refreshSeconds;
	}

	public int getRefreshSeconds() {
		return refreshSeconds;
	}

}
