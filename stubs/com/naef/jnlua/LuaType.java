// Stand-in for JNLua's LuaType: Lua's value types, in the order of Lua's own type numbers.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
