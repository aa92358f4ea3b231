// Stand-in for the Leonids particle library: keeps each system's settings, emits and one-shots; draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystem {

	/** Every particle system made in this process, oldest first. */
	public static final List<ParticleSystem> created = new ArrayList<>();

	public final Activity activity;
	public final int maxParticles;
	public final int drawableId;
	public final Drawable drawable;
	public final long timeToLive;
	public float speedMin, speedMax, rotationSpeed, acceleration;
	public int minAngle, maxAngle, accelerationAngle;
	public final List<ParticleModifier> modifiers = new ArrayList<>();
	/** One entry per emit or one-shot: "emit x y particlesPerSecond emittingTime", "emit view gravity particlesPerSecond emittingTime", "oneShot view numParticles". */
	public final List<String> calls = new ArrayList<>();

	public ParticleSystem(Activity activity, int maxParticles, int drawableId, long timeToLive) {
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawableId = drawableId;
		// the sprite must be a drawable of the app
		this.drawable = activity.getResources().getDrawable(drawableId, activity.getTheme());
		this.timeToLive = timeToLive;
		created.add(this);
	}

	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
		this.speedMin = speedMin;
		this.speedMax = speedMax;
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
		return this;
	}

	public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
		this.speedMin = speedMin;
		this.speedMax = speedMax;
		return this;
	}

	public ParticleSystem setRotationSpeed(float rotationSpeed) {
		this.rotationSpeed = rotationSpeed;
		return this;
	}

	public ParticleSystem setAcceleration(float acceleration, int angle) {
		this.acceleration = acceleration;
		this.accelerationAngle = angle;
		return this;
	}

	public ParticleSystem addModifier(ParticleModifier modifier) {
		modifiers.add(modifier);
		return this;
	}

	/**
	 * Only records the call, unlike Leonids, which starts drawing particles over the activity.
	 */
	public void emit(int emitterX, int emitterY, int particlesPerSecond, int emittingTime) {
		calls.add("emit " + emitterX + " " + emitterY + " " + particlesPerSecond + " " + emittingTime);
	}

	public void emit(View emitter, int particlesPerSecond, int emittingTime) {
		calls.add("emit view " + particlesPerSecond + " " + emittingTime);
	}

	public void oneShot(View emitter, int numParticles) {
		calls.add("oneShot view " + numParticles);
	}
}
