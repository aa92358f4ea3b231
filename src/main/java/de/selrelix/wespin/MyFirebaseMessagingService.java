/*
 * Receives Firebase push messages but takes no action on them, since onMessageReceived has an
 * empty body.
 */
package de.selrelix.wespin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

}
