// Stand-in for Kwizzad's open transaction: a reward the service granted and the app has not completed yet.
package com.kwizzad.model;

import com.kwizzad.model.events.Reward;

public class OpenTransaction {

	public final Reward reward;

	public OpenTransaction(Reward reward) {
		this.reward = reward;
	}

	@Override
	public String toString() {
		return "OpenTransaction " + reward;
	}
}
