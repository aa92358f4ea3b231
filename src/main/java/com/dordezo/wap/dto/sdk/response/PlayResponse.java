package com.dordezo.wap.dto.sdk.response;

import com.dordezo.wap.dto.sdk.entities.GameDto;
import com.dordezo.wap.dto.sdk.entities.GameResultDto;
import java.io.Serializable;

/**
 * A game to play, the id its result goes under, and how other players scored (share per tenth of the score).
 */
public class PlayResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private GameDto gameDto;
    private GameResultDto gameResultDto;
    /**
     * Boxed Doubles, so single entries may be null. The array is returned as stored, so callers
     * share it and any change shows here.
     */
    private Double[] gameAnswerDistribution;

    public GameDto getGameDto() {
        return gameDto;
    }

    public GameResultDto getGameResultDto() {
        return gameResultDto;
    }

    public Double[] getGameAnswerDistribution() {
        return gameAnswerDistribution;
    }
}
