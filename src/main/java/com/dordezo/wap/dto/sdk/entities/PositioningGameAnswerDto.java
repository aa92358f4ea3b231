/*
 * The positioning game's answer: the points the player marked, with counts of the correct ones out
 * of the total.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.util.List;

public class PositioningGameAnswerDto extends GameAnswerDto {

    /**
     * The same PositionDto type the find-differences game uses for its differences.
     */
    private List<PositionDto> differences;
    private int total;
    private int correct;

    public void setDifferences(List<PositionDto> differences) {
        this.differences = differences;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }
}
