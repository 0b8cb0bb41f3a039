// Stand-in for JNLua's JavaFunction: a Java function that Lua calls with its arguments on the LuaState.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads the arguments from index 1 up, pushes the results and returns how many it pushed. */
	int invoke(LuaState luaState);
}
