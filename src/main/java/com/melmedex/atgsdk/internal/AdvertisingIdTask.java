package com.melmedex.atgsdk.internal;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Looks up the Google Play advertising ID off the main thread and stores it in AdManager, with
 * the limit-ad-tracking flag.
 */
class AdvertisingIdTask extends AsyncTask<Void, Void, Void>{
    public String adId;
    public boolean limitAdTracking;

    @Override
    protected Void doInBackground(Void... params) {
        return fetchAdvertisingId(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        publishAdvertisingId(aVoid);
    }

    protected void publishAdvertisingId(Void aVoid){
        AdManager.getInstance().setAdvertisingId(adId, limitAdTracking);
    }

    protected Void fetchAdvertisingId(Void... params) {
        try {
            // The class is loaded first so that a missing Play Services library is caught below,
            // leaving adId null.
            Class<?> c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if(c != null) {
                // Runs in the background, as the advertising ID call must not run on the main
                // thread. It uses the app context that register has set.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AdManager.getInstance().getContext());

                adId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
