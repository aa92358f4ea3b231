/*
 * Sends an install-referrer broadcast to the app's package and checks that the Google Analytics
 * campaign receiver and the Yandex Metrica handler each record the referrer exactly once.
 */
package de.selrelix.wespin.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.yandex.metrica.MetricaEventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomInstallReceiverTest {

	@Test
	public void installReferrerGoesToBothReceivers() {
		// Both referrer lists are static, so they are cleared to keep other tests' broadcasts out
		// of the result.
		CampaignTrackingReceiver.referrers.clear();
		MetricaEventHandler.referrers.clear();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage("de.selrelix.wespin").putExtra("referrer", "utm_source=friends"));
		// Broadcasts are delivered through the main looper; idling it runs the receivers before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[utm_source=friends]", CampaignTrackingReceiver.referrers.toString());
		assertEquals("[utm_source=friends]", MetricaEventHandler.referrers.toString());
	}
}
