// Stand-in for the Intercom messenger client: keeps its keys, the registered user and the user's attributes; shows no messenger.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {

	private static Intercom client;

	public final String apiKey;
	public final String appId;
	/** Registered without an id, or under userId. */
	public boolean unidentified;
	public String userId;
	public final Map<String, Object> user = new HashMap<>();
	public int conversationsListShown;

	private Intercom(String apiKey, String appId) {
		this.apiKey = apiKey;
		this.appId = appId;
	}

	public static void initialize(Application application, String apiKey, String appId) {
		client = new Intercom(apiKey, appId);
		Log.i("Intercom", "initialize appId=" + appId);
	}

	public static Intercom client() {
		return client;
	}

	public void registerUnidentifiedUser() {
		unidentified = true;
		userId = null;
	}

	public void registerIdentifiedUser(Registration registration) {
		unidentified = false;
		userId = registration.userId;
	}

	public void updateUser(Map<String, Object> attributes) {
		user.putAll(attributes);
	}

	/** Logs the user out. */
	public void reset() {
		unidentified = false;
		userId = null;
		user.clear();
	}

	public void displayConversationsList() {
		conversationsListShown++;
	}
}
