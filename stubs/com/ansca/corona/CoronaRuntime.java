// Stand-in for Corona's runtime: holds the Lua state, with the global table Runtime whose fields are the Lua listeners of runtime events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {

	private final LuaState luaState;

	CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
		luaState.newTable();
		luaState.setGlobal("Runtime");
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
