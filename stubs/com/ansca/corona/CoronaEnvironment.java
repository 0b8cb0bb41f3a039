// Stand-in for the Corona runtime's CoronaEnvironment: the running activity and the runtime's listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> sRuntimeListeners = new ArrayList<CoronaRuntimeListener>();
	private static CoronaActivity sActivity;

	private CoronaEnvironment() {
	}

	static void setCoronaActivity(CoronaActivity activity) {
		sActivity = activity;
	}

	public static CoronaActivity getCoronaActivity() {
		return sActivity;
	}

	public static Context getApplicationContext() {
		return sActivity.getApplicationContext();
	}

	/**
	 * Only stored, never called here; Corona calls them through its runtime's life cycle.
	 */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		sRuntimeListeners.add(listener);
	}
}
