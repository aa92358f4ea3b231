/*
 * Describes the advertised app for the debrief: its icon URL, name, rating and number of ratings.
 * The server fills it, and the client only reads it.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

/**
 * The advertised app, shown on the debrief.
 */
public class GameInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String iconUrl;
    private String name;
    /**
     * Counts how many ratings the rating value is based on.
     */
    private int ratedAmount;
    private double rating;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public int getRatedAmount() {
        return ratedAmount;
    }

    public double getRating() {
        return rating;
    }
}
