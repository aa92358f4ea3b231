/*
 * Carries one game's result back to the server. The server sets the id, which matches the result
 * to its game, and the client fills the other fields with setters.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

/**
 * The result of one played game; score is 0..1.
 */
public class GameResultDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private boolean canceled;
    private double score;
    /**
     * Carries the concrete answer subclass for the game that was played, or stays null when none
     * is set.
     */
    private GameAnswerDto gameAnswerDto;

    public String getId() {
        return id;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setGameAnswerDto(GameAnswerDto gameAnswerDto) {
        this.gameAnswerDto = gameAnswerDto;
    }
}
