// Stand-in for Corona's runtime listener: told of each step of the runtime's life.
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
