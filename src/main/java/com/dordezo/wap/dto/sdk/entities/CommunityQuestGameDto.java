/*
 * A game built around one question, which the client reads through getQuestion.
 */
package com.dordezo.wap.dto.sdk.entities;

public class CommunityQuestGameDto extends GameDto {

    private QuestionDto question;

    public QuestionDto getQuestion() {
        return question;
    }
}
