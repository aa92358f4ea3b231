/*
 * Serializable bundle of ad request settings, reached through AdProperties. Zone id is nullable
 * with a caller-supplied fallback; the other values are plain fields with defaults set in the
 * constructor.
 */
package ad.vast;

import java.io.Serializable;

public class AdSettings implements Serializable {

	private static final long serialVersionUID = -7210806705850386642L;
	protected String zoneId, keyword;
	protected int maxBitrate, skipOffset;
	protected int timeout;

	/**
	 * Defaults: no zone id, maxBitrate -1, skipOffset 0, timeout 1000. The keyword is cleared
	 * first and then overwritten with the argument.
	 */
	public AdSettings(String keyword) {
		zoneId = null;
		this.keyword = null;
		maxBitrate = -1;
		skipOffset = 0;
		timeout = 1000;
		this.keyword = keyword;
	}
	
	/**
	 * Returns the zone id, or currentValue when none is set.
	 */
	public String getZoneId(String currentValue) {
		return zoneId != null ? zoneId : currentValue;
	}
	
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public int getMaxBitrate() {
		return maxBitrate;
	}

	public void setMaxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	public int getSkipOffset() {
		return skipOffset;
	}

	public void setSkipOffset(int skipOffset) {
		this.skipOffset = skipOffset;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
