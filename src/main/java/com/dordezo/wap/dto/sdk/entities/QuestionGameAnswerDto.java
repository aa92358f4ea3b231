/*
 * A question game's answer: the chosen QuestionAnswerDto itself, correct flag included.
 */
package com.dordezo.wap.dto.sdk.entities;

public class QuestionGameAnswerDto extends GameAnswerDto {

    private QuestionAnswerDto answer;

    public void setAnswer(QuestionAnswerDto answer) {
        this.answer = answer;
    }
}
