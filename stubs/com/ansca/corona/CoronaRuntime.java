// Stand-in for the Corona runtime's CoronaRuntime: holds the app's Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState fLuaState;

	CoronaRuntime(LuaState luaState) {
		fLuaState = luaState;
	}

	public LuaState getLuaState() {
		return fLuaState;
	}
}
