// Stand-in for Kwizzad's RxSubscriber: subscriptions to its observables, held per activity until unsubscribe.
package com.kwizzad.property;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class RxSubscriber {

	private static final Map<Activity, List<Runnable>> subscriptions = new HashMap<>();

	public static synchronized <T> void subscribe(Activity activity, Observable<T> source, Consumer<T> subscriber) {
		List<Runnable> ofActivity = subscriptions.get(activity);
		if (ofActivity == null) {
			ofActivity = new ArrayList<>();
			subscriptions.put(activity, ofActivity);
		}
		ofActivity.add(() -> source.unsubscribe(subscriber));
		source.subscribe(subscriber);
	}

	public static synchronized void unsubscribe(Activity activity) {
		List<Runnable> ofActivity = subscriptions.remove(activity);
		if (ofActivity != null) {
			for (Runnable unsubscribe : ofActivity) {
				unsubscribe.run();
			}
		}
	}
}
