// Stand-in for Google Analytics' install campaign receiver: keeps the referrer of each install broadcast.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	public static final List<String> referrers = new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i("GAv4", "campaign referrer " + referrer);
		// Only kept here; nothing is sent on.
		referrers.add(referrer);
	}
}
