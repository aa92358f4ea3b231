package com.melmedex.atgsdk.internal;

/**
 * Interface to allow banner ad controllers to wire into Activity lifecycles and
 * adjust themselves appropriately for onPause and onResume.
 *
 */
public interface AdLifecycle {
	/**
	 * Called to notify the banner that the Activity has paused.
	 */
	public void onPause();

	/**
	 * Called to notify the banner that the Activity has been restored and is now or is about to resume.
	 */
	public void onResume();
}
