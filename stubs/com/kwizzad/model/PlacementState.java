// Stand-in for Kwizzad's placement state: where a placement's ad stands.
package com.kwizzad.model;

public class PlacementState {

	public enum AdState {
		AD_READY,
		RECEIVED_AD,
		NOFILL,
		DISMISSED
	}

	public final AdState adState;

	public PlacementState(AdState adState) {
		this.adState = adState;
	}
}
