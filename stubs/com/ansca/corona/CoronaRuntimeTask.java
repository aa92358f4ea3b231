// Stand-in for Corona's runtime task: work that needs the runtime (its Lua state), run by the task dispatcher.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
