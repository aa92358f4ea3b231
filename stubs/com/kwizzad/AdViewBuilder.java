// Stand-in for Kwizzad's ad view builder: the placement and custom parameters of the ad dialog it builds.
package com.kwizzad;

import android.app.DialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdViewBuilder {

	String placementId;
	final Map<String, String> customParameters = new LinkedHashMap<>();

	public AdViewBuilder setPlacementId(String placementId) {
		this.placementId = placementId;
		return this;
	}

	public AdViewBuilder setCustomParameter(String key, String value) {
		customParameters.put(key, value);
		return this;
	}

	public DialogFragment dialogFragment() {
		return AdDialogFragment.of(this);
	}
}
