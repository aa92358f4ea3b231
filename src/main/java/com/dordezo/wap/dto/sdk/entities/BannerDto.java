/*
 * Holds display data for a banner: whether the end card is premium, an after-game screen, a logo
 * URL, and a map from string keys to lists of strings. It is a plain serializable bean with
 * getters and setters and no logic.
 */
package com.dordezo.wap.dto.sdk.entities;

import com.dordezo.wap.entities.match.AfterGameScreen;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BannerDto implements Serializable, Cloneable {


    private static final long serialVersionUID = 1L;

    private boolean premiumEndcard;
    private AfterGameScreen appScreen;
    private String logoUrl;

    /**
     * The setter stores and the getter returns the caller's map reference itself, so later changes
     * to that map show up here.
     */
    private Map<String, List<String>> eventsMap;

    public boolean isPremiumEndcard() {
        return premiumEndcard;
    }

    public void setPremiumEndcard(boolean premiumEndcard) {
        this.premiumEndcard = premiumEndcard;
    }

    public AfterGameScreen getAppScreen() {
        return appScreen;
    }

    public void setAppScreen(AfterGameScreen appScreen) {
        this.appScreen = appScreen;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }


    public Map<String, List<String>> getEventsMap() {
        return eventsMap;
    }

    public void setEventsMap(Map<String, List<String>> eventsMap) {
        this.eventsMap = eventsMap;
    }
}
