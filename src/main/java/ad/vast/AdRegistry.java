/*
 * Routes ad events, by ad id, to the listener registered for that id. The mapping is static, so it
 * is shared by every ad in the process. Registering an id again replaces its listener. Each notify
 * method looks up the id and does nothing if no listener is registered.
 */
package ad.vast;

import android.util.SparseArray;

public class AdRegistry {

	private static SparseArray<AdEventListener> listeners = new SparseArray<AdEventListener>();
	
	public static void register(int adId, AdEventListener listener) {
		listeners.put(adId, listener);
	}
	
	public static void notifyReady(int adId, AdProperties properties) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listener.onAdReady(adId, properties);
		}
	}

	public static void notifyHidden(int adId, AdProperties properties) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listener.onAdHidden(adId, properties);
		}
	}

	public static void notifyClicked(int adId, AdProperties properties) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listener.onAdClicked(adId, properties);
		}
	}

	public static void notifyShown(int adId, AdProperties properties) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listener.onAdShown(adId, properties);
		}
	}

	public static void notifyVastEvent(int adId, AdProperties properties, String event) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listener.onVastEvent(adId, properties, event);
		}
	}

	/**
	 * The entry is removed before the callback runs, so later notifications for this id are
	 * ignored, while a listener that onAdClosed registers again for the same id is kept.
	 */
	public static void notifyClosed(int adId, AdProperties properties) {
		AdEventListener listener = listeners.get(adId);
		if (listener != null) {
			listeners.remove(adId);
			listener.onAdClosed(adId, properties);
		}
	}
}
