/*
 * A question, its caption and its possible answers, as used by the question games. It is read-only
 * on the client.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;
import java.util.List;

public class QuestionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String caption;
    /**
     * The correct choice is the answer whose isCorrect returns true.
     */
    private List<QuestionAnswerDto> possibleAnswers;

    public String getCaption() {
        return caption;
    }

    public List<QuestionAnswerDto> getPossibleAnswers() {
        return possibleAnswers;
    }
}
