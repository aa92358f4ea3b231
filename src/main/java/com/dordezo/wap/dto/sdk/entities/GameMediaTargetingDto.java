/*
 * Joins a game's main medium with its banner, and the client reads both. Either field can be null
 * when the server sends none.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

public class GameMediaTargetingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private GameMediaDto gameMediaDto;
    private BannerDto bannerDto;

    public GameMediaDto getGameMediaDto() {
        return gameMediaDto;
    }

    public BannerDto getBannerDto() {
        return bannerDto;
    }
}
