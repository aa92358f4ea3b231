/*
 * The ordering game's answer: a count of correct positions and the player's order, packed as one
 * string.
 */
package com.dordezo.wap.dto.sdk.entities;

public class OrderingGameAnswerDto extends GameAnswerDto {

    private int correct;
    private String orders;

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }
}
