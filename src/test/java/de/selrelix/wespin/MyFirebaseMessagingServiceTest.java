/*
 * Checks under Robolectric that the manifest routes a Firebase messaging-event intent to
 * MyFirebaseMessagingService. It also checks that the service, started with a message carrying a
 * sender and a title, stops itself and posts no notification.
 */
package de.selrelix.wespin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	@Test
	public void declaredServiceReceivesAndDropsMessages() {
		// The intent is limited to the app's package, so resolveService can only pick a service
		// this manifest declares.
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("de.selrelix.wespin")
				.putExtra("from", "1234").putExtra("title", "Free spins");
		assertEquals(MyFirebaseMessagingService.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveService(message, 0).serviceInfo.name);

		// create then startCommand runs the service as the system would for one delivered message;
		// startId 1 marks the first start.
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, message)
				.create().startCommand(0, 1).get();

		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty notification list shows the message was dropped rather than shown.
		assertEquals(0, shadowOf(notifications).size());
	}
}
