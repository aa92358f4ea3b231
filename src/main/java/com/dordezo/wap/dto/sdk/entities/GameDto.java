package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

/**
 * Base of the ten game DTOs; the JSON's type label (the GameType name) picks the subclass.
 */
public class GameDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Zero until filled; nothing in this class compares it with the clock.
     */
    private long validUntil;
    private GameMediaTargetingDto gameMediaTargetingDto;
    /**
     * Both nested objects are returned as stored and may be null; the getters do no checks.
     */
    private GameInfoDto gameInfoDto;

    public String getId() {
        return id;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public GameMediaTargetingDto getGameMediaTargetingDto() {
        return gameMediaTargetingDto;
    }

    public GameInfoDto getGameInfoDto() {
        return gameInfoDto;
    }
}
