/*
 * A game answer made of one whole-number percentage the player chose.
 */
package com.dordezo.wap.dto.sdk.entities;

public class PercentageGameAnswerDto extends GameAnswerDto {

    private int percentage;

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
