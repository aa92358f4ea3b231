// Stand-in for Corona's activity, the app's launcher: does the engine's part only — makes the runtime, tells the runtime listeners of its life and requires the app's plug-ins; it runs no Lua.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaActivity extends Activity {

	private static final String TAG = "Corona";
	/** The plug-ins that the app's Lua code requires. */
	private static final String[] PLUGINS = {"plugin.library", "plugin.smm"};

	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher dispatcher;
	private FrameLayout overlayView;
	private boolean suspended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		// native display objects such as web views go into this layout
		overlayView.addView(new AbsoluteLayout(this));
		setContentView(overlayView);

		runtime = new CoronaRuntime(new LuaState());
		dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		CoronaEnvironment.setCoronaActivity(this);

		Log.i(TAG, "runtime loaded");
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onLoaded(runtime);
		}
		for (String plugin : PLUGINS) {
			require(plugin);
		}
		Log.i(TAG, "runtime started");
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onStarted(runtime);
		}
	}

	/** As Lua's require "name" does for a Java plug-in: calls name.LuaLoader with the name; its result stays in the global name. */
	private void require(String name) {
		try {
			JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
			LuaState L = runtime.getLuaState();
			L.pushJavaFunction(loader);
			L.pushString(name);
			L.call(1, 1);
			L.pop(1);
			Log.i(TAG, "require \"" + name + "\"");
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "module '" + name + "' not found", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		Log.i(TAG, "runtime suspended");
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the first resume belongs to the start
		if (suspended) {
			suspended = false;
			Log.i(TAG, "runtime resumed");
			for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
				listener.onResumed(runtime);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "runtime exiting");
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
			listener.onExiting(runtime);
		}
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	public ViewGroup getOverlayView() {
		return overlayView;
	}

	public int getContentWidthInPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
}
