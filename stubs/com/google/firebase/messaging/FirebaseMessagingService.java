// Stand-in for Firebase's messaging service: each MESSAGING_EVENT intent it is started with goes to onMessageReceived as a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage message) {
	}
}
