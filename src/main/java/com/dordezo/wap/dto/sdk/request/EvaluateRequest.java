/*
 * Request body for evaluating one game's result: it names the game, the ad type and the result
 * data, on top of whatever AbstractSdkRequest carries. It is a serializable bean with accessors
 * only.
 */
package com.dordezo.wap.dto.sdk.request;

import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import com.dordezo.wap.entities.stats.AdType;

import java.io.Serializable;

public class EvaluateRequest extends AbstractSdkRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String gameId;
    /**
     * Holds one of REWARDED, INTERSTITIAL or UNKNOWN, or null if it was never set.
     */
    private AdType adType;
    private GameResultDto gameResultDto;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public GameResultDto getGameResultDto() {
        return gameResultDto;
    }

    public void setGameResultDto(GameResultDto gameResultDto) {
        this.gameResultDto = gameResultDto;
    }

}
