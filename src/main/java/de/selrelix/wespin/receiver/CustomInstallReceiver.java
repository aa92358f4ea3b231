/*
 * Handles an incoming broadcast by logging its action, data, full intent and referrer extra. It
 * then passes the same context and intent, in turn, to Google Analytics' campaign receiver and
 * Yandex Metrica's event handler. Both handlers are created fresh for each broadcast and keep no
 * state here.
 */
package de.selrelix.wespin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.yandex.metrica.MetricaEventHandler;

public class CustomInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("asdfg33");

        Log.i("ReferralReceiver", " " + intent.getAction());
        Log.i("ReferralReceiver", " " + intent.getDataString());
        Log.i("ReferralReceiver", " " + intent.toString());
        Log.i("ReferralReceiver", " " + intent.getStringExtra("referrer"));

        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        receiver.onReceive(context, intent);

        MetricaEventHandler metricaHandler = new MetricaEventHandler();
        metricaHandler.onReceive(context, intent);
    }
}
