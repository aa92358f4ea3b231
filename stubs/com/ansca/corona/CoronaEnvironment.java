// Stand-in for Corona's environment: the runtime listeners, the Corona activity and the application context of this process.
package com.ansca.corona;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {

	private static Application application;
	private static CoronaActivity coronaActivity;
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

	private CoronaEnvironment() {
	}

	/** A new application means a new process: what the last one kept is dropped. */
	private static Application process() {
		Application current = ActivityThread.currentApplication();
		if (current != application) {
			application = current;
			coronaActivity = null;
			listeners.clear();
		}
		return application;
	}

	public static synchronized void addRuntimeListener(CoronaRuntimeListener listener) {
		process();
		listeners.add(listener);
	}

	static synchronized List<CoronaRuntimeListener> getRuntimeListeners() {
		process();
		return new ArrayList<>(listeners);
	}

	public static synchronized CoronaActivity getCoronaActivity() {
		process();
		return coronaActivity;
	}

	static synchronized void setCoronaActivity(CoronaActivity activity) {
		process();
		coronaActivity = activity;
	}

	public static synchronized Context getApplicationContext() {
		return process();
	}
}
