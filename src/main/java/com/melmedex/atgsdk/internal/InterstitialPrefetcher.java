/*
 * Requests the interstitial list for one keyword and reports one loaded AdUnit, or a failure, to a
 * PrefetchCallback. fetchAds builds the list URL from AdManager's server URL, publisher id and
 * activity, passing the prefetch flag through. The response arrives through onSuccess or
 * onFailure. A 200 body is parsed by AdXmlParser, then prefetchAds loads the ads one after another
 * until the first one succeeds.
 */
package com.melmedex.atgsdk.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import ad.vast.Ad;
import ad.vast.AdLoadListener;
import ad.vast.AdUnit;

import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.HttpCallback;
import com.melmedex.atgsdk.internal.utils.UrlBuilder;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

public class InterstitialPrefetcher extends HttpCallback {
	private String keyword = null;
	private PrefetchCallback callback;
	private boolean prefetch;

	public InterstitialPrefetcher(PrefetchCallback callback, String keyword, boolean prefetch) {
		this.callback = callback;
		this.prefetch = prefetch;
		this.keyword = keyword;
	}

    public void fetchAds() {
        String url = UrlBuilder.buildInterstitialListUrl(DeviceParams.getAdServerUrl(AdManager.getInstance().getContext()),
                AdManager.getInstance().getPublisherId(),
                keyword, prefetch, AdManager.getInstance().getActivity());

        // A null URL fails at once, without any request being made.
        if(url != null) {
            UrlLoader.request(url, AdManager.getInstance().getContext(), this);
        } else {
            DebugLog.error("unable to build url to fetch ad list");

            callback.onLoadFailed();
        }
    }

    @Override
    public void onSuccess(int statuscode, String body) {
        DebugLog.debug("onSuccess status=" + statuscode);
        if (statuscode == HttpURLConnection.HTTP_OK) {
            DebugLog.debug("parse response: " + body);
            parseAds(body);
        } else {
            DebugLog.error("error on loading ATG ad list");

            this.callback.onLoadFailed();
        }
    }

    @Override
    public void onFailure(int statuscode, String body) {
        super.onFailure(statuscode, body);

        DebugLog.error("ATG ad list request failed: " + body);

        this.callback.onLoadFailed();
    }

    /**
     * Parse errors lead to onLoadFailed. An empty list still reaches prefetchAds, which reports
     * the failure there.
     */
    private void parseAds(String xml) {
        List<AdUnit> ads;

        try {
            ads = AdXmlParser.parse(keyword, xml);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            ads = null;
        } catch (IOException e) {
            e.printStackTrace();
            ads = null;
        }

        if(ads != null){
            DebugLog.debug("adlist results: " + ads.size());
            prefetchAds(ads);
        }else{
            DebugLog.debug("empty adlist");

            this.callback.onLoadFailed();
        }
    }

    /**
     * Removes the head of the list and loads it. Each load failure recurses with the shorter list,
     * so ads are tried in order and the first success ends the chain, leaving the rest unused.
     * Example: with three ads where the first fails and the second loads, the callback gets the
     * second and the third is never loaded. If all three fail, the fourth call finds the list
     * empty and reports failure.
     */
    private void prefetchAds(final List<AdUnit> ads) {
        if(ads.isEmpty()){
            this.callback.onLoadFailed();
            return;
        }

        final AdUnit ad = ads.remove(0);

        DebugLog.debug("prefetch ad=" + ad.toString());

        ad.load(new AdLoadListener() {
            @Override
            public void onAdLoadFailed(Ad ad) {
                DebugLog.debug("onFailure: prefetch of " + ad.toString());

                // Try to prefetch next ad in the list
                prefetchAds(ads);
            }

            @Override
            public void onAdLoaded(AdUnit ad) {
                callback.onAdLoaded(ad);
            }
        });
    }
}
