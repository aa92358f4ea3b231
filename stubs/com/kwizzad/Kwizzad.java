// Stand-in for the Kwizzad ad client: keeps what it is given; a run answers for the service with adReceived and grantReward, and the ad dialog's dismissal ends the ad.
package com.kwizzad;

import android.app.Activity;
import android.util.Log;

import com.kwizzad.model.OpenTransaction;
import com.kwizzad.model.Placement;
import com.kwizzad.model.PlacementState;
import com.kwizzad.model.UserData;
import com.kwizzad.model.events.Reward;
import com.kwizzad.property.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Kwizzad {

	private static final String TAG = "Kwizzad";

	public static Configuration configuration;
	private static Map<String, Placement> placements = new HashMap<>();
	private static Observable<Collection<OpenTransaction>> pendingTransactions = new Observable<>();
	private static Set<OpenTransaction> open = new LinkedHashSet<>();
	private static UserData userData = new UserData();
	/** Placement ids of requestAd, prepare and close calls, in order. */
	public static List<String> requested = new ArrayList<>();
	public static List<String> prepared = new ArrayList<>();
	public static List<String> closed = new ArrayList<>();
	public static List<OpenTransaction> completed = new ArrayList<>();
	public static Activity resumedWith;

	/** Starts the client afresh. */
	public static synchronized void init(Configuration config) {
		configuration = config;
		placements = new HashMap<>();
		pendingTransactions = new Observable<>();
		open = new LinkedHashSet<>();
		userData = new UserData();
		requested = new ArrayList<>();
		prepared = new ArrayList<>();
		closed = new ArrayList<>();
		completed = new ArrayList<>();
		resumedWith = null;
		Log.i(TAG, "init apiKey=" + config.apiKey + " debug=" + config.debug);
	}

	public static boolean isInitialized() {
		return configuration != null;
	}

	public static synchronized Placement getPlacement(String placementId) {
		Placement placement = placements.get(placementId);
		if (placement == null) {
			placement = new Placement();
			placements.put(placementId, placement);
		}
		return placement;
	}

	public static Observable<PlacementState> placementState(String placementId) {
		return getPlacement(placementId).state;
	}

	public static UserData getUserData() {
		return userData;
	}

	/**
	 * Only the id is recorded here: nothing is fetched, and the placement's state stays as it is
	 * until adReceived is called, unlike the real client, which asks the service for an ad.
	 */
	public static void requestAd(String placementId) {
		Log.i(TAG, "requestAd " + placementId);
		requested.add(placementId);
	}

	/** The service's answer to a request: an ad with these rewards. */
	public static void adReceived(String placementId, Reward... rewards) {
		Placement placement = getPlacement(placementId);
		placement.rewards.clear();
		placement.rewards.addAll(Arrays.asList(rewards));
		placement.state.set(new PlacementState(PlacementState.AdState.RECEIVED_AD));
	}

	/** A received ad becomes ready to show. */
	public static void prepare(String placementId, Activity activity) {
		Log.i(TAG, "prepare " + placementId);
		prepared.add(placementId);
		Placement placement = getPlacement(placementId);
		PlacementState state = placement.state.get();
		if (state != null && state.adState == PlacementState.AdState.RECEIVED_AD) {
			placement.state.set(new PlacementState(PlacementState.AdState.AD_READY));
		}
	}

	static void dismissed(String placementId) {
		getPlacement(placementId).state.set(new PlacementState(PlacementState.AdState.DISMISSED));
	}

	public static AdViewBuilder createAdViewBuilder() {
		return new AdViewBuilder();
	}

	/** The service grants a reward: it waits as an open transaction until the app completes it. */
	public static synchronized void grantReward(Reward reward) {
		open.add(new OpenTransaction(reward));
		pendingTransactions.set(new ArrayList<>(open));
	}

	public static Observable<Collection<OpenTransaction>> pendingTransactions() {
		return pendingTransactions;
	}

	public static synchronized void completeTransaction(OpenTransaction transaction) {
		Log.i(TAG, "completeTransaction " + transaction);
		open.remove(transaction);
		completed.add(transaction);
	}

	public static void resume(Activity activity) {
		resumedWith = activity;
	}

	public static void close(String placementId) {
		closed.add(placementId);
	}
}
