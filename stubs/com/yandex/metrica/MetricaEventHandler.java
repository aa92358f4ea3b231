// Stand-in for Yandex Metrica's install referrer receiver: keeps the referrer of each install broadcast.
package com.yandex.metrica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MetricaEventHandler extends BroadcastReceiver {

	public static final List<String> referrers = new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i("AppMetrica", "install referrer " + referrer);
		referrers.add(referrer);
	}
}
