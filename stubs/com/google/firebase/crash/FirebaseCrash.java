// Stand-in for Firebase crash reporting: logs and keeps each report and log line.
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrash {

	public static final List<Throwable> reports = new ArrayList<>();
	public static final List<String> logs = new ArrayList<>();

	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "report", throwable);
		// Kept only, never uploaded.
		reports.add(throwable);
	}

	public static void log(String message) {
		Log.i("FirebaseCrash", message);
		logs.add(message);
	}
}
