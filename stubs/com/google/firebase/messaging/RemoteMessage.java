// Stand-in for a Firebase cloud message: its sender and data, from the intent that carries it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			if (!"from".equals(key)) {
				data.put(key, String.valueOf(bundle.get(key)));
			}
		}
		return data;
	}
}
