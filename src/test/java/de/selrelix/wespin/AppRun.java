package de.selrelix.wespin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.dordezo.androidsdk.DordezoTestSupport;
import com.melmedex.atgsdk.internal.AdManager;
import com.naef.jnlua.LuaState;

import atgserver.AtgServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app run as on a device against the stand-in servers, and Lua's side of the runtime. */
public class AppRun {

	/**
	 * Started once and kept for every launch; only the Dordezo server is renewed per launch.
	 */
	public static AtgServer atg;
	/** The Dordezo SDK, fresh for each launch, and its stand-in server. */
	public static DordezoTestSupport dordezo;

	/** Starts the app's launcher activity with the intent (null: from the launcher), with the ad SDKs fresh. */
	public static ActivityController<CoronaActivity> launch(Intent intent) throws Exception {
		if (atg == null) {
			atg = new AtgServer().start();
			System.setProperty("atg.config.url", atg.configUrl());
		}
		// A new AdManager goes into its static instance field, so no ATG SDK state carries over
		// from an earlier launch.
		ReflectionHelpers.setStaticField(AdManager.class, "instance", ReflectionHelpers.callConstructor(AdManager.class));
		// Stops the previous launch's server before the next one starts.
		stop();
		dordezo = new DordezoTestSupport("BlockGame");
		if (intent == null) {
			// This is what the launcher would send for the app's package.
			intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.selrelix.wespin");
		}
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		// Runs the work that startup posted.
		idle();
		return controller;
	}

	/** Ends a launch: the Dordezo SDK's work reports within the test, and its server stops. */
	public static void stop() {
		if (dordezo != null) {
			dordezo.stop();
			dordezo = null;
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs posted work and lets the main looper's clock run on, until the condition holds; for up to 10 s. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 passes of 50 ms: 10 s on the looper clock and about as long in real time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// Returns the final check rather than failing, so the caller asserts.
		return condition.getAsBoolean();
	}

	public static LuaState luaState(CoronaActivity activity) {
		// An array, so the lambda can store the result.
		LuaState[] L = new LuaState[1];
		activity.getRuntimeTaskDispatcher().send(runtime -> L[0] = runtime.getLuaState());
		// The task is posted and this idle runs it; L[0] is read only after that.
		idle();
		return L[0];
	}

	/** Lua's Runtime:addEventListener(name, ...): the events of that name, as they arrive. */
	@SuppressWarnings("unchecked")
	public static List<Map<Object, Object>> listen(LuaState L, String name) {
		List<Map<Object, Object>> events = new ArrayList<>();
		L.getGlobal("Runtime");
		// The event table comes as argument 1 and is kept raw as a Map. The function returns no
		// results.
		L.pushJavaFunction(l -> {
			events.add((Map<Object, Object>) l.toJavaObjectRaw(1));
			return 0;
		});
		// Stores the function as the field name of the Runtime table, then pops Runtime so the
		// stack is as it was before.
		L.setField(-2, name);
		L.pop(1);
		return events;
	}

	/** Lua's module.function(args...): its results; arguments are strings, numbers, booleans or functions. */
	public static List<Object> call(LuaState L, String module, String function, Object... args) {
		// With MULTRET, everything above this top after the call is a result.
		int top = L.getTop();
		L.getGlobal(module);
		L.getField(-1, function);
		// Drops the module table, leaving the function to call.
		L.remove(-2);
		for (Object arg : args) {
			// Strings, numbers (as doubles), booleans and Java functions pass through. Anything
			// else, null included, goes as nil.
			if (arg instanceof String) L.pushString((String) arg);
			else if (arg instanceof Number) L.pushNumber(((Number) arg).doubleValue());
			else if (arg instanceof Boolean) L.pushBoolean((Boolean) arg);
			else if (arg instanceof com.naef.jnlua.JavaFunction) L.pushJavaFunction((com.naef.jnlua.JavaFunction) arg);
			else L.pushNil();
		}
		L.call(args.length, LuaState.MULTRET);
		List<Object> results = new ArrayList<>();
		while (L.getTop() > top) {
			// Popping from the top and inserting at 0 keeps Lua's order, so the first result ends
			// up at index 0.
			results.add(0, L.toJavaObjectRaw(-1));
			L.pop(1);
		}
		return results;
	}

	public static List<Object> list(Object... values) {
		return Arrays.asList(values);
	}
}
