// Stand-in for the Corona runtime's CoronaLua: events, listener references and their dispatch.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;

import java.util.HashMap;
import java.util.Map;

public final class CoronaLua {
	private static final Map<Integer, LuaValue> sRefs = new HashMap<Integer, LuaValue>();
	private static int sLastRef = 0;

	private CoronaLua() {
	}

	/** Pushes a new event table whose name field is eventName. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** True for a function, or for a table with a function under eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		LuaValue value = L.value(index);
		return value.isfunction() || (value.istable() && value.get(eventName).isfunction());
	}

	/** Keeps the value at index under a new reference above 0. */
	public static int newRef(LuaState L, int index) {
		sRefs.put(++sLastRef, L.value(index));
		return sLastRef;
	}

	public static void deleteRef(LuaState L, int ref) {
		sRefs.remove(ref);
	}

	/**
	 * Pops the event on top and calls the listener of ref with it: a function as listener(event),
	 * a table as listener[event.name](listener, event). An unknown ref, such as 0, calls nothing.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) throws Exception {
		// nresults is ignored and no result stays on the stack, unlike Corona, which leaves that
		// many listener results there.
		LuaValue event = L.value(-1);
		L.pop(1);
		LuaValue listener = sRefs.get(ref);
		if (listener == null) {
			return;
		}
		if (listener.isfunction()) {
			listener.call(event);
		} else {
			listener.get(event.get("name")).call(listener, event);
		}
	}
}
