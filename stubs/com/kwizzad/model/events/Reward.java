// Stand-in for Kwizzad's reward: an amount of a currency, for a step of the ad.
package com.kwizzad.model.events;

public class Reward {

	public enum Type {
		CALL2ACTIONSTARTED,
		CALLBACK
	}

	public final int amount;
	public final String currency;
	public final Type type;

	public Reward(int amount, String currency, Type type) {
		this.amount = amount;
		this.currency = currency;
		this.type = type;
	}

	@Override
	public String toString() {
		return type + " " + amount + " " + currency;
	}
}
