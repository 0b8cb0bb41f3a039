// Stand-in for the Corona runtime's CoronaRuntimeTask: work that the runtime runs with its Lua state.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
