// Stand-in for the Corona runtime's CoronaActivity: holds the runtime and its Lua state, loads plug-ins and hands permission results on.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private final Map<Integer, OnRequestPermissionsResultHandler> fHandlers = new HashMap<Integer, OnRequestPermissionsResultHandler>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> fSettings = new HashMap<OnRequestPermissionsResultHandler, PermissionsSettings>();
	private int fLastRequestCode = 0;
	private CoronaRuntime fRuntime;
	private CoronaRuntimeTaskDispatcher fDispatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		final LuaState L = new LuaState();
		fRuntime = new CoronaRuntime(L);
		fDispatcher = new CoronaRuntimeTaskDispatcher(fRuntime);

		// require "plugin.X" creates the class plugin.X.LuaLoader and calls its invoke with the
		// module name as argument 1, as the engine does.
		L.globals.get("package").get("searchers").checktable().insert(1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				if (!name.tojstring().startsWith("plugin.")) {
					return valueOf("\n\tno plug-in class for '" + name + "'");
				}
				try {
					Class<?> loader = CoronaActivity.class.getClassLoader().loadClass(name + ".LuaLoader");
					return L.function((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					return valueOf("\n\tno class " + name + ".LuaLoader: " + e);
				}
			}
		});
	}

	/** Runs a chunk of Lua code in the runtime's Lua state; a Lua error is thrown as a LuaError. */
	public void runLua(String code, String chunkName) {
		fRuntime.getLuaState().globals.load(code, chunkName).call();
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return fDispatcher;
	}

	/** Keeps the handler and its settings until it is unregistered, and returns its request code. */
	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
		fHandlers.put(++fLastRequestCode, handler);
		fSettings.put(handler, settings);
		return fLastRequestCode;
	}

	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		fHandlers.values().remove(handler);
		return fSettings.remove(handler);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResultHandler handler = fHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}
}
