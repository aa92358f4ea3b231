/*
 * A game answer that carries the player's offsets as one string.
 */
package com.dordezo.wap.dto.sdk.entities;

public class AlignmentGameAnswerDto extends GameAnswerDto {

    private String offsets;

    public void setOffsets(String offsets) {
        this.offsets = offsets;
    }
}
