// Stand-in for JNLua's LuaState: a Lua stack over the pure-Java Lua of LuaJ (org.luaj), with the members that the plug-in and the runtime stand-in call.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
	/** Lua's global table, with LuaJ's standard libraries. */
	public final Globals globals = JsePlatform.standardGlobals();

	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	// Where the frame of the Java function being called starts: index 1 is stack.get(base).
	private int base = 0;

	/**
	 * Wraps a Java function as a Lua function: each call gets its arguments as a new frame, and
	 * the top values that the function says it pushed are its results.
	 */
	public LuaValue function(final JavaFunction javaFunction) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					int n = javaFunction.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		};
	}

	/** The value at a stack index, or LuaValue.NONE outside the current frame. */
	public LuaValue value(int index) {
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
	}

	public void push(LuaValue value) {
		stack.add(value);
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}

	/** Makes a table of the functions under their names, records it as package.loaded[moduleName] and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		// Only package.loaded gets the table here; JNLua's register on Lua 5.1 goes through
		// luaL_register, which also makes it a global named moduleName.
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public LuaType type(int index) {
		int type = value(index).type();
		return type < 0 ? null : LuaType.values()[type];
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public boolean isNumber(int index) {
		return value(index).isnumber();
	}

	public boolean isBoolean(int index) {
		return value(index).isboolean();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	/** Like lua_tostring: a string or a number as a string, else null. */
	public String toString(int index) {
		return isString(index) ? value(index).tojstring() : null;
	}

	public double toNumber(int index) {
		LuaValue number = value(index).tonumber();
		return number.isnil() ? 0 : number.todouble();
	}

	public int toInteger(int index) {
		return (int) toNumber(index);
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	/** Pushes t[key] of the table t at index. */
	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Sets t[key] of the table t at index to the value on top, and pops it. */
	public void setField(int index, String key) {
		value(index).set(key, value(-1));
		pop(1);
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		value(index).rawset(key, value(-1));
		pop(1);
	}
}
