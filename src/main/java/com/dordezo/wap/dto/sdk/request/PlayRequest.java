package com.dordezo.wap.dto.sdk.request;

import com.dordezo.wap.entities.game.GameType;

/**
 * Asks the server for a game for a zone.
 */
public class PlayRequest extends AbstractSdkRequest {

    private String zoneId;
    /**
     * Both fields stay null until set, and neither has a getter.
     */
    private GameType gameType;

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }
}
