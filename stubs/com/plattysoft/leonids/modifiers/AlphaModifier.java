// Stand-in for the Leonids particle library: fades particles from one alpha to another over a time span.
package com.plattysoft.leonids.modifiers;

public class AlphaModifier extends ParticleModifier {

	public AlphaModifier(int initialAlpha, int finalAlpha, long startMillis, long endMillis) {
		super(initialAlpha, finalAlpha, startMillis, endMillis);
	}
}
