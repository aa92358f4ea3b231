// Stand-in for the Crittercism crash reporter: keeps its app id and the handled exceptions it is given.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {

	public static String appId;
	public static final List<Throwable> handledExceptions = new ArrayList<>();

	public static void initialize(Context context, String appId) {
		Crittercism.appId = appId;
		Log.i("Crittercism", "initialize " + appId);
	}

	public static void logHandledException(Throwable exception) {
		Log.w("Crittercism", "handled exception", exception);
		handledExceptions.add(exception);
	}
}
