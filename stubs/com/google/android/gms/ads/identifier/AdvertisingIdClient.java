// Stand-in for Play services' advertising id client: the real one needs the Play services app on the device.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        // A random id per process, never limited, unlike the device's own id.
        return new Info(DEVICE_AD_ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
