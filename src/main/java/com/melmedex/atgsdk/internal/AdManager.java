/*
 * Holds the SDK's process-wide state in one instance: the registered publisher, the current
 * activity and listener, prefetched interstitials by keyword, and flags that keep loads from
 * overlapping. register sets the activity and context, but only a successful publisher-config load
 * sets registered, which the load paths check first. A banner load runs AdListRequest, then walks
 * an AdQueue through tryNextAd, processAd, fetchAdMarkup and displayBannerAd until one ad is shown
 * or the list runs out. Interstitials come from InterstitialPrefetcher and are either cached or
 * played through attachAd, which turns playback events into tracking pings and listener calls.
 */
package com.melmedex.atgsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import ad.vast.AdEventListener;
import ad.vast.AdProperties;
import ad.vast.AdUnit;
import ad.vast.CacheUtil;

import com.melmedex.atgsdk.ATGSDKBannerView;
import com.melmedex.atgsdk.ATGSDKListener;
import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.HttpCallback;
import com.melmedex.atgsdk.internal.utils.NetworkUtils;
import com.melmedex.atgsdk.internal.utils.UrlBuilder;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Central Object that manages the SDK
 * Also makes it possible to have one instance that survives a change of the Activity
 */
public class AdManager {
    /**
     * Created eagerly at class load; the advertising ID lookup starts with register, once a
     * context is set.
     */
    private static AdManager instance = new AdManager();

    /**
     * Application context from the last register call, used for requests, network checks and cache
     * clearing.
     */
    private Context appContext;

    /**
     * Set true only by a successful publisher-config load. loadBanner, hideBanner and
     * requestInterstitial refuse to work while it is false.
     */
    private boolean registered = false;
    /**
     * True while an interstitial request runs. It blocks new show, prefetch and clear calls until
     * the request's callback resets it.
     */
    private boolean prefetching = false;
    private boolean interstitialShowing = false;
    /**
     * True from loadBanner until an ad is accepted or every ad fails, so only one banner load runs
     * at a time across all banner views.
     */
    private boolean bannerLoading = false;
    private Activity activity = null;
    private ATGSDKListener listener = null;
    private String publisherId = null;

    /**
     * Prefetched interstitials by keyword. The map is null until register, so show, prefetch and
     * clear require register to have run first.
     */
    private HashMap<String, AdUnit> prefetchedAds = null;

    private AdManager(){
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * If the same website id is already registered, only the activity, listener and context are
     * swapped and success is reported at once. Otherwise registration starts over: registered
     * stays false until the publisher config loads, and the prefetch map is replaced.
     */
    public void register(Activity activity, String websiteId, ATGSDKListener listener) {
        // The null-aware comparison treats two null ids as equal.
        if(registered && (publisherId == null ? websiteId == null : publisherId.equals(websiteId))){
            this.activity = activity;
            this.listener = listener;
            this.appContext = activity.getApplicationContext();

            listener.onRegisterSucceed();
        }else {
            registered = false;
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.listener = listener;
            this.publisherId = websiteId;

            // Start retrieval of the Advertising ID in case Google Play Services are available
            new AdvertisingIdTask().execute();

            // A new map drops any interstitials prefetched under an earlier publisher id.
            prefetchedAds = new HashMap<>();

            loadPublisherConfig(websiteId);
        }
    }

    // The banner's implementation is not public and is therefore fetched via reflection
    private BannerAdController getBannerImpl(ATGSDKBannerView banner){
        // Any reflection failure is printed and yields null, which callers treat as a banner they
        // cannot drive.
        Method m = null;
        try {
            m = ATGSDKBannerView.class.getDeclaredMethod("getImplementation");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
        m.setAccessible(true);

        try {
            return (BannerAdController) m.invoke(banner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops the banner's current ad on the UI thread. It returns false when not registered or when
     * the banner implementation cannot be reached.
     */
    public boolean hideBanner(ATGSDKBannerView bannerView) {
        if(!registered) return false;

        final BannerAdController banner = getBannerImpl(bannerView);
        if(banner != null) {
            // stopAd has to run on the UI thread, so it is posted there. A true result means the
            // call was posted, not that it has run.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    banner.stopAd();
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Returns true once the ad-list request has started, and the outcome arrives later through the
     * banner listener. A null keyword is sent as an empty one.
     */
    public boolean loadBanner(ATGSDKBannerView bannerView, String keyword) {
        // Rejected while another banner load runs, even one for a different view.
        if(!registered || bannerLoading) return false;
        if(keyword == null) keyword = "";

        final BannerAdController banner = getBannerImpl(bannerView);
        if(banner != null) {
            bannerLoading = true;

            AdListRequest request = new AdListRequest(keyword, new AdListCallback() {
                @Override
                public void onAdsLoaded(List<AdItem> ads) {
                    // The queue consumes the fetched list as it advances.
                    AdQueue queue = new AdQueue(banner, ads);
                    tryNextAd(queue);
                }

                @Override
                public void onLoadFailed() {
                    // The flag is cleared before notifying, so the listener can start a new load
                    // from onBannerUnavailable.
                    bannerLoading = false;

                    getBannerListener().onAdUnavailable();
                }
            });
            request.fetchAds();

            return true;
        }

        return false;
    }

    /**
     * Moves to the next ad and processes it. When the queue is empty, it ends the load and reports
     * the banner unavailable. The result is processAd's, or false when the queue is exhausted.
     */
    protected boolean tryNextAd(final AdQueue queue) {
        boolean success = false;

        if(queue.advance()){
            success = processAd(queue, false);
        } else {
            // List of ads is exhausted
            bannerLoading = false;

            getBannerListener().onAdUnavailable();
        }

        return success;
    }

    /**
     * Chooses by type how to show the current ad. Types 1 and 3 (page-url, snippet-url) fetch
     * their markup first, and fetchAdMarkup re-enters here with dataFetched true so they fall
     * through to display. Types 2 and 4 display directly, and any other type is skipped. Example:
     * with a queue of type 3, type 5 and type 2, markup is fetched for the first; if that fetch
     * gets a 404, the type 5 item is skipped and the type 2 item is displayed if the banner
     * accepts it.
     */
    protected boolean processAd(final AdQueue queue, boolean dataFetched) {
        boolean success = true;

        switch (queue.getCurrent().getType()) {
            // page-url and snippet-url: the markup has to be loaded first
            case 1:
            case 3:
                // On the first pass this returns true as soon as the fetch starts, even though
                // nothing has been shown yet.
                if(!dataFetched) {
                    fetchAdMarkup(queue);
                    break;
                } // fall through

            case 2:
            case 4:
                // If the banner rejects the ad, the next one is tried right away by recursing
                // through tryNextAd. bannerLoading is cleared only once an ad is accepted.
                if(!displayBannerAd(queue)){
                    success = tryNextAd(queue);
                }else{
                    bannerLoading = false;
                }
                break;

            default:
                success = tryNextAd(queue);
                break;
        }

        return success;
    }

    /**
     * Downloads the markup from the item's url and stores the body on the item. A non-200 status
     * or a failed request skips to the next ad instead of retrying.
     */
    protected void fetchAdMarkup(final AdQueue queue) {
        final AdItem item = queue.getCurrent();

        UrlLoader.request(item.url, getContext(), new HttpCallback(){
            @Override
            public void onSuccess(int statuscode, String body) {
                super.onSuccess(statuscode, body);

                if(statuscode == HttpURLConnection.HTTP_OK){
                    item.markup = body;

                    processAd(queue, true);
                }else{
                    tryNextAd(queue);
                }
            }

            @Override
            public void onFailure(int statuscode, String body) {
                super.onFailure(statuscode, body);

                tryNextAd(queue);
            }
        });
    }

    /**
     * The banner's isValidAd check runs on the calling thread and decides the return value.
     * startAd, which receives the whole queue, is posted to the UI thread.
     */
    protected boolean displayBannerAd(final AdQueue queue) {
        boolean success = false;

        AdItem item = queue.getCurrent();
        if(queue.getBanner().isValidAd(item)) {
            success = true;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    queue.getBanner().startAd(queue);
                }
            });
        }

        return success;
    }

    /**
     * Plays a cached ad for the keyword if there is one, otherwise requests one and plays it when
     * it arrives. Returns false only while a request runs or an interstitial is showing. True
     * means playback or a request has begun, not that an ad will show.
     */
    public boolean showInterstitial(String keyword) {
        if(keyword == null) keyword = "";

        if (!prefetching && !interstitialShowing) {
            AdUnit ad = null;

            // The removal is synchronized with the prefetch callback that adds to the map. A null
            // result falls through to a fresh request.
            if (prefetchedAds.containsKey(keyword)) {
                synchronized (prefetchedAds) {
                    ad = prefetchedAds.remove(keyword);
                }

                if (ad != null) {
                    attachAd(ad);
                    return true;
                }
            }

            prefetching = true;
            requestInterstitial(keyword, false, new PrefetchCallback() {
                @Override
                public void onAdLoaded(AdUnit ad) {
                    prefetching = false;

                    // The listener hears onInterstitialPrefetchSucceed before the ad starts
                    // playing, even on this non-prefetch path.
                    notifyInterstitialReady();

                    attachAd(ad);
                }

                @Override
                public void onLoadFailed() {
                    prefetching = false;

                    notifyInterstitialUnavailable();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Loads and caches one interstitial for the keyword so a later showInterstitial can play it
     * without waiting. If the keyword already has an entry, it reports ready without making a
     * request. Returns false only while a request runs or an ad is showing.
     */
    public boolean prefetchInterstitial(String keyword) {
        if(keyword == null) keyword = "";

        if(!prefetching && !interstitialShowing){
            if (prefetchedAds.containsKey(keyword)) {
                notifyInterstitialReady();
            } else {
                prefetching = true;
                requestInterstitial(keyword, true, new PrefetchCallback() {
                    @Override
                    public void onAdLoaded(AdUnit ad) {
                        prefetching = false;

                        synchronized (prefetchedAds) {
                            // Stored under the keyword from the ad's own properties, not the local
                            // keyword variable.
                            prefetchedAds.put(ad.getProperties().getKeyword(), ad);
                        }

                        notifyInterstitialReady();
                    }

                    @Override
                    public void onLoadFailed() {
                        prefetching = false;

                        notifyInterstitialUnavailable();
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing while a request runs or an ad is showing. Otherwise it deletes the cached ad
     * files, if a context exists, and empties the map.
     */
    public void clearPrefetched() {
        if(prefetching || interstitialShowing) return;

        if(appContext != null) {
            CacheUtil.deleteCachedFiles(appContext);
        }
        prefetchedAds.clear();
    }

    private List<AdLifecycle> lifecycleListeners = null;
    /**
     * Passes a resume (true) or pause (false) to every registered AdLifecycle, in the order they
     * were added.
     */
    public void notifyLifecycle(boolean resume){
        if(lifecycleListeners != null)
            for(AdLifecycle lifecycleListener : lifecycleListeners){
                if(resume){
                    lifecycleListener.onResume();
                }else{
                    lifecycleListener.onPause();
                }
            }
    }

    /**
     * Only success sets registered. Failure leaves it false, so the load calls keep refusing until
     * register is called again.
     */
    private void loadPublisherConfig(String publisherId){
        PublisherConfigRequest req = new PublisherConfigRequest(new PublisherConfigCallback(){
            @Override
            public void onSuccess() {
                registered = true;
                notifyRegistered();
            }

            @Override
            public void onFailure() {
                notifyRegisterFailed();
            }
        });
        req.load(publisherId);
    }

    private void notifyRegistered(){
        if(listener != null) listener.onRegisterSucceed();
    }

    private void notifyRegisterFailed(){
        if(listener != null) listener.onRegisterFailed();
    }

    private void notifyInterstitialReady(){
        if(listener != null) listener.onInterstitialPrefetchSucceed();
    }

    private void notifyInterstitialUnavailable(){
        if(listener != null) listener.onInterstitialUnavailable();
    }

    /**
     * Impression, click and VAST-event URLs are built from templates that DeviceParams reads with
     * the activity. A null URL is only logged.
     */
    private void fireImpression(int adId, AdProperties properties) {
        String impurl = UrlBuilder.buildImpressionUrl(DeviceParams.getImpressionUrlTemplate(activity), adId, properties);

        if(impurl != null) {
            UrlLoader.ping(impurl, activity);
        } else {
            DebugLog.warn("impression url is null");
        }
    }

    private void notifyWillShow(int adId, AdProperties properties) {
        if(listener != null) listener.onInterstitialWillShow();
    }

    private void notifyDidHide(int adId, AdProperties properties) {
        if(listener != null) listener.onInterstitialDidHide();
    }

    /**
     * Pings the click URL, then notifies the listener whether or not that URL could be built.
     */
    private void handleClick(int adId, AdProperties properties) {
        String clickurl = UrlBuilder.buildClickUrl(DeviceParams.getClickUrlTemplate(activity), adId, properties);

        if(clickurl != null) {
            UrlLoader.ping(clickurl, activity);
        } else {
            DebugLog.warn("click url is null");
        }

        if(listener != null) listener.onAdClicked();
    }

    protected void fireVastEvent(int adId, AdProperties properties, String eventName) {
        String vasteventurl = UrlBuilder.buildVastEventUrl(DeviceParams.getVastEventUrlTemplate(activity), adId, properties, eventName);

        if(vasteventurl != null) {
            UrlLoader.ping(vasteventurl, activity);
        } else {
            DebugLog.warn("vasteventurlFromPrefs is null");
        }
    }

    /**
     * Reports failure through the callback, not an exception, when not registered or when the
     * device is known to be offline. The connectivity check runs only if the app holds network
     * permission; without it, the request goes ahead.
     */
    private void requestInterstitial(String keyword, boolean prefetch, PrefetchCallback callback){
        if (!registered) {
            DebugLog.error("You have to register with the ATG SDK first (registerWithPublisherID)");

            callback.onLoadFailed();
            return;
        }

        // Network disabled check
        if(NetworkUtils.hasNetworkPermission(appContext) && !NetworkUtils.isConnected(appContext)){
            DebugLog.error("Network disabled - prefetch failed");

            callback.onLoadFailed();
            return;
        }

        DebugLog.debug("InterstitialPrefetcher");

        InterstitialPrefetcher request = new InterstitialPrefetcher(callback, keyword, prefetch);
        request.fetchAds();
    }

    private void attachAd(AdUnit ad){
        // Blocks further show and prefetch calls until the ad's onAdClosed callback clears it.
        interstitialShowing = true;

        // Click events ping and notify, shown events fire the impression, ready and hidden events
        // notify the listener, and VAST events are pinged.
        ad.play(new AdEventListener() {
            @Override
            public void onAdClicked(int id, AdProperties properties) {
                handleClick(id, properties);
            }

            @Override
            public void onAdHidden(int id, AdProperties properties) {
                notifyDidHide(id, properties);
            }

            @Override
            public void onAdReady(int id, AdProperties properties) {
                notifyWillShow(id, properties);
            }

            @Override
            public void onAdShown(int id, AdProperties properties) {
                fireImpression(id, properties);
            }

            @Override
            public void onVastEvent(int id, AdProperties properties, String event) {
                fireVastEvent(id, properties, event);
            }

            @Override
            public void onAdClosed(int id, AdProperties properties) {
                interstitialShowing = false;
            }
        });
    }

    /**
     * Returns a new adapter on each call that forwards to whichever listener is current at event
     * time.
     */
    public BannerEventListener getBannerListener(){
        return new BannerEventListener() {
            @Override
            public void onAdLoaded() {
                if(listener != null) listener.onBannerWillShow();
            }

            @Override
            public void onAdHidden() {
                if(listener != null) listener.onBannerDidHide();
            }

            @Override
            public void onAdClicked() {
                if(listener != null) listener.onAdClicked();
            }

            @Override
            public void onAdUnavailable() {
                if(listener != null) listener.onBannerUnavailable();
            }
        };
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext(){
        return appContext;
    }

    protected String getPublisherId() {
        return this.publisherId;
    }

    public void addLifecycleListener(AdLifecycle listener){
        if(lifecycleListeners == null) lifecycleListeners = new ArrayList<>();

        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(AdLifecycle listener){
        if(lifecycleListeners != null) lifecycleListeners.remove(listener);
    }

    /**
     * Checks whether this SDK runs within a mediation SDK
     */
    public void checkMediator(String sdkname){
        if(sdkname != null) {
            if(sdkname.equalsIgnoreCase("unity")) {
            }
        }
    }

    /**
     * When false, getLocation returns only what setLastLocation stored.
     */
    private boolean locationEnabled = true;
    private Location lastLocation = null;
    public void setLocationEnabled(boolean enabled){
        locationEnabled = enabled;
    }

    public void setLastLocation(Location location){
        this.lastLocation = location;
    }

    /**
     * A fresh location replaces the stored one only when one is found. Otherwise the previous
     * value, possibly null, is returned.
     */
    public Location getLocation(){
        Location fresh = null;
        if (locationEnabled) {
            fresh = findLastKnownLocation();

            if (fresh != null) {
                lastLocation = fresh;
            }
        }

        return lastLocation;
    }

    /**
     * Among each provider's last known location with a positive time, picks the one with the
     * smallest accuracy value. A location with a negative time is taken only while no
     * positive-time one has been picked, and only if it is newer than earlier negative ones. Time
     * 0 is never picked. Example: GPS at accuracy 20 and time 1000 and network at accuracy 50 and
     * time 2000 gives the GPS location. Providers that throw SecurityException are skipped.
     */
    private Location findLastKnownLocation() {
        Location result = null;
        float minAccuracy = Float.MAX_VALUE; // smaller is better
        long latestFix = Long.MIN_VALUE;

        // Uses the activity from register, so register must have run.
        LocationManager manager = (LocationManager) AdManager.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();

        for (String provider: providers) {
            Location lastKnown = null;

            try {
                lastKnown = manager.getLastKnownLocation(provider);
            } catch (SecurityException ignored) {}

            if (lastKnown == null)
                continue;

            float accuracy = lastKnown.getAccuracy();
            long time = lastKnown.getTime();

            if(time > 0 && accuracy < minAccuracy){
                result = lastKnown;
                minAccuracy = accuracy;
                latestFix = time;
            }else if(time < 0 && minAccuracy == Float.MAX_VALUE && time > latestFix){
                result = lastKnown;
                latestFix = time;
            }
        }

        return result;
    }

    public Address geocode(Location location){
        return null;
    }

    private String advertisingId = null;
    private boolean limitAdTracking = false;
    /**
     * Used by AdvertisingIdTask to store the advertising ID and its limit-ad-tracking flag.
     */
    public void setAdvertisingId(String advertisingId, boolean limitAdTracking){
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    public String getAdvertisingId(){
        return this.advertisingId;
    }

    public boolean isLimitAdTracking(){
        return this.limitAdTracking;
    }
}
