/*
 * The answer for the block game: counts of correct and failed moves out of a total.
 */
package com.dordezo.wap.dto.sdk.entities;

public class BlockGameAnswerDto extends GameAnswerDto {

    /**
     * Nothing here checks that correct plus failed equals total.
     */
    private int correct;
    private int failed;
    private int total;

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
