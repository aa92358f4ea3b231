/*
 * Walks one banner load's ad list from front to back. advance removes the head of the list it was
 * given and makes it current, so the caller's list shrinks as ads are tried. current becomes null
 * once the list is empty or null.
 */
package com.melmedex.atgsdk.internal;

import java.util.List;

public class AdQueue{
    private BannerAdController banner;
    private List<AdItem> ads;
    private AdItem current;

    public AdQueue(BannerAdController banner, List<AdItem> ads) {
        this.banner = banner;
        this.ads = ads;
        this.current = null;
    }

    public boolean hasAds(){
        return (ads != null && !ads.isEmpty());
    }

    public boolean advance() {
        if(hasAds()){
            current = ads.remove(0);
        }else{
            current = null;
        }

        return (current != null);
    }

    public AdItem getCurrent() {
        return current;
    }

    public BannerAdController getBanner() {
        return banner;
    }
}
