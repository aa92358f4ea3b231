/*
 * The pairing game's answer: the number of pairs, the correct count, and the attempts the player
 * needed.
 */
package com.dordezo.wap.dto.sdk.entities;

public class PairingGameAnswerDto extends GameAnswerDto {

    private int amountOfPairs;
    /**
     * failedAttempts and totalAttempts are kept as given, so a change that adds a ratio must
     * handle a total of 0.
     */
    private int failedAttempts;
    private int totalAttempts;
    private int correct;

    public void setAmountOfPairs(int amountOfPairs) {
        this.amountOfPairs = amountOfPairs;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public void setTotalAttempts(int totalAttempts) {
        this.totalAttempts = totalAttempts;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }
}
