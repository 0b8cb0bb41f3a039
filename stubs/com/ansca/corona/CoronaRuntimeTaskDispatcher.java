// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: runs tasks later, on the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime fRuntime;
	private final Handler fHandler = new Handler(Looper.getMainLooper());

	CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		fRuntime = runtime;
	}

	public void send(final CoronaRuntimeTask task) {
		// Runs on Android's main thread here; Corona runs sent tasks on its runtime's own thread.
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(fRuntime);
			}
		});
	}
}
