// Stand-in for JNLua's JavaFunction: a Java function that Lua calls with the state; it returns how many results it pushed.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
