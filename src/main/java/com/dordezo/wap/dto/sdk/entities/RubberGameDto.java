/*
 * The rubber game, which adds one question to the shared game.
 */
package com.dordezo.wap.dto.sdk.entities;

public class RubberGameDto extends GameDto {

    private QuestionDto question;

    public QuestionDto getQuestion() {
        return question;
    }
}
