/*
 * Fetches the banner ad list for one keyword and hands the result to an AdListCallback. fetchAds
 * builds the list URL from the server URL, publisher id and activity held by AdManager, then
 * starts the HTTP request with this object as its callback. The response comes back through
 * onSuccess or onFailure. A 200 body is parsed with AdListParser, after which the listener
 * receives either a non-empty list or a single onLoadFailed.
 */
package com.melmedex.atgsdk.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.melmedex.atgsdk.internal.utils.DebugLog;
import com.melmedex.atgsdk.internal.utils.DeviceParams;
import com.melmedex.atgsdk.internal.utils.HttpCallback;
import com.melmedex.atgsdk.internal.utils.UrlBuilder;
import com.melmedex.atgsdk.internal.utils.UrlLoader;

public class AdListRequest extends HttpCallback {
	private String keyword = null;
	private boolean pending;
	private AdListCallback listener;

	public AdListRequest(String keyword, AdListCallback listener){
		this.listener = listener;
		this.keyword = keyword;
	}

	public void fetchAds(){
        String url = UrlBuilder.buildAdListUrl(DeviceParams.getAdServerUrl(AdManager.getInstance().getContext()),
				AdManager.getInstance().getPublisherId(),
                keyword, "mma",
				pending, AdManager.getInstance().getActivity());

        // A null URL fails at once, without any request being made.
        if(url != null) {
            UrlLoader.request(url, AdManager.getInstance().getContext(), this);
        } else {
            DebugLog.error("unable to build url to fetch ad list");

            listener.onLoadFailed();
        }
	}

    @Override
    public void onSuccess(int statuscode, String body) {
        if(statuscode == HttpURLConnection.HTTP_OK){
            parseAds(body);
        }else{
            DebugLog.error("error on loading ATG ad list");

            this.listener.onLoadFailed();
        }
	}

    @Override
	public void onFailure(int statuscode, String body) {
        DebugLog.error("ATG ad list request failed: " + statuscode + " / " + body);

        this.listener.onLoadFailed();
	}

    private void parseAds(String xml){
        List<AdItem> ads;

        try {
            ads = AdListParser.parse(keyword, xml);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            ads = null;
        } catch (IOException e) {
            e.printStackTrace();
            ads = null;
        }

        // Parse errors and a well-formed list with no ads both end in onLoadFailed, so onAdsLoaded
        // never receives an empty list.
        if(ads != null && !ads.isEmpty()){
            this.listener.onAdsLoaded(ads);
        } else {
            this.listener.onLoadFailed();
        }
    }
}
