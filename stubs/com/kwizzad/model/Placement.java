// Stand-in for Kwizzad's placement: its observed state and the rewards of its received ad.
package com.kwizzad.model;

import com.kwizzad.model.events.Reward;
import com.kwizzad.property.Observable;

import java.util.ArrayList;
import java.util.List;

public class Placement {

	public final Observable<PlacementState> state = new Observable<>();
	public final List<Reward> rewards = new ArrayList<>();

	public Iterable<Reward> getRewards() {
		return rewards;
	}
}
