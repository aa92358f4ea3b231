// Stand-in for the Supersonic mediation agent: keeps the lifecycle calls it gets.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Supersonic {

	/** "onPause", "onResume" in the order called. */
	public final List<String> lifecycle = new ArrayList<>();

	public void onPause(Activity activity) {
		lifecycle.add("onPause");
	}

	public void onResume(Activity activity) {
		lifecycle.add("onResume");
	}
}
