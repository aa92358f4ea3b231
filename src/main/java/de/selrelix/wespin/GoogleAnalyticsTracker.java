package de.selrelix.wespin;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Implementation of a basic Analytics Tracker
 * with caching of a Tracker Class
 */
public class GoogleAnalyticsTracker {

    private static Tracker mTracker = null;

    /**
     * The first call fixes the tracker; later calls return it whatever application is passed. Not
     * synchronized, so parallel first calls may each build one.
     */
    public static Tracker getDefaultTracker(CoronaApplication application) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(application).newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);

        }

        return mTracker;
    }
}
