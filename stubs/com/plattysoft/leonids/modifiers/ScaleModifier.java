// Stand-in for the Leonids particle library: scales particles from one size to another over a time span.
package com.plattysoft.leonids.modifiers;

public class ScaleModifier extends ParticleModifier {

	public ScaleModifier(float initialScale, float finalScale, long startMillis, long endMillis) {
		super(initialScale, finalScale, startMillis, endMillis);
	}
}
