// Stand-in for the Leonids particle library: what a particle system's modifiers have in common.
package com.plattysoft.leonids.modifiers;

public abstract class ParticleModifier {

	public final float initialValue;
	public final float finalValue;
	public final long startMillis;
	public final long endMillis;

	protected ParticleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
		this.initialValue = initialValue;
		this.finalValue = finalValue;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}
}
