// Stand-in for Corona's CoronaLua helpers: listener refs, event tables, and runtime events handed to the Lua listeners in the global table Runtime.
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public final class CoronaLua {

	public static final int REFNIL = -1;

	/** The values kept by newRef, under their refs. */
	public static final Map<Integer, Object> refs = new HashMap<>();
	private static int nextRef = 1;

	private CoronaLua() {
	}

	/** A function, or a table with a function under the event name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		Object v = L.toJavaObjectRaw(index);
		return v instanceof JavaFunction || (v instanceof Map && ((Map<?, ?>) v).get(eventName) instanceof JavaFunction);
	}

	/**
	 * Keeps the value in the Java map refs, where Corona's own newRef stores it in the Lua
	 * registry.
	 */
	public static synchronized int newRef(LuaState L, int index) {
		refs.put(nextRef, L.toJavaObjectRaw(index));
		return nextRef++;
	}

	public static synchronized void deleteRef(LuaState L, int ref) {
		refs.remove(ref);
	}

	/** Pushes an event table with the given name. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** Pops the event table on top and calls Runtime[event.name], if that is a function, with it; leaves nresults results. */
	public static void dispatchRuntimeEvent(LuaState L, int nresults) {
		L.getField(-1, "name");
		String name = L.toString(-1);
		L.pop(1);
		Log.i("Corona", "runtime event " + L.toJavaObjectRaw(-1));
		L.getGlobal("Runtime");
		L.getField(-1, name);
		L.remove(-2);
		if (L.toJavaObjectRaw(-1) instanceof JavaFunction) {
			L.pushValue(-2);
			L.call(1, nresults);
			L.remove(-nresults - 1);
		} else {
			L.pop(2);
			for (int i = 0; i < nresults; i++) {
				L.pushNil();
			}
		}
	}
}
